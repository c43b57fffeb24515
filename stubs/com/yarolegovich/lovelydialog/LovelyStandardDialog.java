// Stand-in for the lovely-dialog library, which is not served: only the members this app calls.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;

public class LovelyStandardDialog extends BaseLovelyDialog<LovelyStandardDialog> {

    public LovelyStandardDialog(Context context) {
        this(context, 0);
    }

    public LovelyStandardDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public LovelyStandardDialog setMessage(int textRes) {
        return setMessage(context.getString(textRes));
    }

    public LovelyStandardDialog setMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        setButton(positive, textRes, listener);
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        setButton(negative, textRes, listener);
        return this;
    }

    public LovelyStandardDialog setNeutralButton(int textRes, View.OnClickListener listener) {
        setButton(neutral, textRes, listener);
        return this;
    }
}
