/*
 * Callback that reports the list position of the file the user wants to remove.
 */
package com.evmerix.android.common;

public interface OnDeleteFileListener {
    public void onDeleteFile(int position);
}
