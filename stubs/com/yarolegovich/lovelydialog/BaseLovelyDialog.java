// Stand-in for the lovely-dialog library, which is not served: the part its two dialogs share, a
// Dialog built in code with a coloured top bar (icon), a title, a message and a row of buttons.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseLovelyDialog<T extends BaseLovelyDialog<T>> {
    protected final Dialog dialog;
    protected final Context context;
    protected final LinearLayout content;
    protected final TextView message;
    // Buttons in row order; each stays hidden until it is set.
    protected final Button neutral, negative, positive;
    private final LinearLayout topBar, buttons;
    private final ImageView icon;
    private final TextView title;

    public BaseLovelyDialog(Context context, int themeResId) {
        this.context = context;
        dialog = new Dialog(context, themeResId);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = dialog.getContext();
        int pad = Math.round(16 * c.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        topBar = new LinearLayout(c);
        topBar.setGravity(Gravity.CENTER);
        topBar.setPadding(pad, pad, pad, pad);
        icon = new ImageView(c);
        topBar.addView(icon);
        root.addView(topBar);

        content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, 0);
        title = new TextView(c);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.BLACK);
        content.addView(title);
        message = new TextView(c);
        message.setVisibility(View.GONE);
        content.addView(message);
        root.addView(content);

        buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        neutral = addButton(c);
        negative = addButton(c);
        positive = addButton(c);
        root.addView(buttons);

        dialog.setContentView(root);
    }

    private Button addButton(Context c) {
        Button button = new Button(c);
        button.setVisibility(View.GONE);
        buttons.addView(button);
        return button;
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T setTopColorRes(int colorRes) {
        topBar.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return self();
    }

    public T setButtonsColorRes(int colorRes) {
        int color = ContextCompat.getColor(context, colorRes);
        neutral.setTextColor(color);
        negative.setTextColor(color);
        positive.setTextColor(color);
        return self();
    }

    public T setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        return self();
    }

    public T setTitle(int textRes) {
        title.setText(textRes);
        return self();
    }

    public T setTitle(String text) {
        title.setText(text);
        return self();
    }

    /** Shows the button with that text; a click runs the listener (if any) and closes the dialog. */
    protected void setButton(Button button, int textRes, final View.OnClickListener listener) {
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
