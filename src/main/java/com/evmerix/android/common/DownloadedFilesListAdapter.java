/*
 * Backs the list of downloaded files inside one content card: each row shows a file name and an
 * open button. A click on the button is forwarded to one listener set through
 * setCustomButtonListner, with the row position, the record id, the file name and the directory.
 * Rows reuse convertView and keep their views in a ViewHolder tag, so lookups happen only when a
 * row is first inflated. If no listener is set, clicks do nothing.
 */
package com.evmerix.android.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.evmerix.android.R;
import com.evmerix.android.models.local.DownloadedItem;

import java.util.ArrayList;

public class DownloadedFilesListAdapter extends ArrayAdapter<DownloadedItem> {
    int layoutResourceId;
    Context context;
    /**
     * This is the same list handed to ArrayAdapter's constructor, so getView and the base adapter
     * read the same data.
     */
    ArrayList<DownloadedItem> files = new ArrayList<>();

    private CustomButtonListener customListner;

    public interface CustomButtonListener {
        /**
         * fileId is the record's Long id narrowed to int.
         */
        void onButtonClickListner(int position, int fileId, String fileName, String fileDirectory);
    }

    public void setCustomButtonListner(CustomButtonListener listener) {
        this.customListner = listener;
    }


    public DownloadedFilesListAdapter(Context context, int layoutResourceId, ArrayList<DownloadedItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.files = data;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.downloaded_content_card_list_child, null);

            viewHolder = new ViewHolder();

            viewHolder.fileName = convertView.findViewById(R.id.file_display_name);
            viewHolder.openBtn = convertView.findViewById(R.id.open_btn);
            viewHolder.fileSize = convertView.findViewById(R.id.file_size);

            // The holder is stored on the view so a recycled row can skip findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final DownloadedItem file = files.get(position);

        viewHolder.fileName.setText(file.fileName);

        // The click listener is set again on each call, so a recycled row acts on the file now
        // shown rather than the one it held before.
        viewHolder.openBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a registered listener the click is ignored.
                if (customListner != null) {
                    customListner.onButtonClickListner(position, file.getId().intValue(), file.fileName, file.fileDirectoryPath);
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView fileName;
        TextView fileSize;
        Button openBtn;
    }
}
