package com.evmerix.android.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * An edit text that takes no typing: a tap lists the adapter's items in a dialog, and the pick is
 * passed to the OnItemSelectedListener, which decides what the field shows.
 */
public class ClickToSelectEditText<T> extends AppCompatEditText {

    /**
     * Must be set before the first tap, since the dialog lists this adapter as it is at that
     * moment.
     */
    private ArrayAdapter<T> mAdapter;
    private OnItemSelectedListener<T> onItemSelectedListener;

    public interface OnItemSelectedListener<T> {
        /**
         * selectedIndex is the item's position in the adapter. The field's text is never set here.
         */
        void onItemSelectedListener(T item, int selectedIndex);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Never takes focus, so no keyboard and no cursor; a tap opens the list instead.
        setFocusable(false);
        setCursorVisible(false);
        // Without a long click there is no text selection or paste menu on the read-only field.
        setLongClickable(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setAdapter(mAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no listener the pick is dropped, but the dialog still
                                // closes.
                                if (onItemSelectedListener != null) {
                                    // which is the tapped row, so getItem(which) is the row's
                                    // item.
                                    onItemSelectedListener.onItemSelectedListener(mAdapter.getItem(which), which);
                                }
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    public void setAdapter(ArrayAdapter<T> adapter) {
        this.mAdapter = adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }
}
