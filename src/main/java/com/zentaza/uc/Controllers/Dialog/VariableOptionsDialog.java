/*
 * Copies a List of option texts into an array for OptionsDialog. The callback gets the tapped
 * item's list index; note this constructor takes the list before the callback.
 */
package com.zentaza.uc.Controllers.Dialog;

import android.content.Context;

import com.zentaza.uc.Callbacks.OptionsCallback;

import java.util.List;

/**
 * Diálogo de opciones a partir de una lista.
 */
public class VariableOptionsDialog extends OptionsDialog {

    public VariableOptionsDialog(Context context, List<String> options, OptionsCallback callback) {
        super(context, callback, options.toArray(new String[options.size()]));
    }
}
