/*
 * Binds each File into a row built from layoutResourceId, showing its display name, its size
 * formatted for the user and a download button. Row views are reused: the ViewHolder found on
 * first inflation rides in the view's tag, so the lookups happen once per row view. A tap on the
 * button hands the row's position, the file's id, names and filenameOrUrl, plus the button's
 * label, to the listener set through setCustomButtonListner.
 */
package com.evmerix.android.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evmerix.android.R;
import com.evmerix.android.models.File;

import java.util.ArrayList;

/**
 * Lists the files of one content item, each row with a download button that forwards to the
 * registered listener together with the button's current text (download or open).
 */
public class FilesListAdapter extends ArrayAdapter<File> {
    int layoutResourceId;
    Context context;
    ArrayList<File> files = new ArrayList<>();

    /**
     * Stays null until the owner sets it, and taps do nothing while it is null.
     */
    private CustomButtonListener customListner;

    public interface CustomButtonListener {
        void onButtonClickListner(int position, int fileId, String fileDisplayName, String fileActualName,
                                  String downloadUrl, String downloadButtonText);
    }

    public void setCustomButtonListner(CustomButtonListener listener) {
        this.customListner = listener;
    }

    /**
     * The same list goes to the ArrayAdapter and to files, so the count the list view uses and the
     * index read in getView refer to one list.
     */
    public FilesListAdapter(Context context, int layoutResourceId, ArrayList<File> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.files = data;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates only when no recycled row is offered, and then finds the three views once.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResourceId, null);

            viewHolder = new ViewHolder();

            viewHolder.fileName = convertView.findViewById(R.id.file_display_name);
            viewHolder.fileSize = convertView.findViewById(R.id.file_size);
            viewHolder.downloadBtn = convertView.findViewById(R.id.download_btn);

            // The tag is how the else branch gets the holder back without another findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final File file = files.get(position);

        viewHolder.fileName.setText(file.getFileDisplayName());
        // filesize is the byte count as a string.
        viewHolder.fileSize.setText(Formatter.formatFileSize(context, Long.parseLong(file.getFilesize())));

        final Button downloadBtn = viewHolder.downloadBtn;
        // A new listener is set on every bind, so a recycled button reports the file at its
        // current position and not the one it was first bound to.
        downloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (customListner != null) {
                    // The label is read at tap time, so any text the owner has put on the button
                    // since the bind is what the listener receives.
                    customListner.onButtonClickListner(position, file.getId(), file.getFileDisplayName(),
                            file.getFileActualName(), file.getFilenameOrUrl(), downloadBtn.getText().toString());
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView fileName;
        TextView fileSize;
        Button downloadBtn;
    }
}
