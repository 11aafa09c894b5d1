/*
 * Shows a spinner the user can't close: the constructor turns off both back-button and
 * outside-touch cancelling, so it goes away only when code closes it.
 */
package com.zentaza.uc.Controllers.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.zentaza.uc.R;

/**
 * Diálogo de carga con un spinner; el usuario no puede cerrarlo.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set makes
        // the call throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
    }
}
