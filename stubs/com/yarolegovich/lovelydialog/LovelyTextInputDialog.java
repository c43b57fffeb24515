// Stand-in for the lovely-dialog library, which is not served: only the members this app calls.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LovelyTextInputDialog extends BaseLovelyDialog<LovelyTextInputDialog> {
    private final EditText input;
    private final TextView error;
    private TextFilter filter;

    public LovelyTextInputDialog(Context context, int themeResId) {
        super(context, themeResId);
        input = new EditText(dialog.getContext());
        content.addView(input);
        error = new TextView(dialog.getContext());
        error.setTextColor(Color.RED);
        error.setVisibility(View.GONE);
        content.addView(error);
    }

    /** The text is confirmed only when the filter accepts it; otherwise errorRes is shown. */
    public LovelyTextInputDialog setInputFilter(int errorRes, TextFilter filter) {
        this.filter = filter;
        error.setText(errorRes);
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(int textRes, final OnTextInputConfirmListener listener) {
        positive.setText(textRes);
        positive.setVisibility(View.VISIBLE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                if (filter != null && !filter.check(text)) {
                    error.setVisibility(View.VISIBLE);
                    return;
                }
                if (listener != null) {
                    listener.onTextInputConfirmed(text);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public interface TextFilter {
        boolean check(String text);
    }

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }
}
