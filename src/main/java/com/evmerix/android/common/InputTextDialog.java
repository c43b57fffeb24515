package com.evmerix.android.common;

import android.content.Context;

import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

/**
 * The comment dialog: LovelyTextInputDialog under the app's name.
 */
public class InputTextDialog extends LovelyTextInputDialog {

    /**
     * The theme is passed on unchanged. This class adds nothing else.
     */
    public InputTextDialog(Context context, int theme) {
        super(context, theme);
    }
}
