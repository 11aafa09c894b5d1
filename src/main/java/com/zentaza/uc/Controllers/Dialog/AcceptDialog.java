package com.zentaza.uc.Controllers.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.AcceptCallback;
import com.zentaza.uc.R;

/**
 * Diálogo para aceptar o cancelar, se establecen los mensajes del diálogo.
 * 
 */
public class AcceptDialog extends Dialog {

	/**
	 * Guarda el contexto, la cadena de texto y el texto del botón, además
	 * setea el callback.
	 * 
	 * @param context
	 *            contexto de la aplicación.
	 * @param text
	 *            cadena de texto.
	 * @param buttonText
	 *            texto del botón.
	 * @param callback
	 *            callback del diálogo.
	 */
	public AcceptDialog(Context context, String text, String buttonText,
			AcceptCallback callback) {
		super(context);

		this.context = context;
		this.text = text;
		this.buttonText = buttonText;
		this.callback = callback;
	}

	/**
	 * Método inicial, muestra el texto del diálogo e inicia
	 * un listener/oyente para los botones.
	 * 
	 * @param savedInstanceState
	 *            instancia guardada.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_accept);

		// Inicia el texto.
		TextView textView = (TextView) findViewById(R.id.tv_dialog_accept_text);
		textView.setText(text);

		setCanceledOnTouchOutside(false);

		// Inicia los botones de cancelar u ok, y llama al oyente con el objeto
		// Callback.
		Button ok = (Button) findViewById(R.id.b_dialog_accept_ok);
		Button cancel = (Button) findViewById(R.id.b_dialog_accept_cancel);

		ok.setText(buttonText);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				callback.ok();
				dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				callback.cancel();
				dismiss();
			}
		});
	}

	/** Callback */
	private AcceptCallback callback;

	/** Contexto de la aplicación */
	private Context context;

	/** Texto del diálogo. */
	private String text;

	/** Texto del botón. */
	private String buttonText;

}
