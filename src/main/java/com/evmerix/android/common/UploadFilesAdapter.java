/*
 * Lists the files chosen for upload, one row each with the file's name, its size and a remove
 * button. The adapter never changes the list itself. A press on remove only passes the row's
 * position to the OnDeleteFileListener, and whoever owns the list must update it and notify this
 * adapter.
 */
package com.evmerix.android.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerix.android.R;
import com.evmerix.android.models.UploadFile;

import java.util.List;

public class UploadFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context mContext;
    private List<UploadFile> itemList;
    private OnDeleteFileListener mOnDeleteFileListener;
    UploadFilesAdapter uploadFilesAdapter;
    private boolean isLoading;
    public TextView filesListNote;

    /**
     * Keeps the list by reference and registers the delete listener; the note view is kept in a
     * public field for callers.
     */
    public UploadFilesAdapter(Context context, List<UploadFile> itemList, OnDeleteFileListener onDeleteFileListener,
                              RecyclerView recyclerView, LinearLayoutManager linearLayoutManager, TextView filesListNote) {
        this.mContext = context;
        this.itemList = itemList;
        this.uploadFilesAdapter = this;
        this.filesListNote = filesListNote;

        setOnDeleteFileListener(onDeleteFileListener);
    }

    public void setOnDeleteFileListener(OnDeleteFileListener mOnDeleteFileListener) {
        this.mOnDeleteFileListener = mOnDeleteFileListener;
    }


    /**
     * There is a single view type, so every row inflates item_upload.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_upload, parent, false);
        CardsViewHolder vh = new CardsViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final CardsViewHolder cardsViewHolder = (CardsViewHolder) holder;
        final UploadFile item = itemList.get(position);

        // set file name and size
        cardsViewHolder.title.setText(item.fileName);
        // fileSize is shown exactly as stored, with no formatting here.
        cardsViewHolder.subtitle.setText(item.fileSize);

        cardsViewHolder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured at bind time. The listener is called without a
                // null check, so one must be set.
                mOnDeleteFileListener.onDeleteFile(position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return itemList.size();
    }


    private class CardsViewHolder extends RecyclerView.ViewHolder {
        TextView title, subtitle;
        ImageView removeBtn;

        CardsViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            removeBtn = view.findViewById(R.id.remove);
        }
    }
}
