package com.zentaza.uc.Controllers.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.R;

/**
 * Diálogo con un mensaje. El tipo de diálogo se define según el constructor
 * usado.
 */
public class MessageDialog extends Dialog {

	/**
	 * Instancia el tipo de diálogo y el mensaje.
	 * 
	 * @param context
	 *            contexto de la aplicación.
	 * @param text
	 *            texto a mostrar.
	 */
	public MessageDialog(Context context, String text) {
		super(context);

		this.context = context;
		this.text = text;
		type = TYPE_NORMAL;
	}

	/**
	 * Instancia el texto, el tipo de diálogo callback y el objeto callback.
	 * 
	 * @param context
	 *            contexto de la aplicación.
	 * @param text
	 *            texto a mostrar.
	 * @param callback
	 *            objeto callback.
	 */
	public MessageDialog(Context context, String text, MessageCallback callback) {
		super(context);

		this.context = context;
		this.text = text;
		this.callback = callback;
		type = TYPE_CALLBACK;
	}

	/**
	 * Instancia el texto, el tipo de diálogo de mensaje doble y el objeto
	 * callback.
	 * 
	 * @param context
	 *            contexto de la aplicación.
	 * @param text
	 *            texto a mostrar.
	 * @param okCallback
	 *            callback de ok.
	 * @param cancelCallback
	 *            callback de cancelar.
	 */
	public MessageDialog(Context context, String text,
			MessageCallback okCallback, MessageCallback cancelCallback) {
		super(context);

		this.context = context;
		this.text = text;
		this.okCallback = okCallback;
		this.cancelCallback = cancelCallback;
		type = TYPE_BIOPTION;
	}

	/**
	 * Método inicial, inicia la vista del diálogo.
	 * 
	 * @param savedInstanceState
	 *            instancia guardada.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (type != TYPE_BIOPTION) {
			setContentView(R.layout.dialog_message);

			TextView textView = (TextView) findViewById(R.id.tv_dialog_message_text);
			textView.setText(text);

			if (type == TYPE_CALLBACK)
				setCanceledOnTouchOutside(false);
			else
				setCanceledOnTouchOutside(true);

			Button button = (Button) findViewById(R.id.b_dialog_message_ok);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (type == TYPE_CALLBACK)
						callback.ok();

					dismiss();
				}
			});
		} else {
			setContentView(R.layout.dialog_message_bioption);

			TextView textView = (TextView) findViewById(R.id.tv_dialog_message_text);
			textView.setText(text);

			Button buttonOk = (Button) findViewById(R.id.b_dialog_message_bi_ok);
			Button buttonCancel = (Button) findViewById(R.id.b_dialog_message_bi_cancel);

			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					okCallback.ok();
				}
			});

			buttonCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cancelCallback.ok();
				}
			});
		}
	}

	/** Definen el tipo de diálogo a mostrar. */
	private final int TYPE_CALLBACK = 23;
	private final int TYPE_NORMAL = 24;
	private final int TYPE_BIOPTION = 25;

	/** Estado del diálogo. */
	private MessageCallback callback;
	private MessageCallback okCallback;
	private MessageCallback cancelCallback;
	private Context context;
	private String text;
	private int type;
}
