/*
 * Lists the given strings in a ListView set up in onCreate. Tapping a row first dismisses the
 * dialog, then reports the row's position to the callback. That position is the row's index in the
 * options array. Back or a touch outside closes the dialog without calling the callback.
 */
package com.zentaza.uc.Controllers.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zentaza.uc.Callbacks.OptionsCallback;
import com.zentaza.uc.R;

/**
 * Diálogo que lista opciones; al tocar una llama a select(índice) y se cierra.
 */
public class OptionsDialog extends Dialog {

    /**
     * Only the array reference is stored; onCreate reads it when the dialog is first shown.
     */
    public OptionsDialog(Context context, OptionsCallback callback, String[] options) {
        super(context);
        this.callback = callback;
        this.options = options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_options);
        setCanceledOnTouchOutside(true);

        ListView list = (ListView) findViewById(R.id.lv_dialog_options_list);
        // Each row uses the dialog_options_item layout; position 0 is options[0].
        list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.dialog_options_item, options));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the callback runs, so a callback that opens another dialog
                // doesn't stack it on top of this one.
                dismiss();
                callback.select(position);
            }
        });
    }

    /** Callback de la selección. */
    private OptionsCallback callback;

    /** Textos de las opciones. */
    private String[] options;
}
