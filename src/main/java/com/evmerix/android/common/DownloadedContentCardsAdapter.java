/*
 * Shows downloaded content entries as cards in a RecyclerView, each card listing its stored files,
 * and shows a spinner row for any null entry in the list. Binding a card builds a
 * DownloadedFilesListAdapter over the entry's DownloadedItems and makes each file's open button
 * launch a viewer intent. That intent uses a FileProvider content URI on Android N and later and a
 * plain file URI before that, with a MIME type sniffed from the file's bytes or else guessed from
 * its name. The overflow menu asks for confirmation, then deletes the files, their records, the
 * container record and the list entry. Tapping the card itself opens ContentActivity for that
 * entry. The context must be a DownloadedContentActivity, since the constructor casts it and
 * removal anchors its snackbar on that activity's coor_layout view.
 */
package com.evmerix.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.util.ContextUtil;
import com.evmerix.android.R;
import com.evmerix.android.activities.ContentActivity;
import com.evmerix.android.activities.DownloadedContentActivity;
import com.evmerix.android.models.local.ContainerContent;
import com.evmerix.android.models.local.DownloadedItem;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DownloadedContentCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean isLoading;

    /**
     * A null element marks a loading row, so every read of an element first checks the row's view
     * type or holder class.
     */
    private List<ContainerContent> itemList;
    private Context mContext;

    /**
     * These view type codes are returned by getItemViewType and matched again in
     * onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * This is the same object as mContext, kept under its concrete type so removal can look up the
     * snackbar anchor view.
     */
    private DownloadedContentActivity downloadedContentActivity;

    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * This field is replaced on every card bind, so it only holds the files adapter of the card
     * bound most recently.
     */
    DownloadedFilesListAdapter adapter;
    boolean simple_overflow_menu = false;

    public DownloadedContentCardsAdapter(Context context, List<ContainerContent> itemList,
                                         RecyclerView recyclerView,
                                         final LinearLayoutManager linearLayoutManager,
                                         boolean simple_overflow_menu) {
        // Any other Context type throws ClassCastException here, before any field is set.
        downloadedContentActivity = (DownloadedContentActivity) context;


        this.mContext = context;
        // The caller's list is kept by reference, not copied, so the remove in removeContentFiles
        // also shrinks the caller's list.
        this.itemList = itemList;
        this.simple_overflow_menu = simple_overflow_menu;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gives VIEW_TYPE_LOADING (1) and any other entry gives VIEW_TYPE_ITEM (0).
        return itemList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_content_card_content, parent, false);
            viewHolder = new CardsViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_indet, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }
        // This stays null for any code other than the two that getItemViewType can return.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Dispatch is on the holder's class, which onCreateViewHolder chose from the view type.
        if (viewHolder instanceof CardsViewHolder) {
            final CardsViewHolder cardsViewHolder = (CardsViewHolder) viewHolder;

            final ContainerContent item = itemList.get(position);

            cardsViewHolder.user.setText(item.addedBy);
            cardsViewHolder.title.setText(item.title);

            List<DownloadedItem> downloadedItems = item.getDownloadedItems();

            // For three downloaded items this shows "3 " followed by the localized file string.
            cardsViewHolder.num_of_files.setText(downloadedItems.size() + " " + mContext.getString(R.string.file));


            // The items are copied into an ArrayList because the files adapter's constructor takes
            // that type.
            ArrayList<DownloadedItem> dataArray = new ArrayList<>(downloadedItems);
            adapter = new DownloadedFilesListAdapter(mContext, R.layout.downloaded_content_card_list_child, dataArray);
            adapter.setCustomButtonListner(new DownloadedFilesListAdapter.CustomButtonListener() {
                @Override
                public void onButtonClickListner(int position, int fileId, String fileName, String fileDirectory) {

                    // The path is joined the same way removeContentFiles joins it, so opening and
                    // deleting act on the same file.
                    String fileFullPath = fileDirectory + "/" + fileName;

                    Uri fileUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(mContext, "com.evmerix.android.provider", new File(fileFullPath));
                    } else {
                        fileUri = Uri.fromFile(new File(fileFullPath));
                    }

                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    // This flag grants the receiving app read access to the content URI for this
                    // launch.
                    myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        String mime = null;
                        try {
                            // A missing or unreadable file throws here, so the user gets a toast
                            // and nothing is launched. Sniffing needs mark support, which the
                            // buffered stream adds.
                            InputStream is = new BufferedInputStream(new FileInputStream(fileFullPath));
                            // The type is read from the stream's leading bytes, and the result is
                            // null when they are not recognised.
                            mime = URLConnection.guessContentTypeFromStream(is);
                            is.close();
                        } catch (Exception e) {
                            Toast.makeText(mContext, R.string.file_does_not_exist, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (mime != null) {
                            myIntent.setDataAndType(fileUri, mime);
                        } else {

                            // Second fallback: the type comes from the file name's extension.
                            mime = URLConnection.guessContentTypeFromName(fileName);

                            if (mime != null) {
                                myIntent.setDataAndType(fileUri, mime);
                            } else {
                                // With no type, the receiving activity is resolved from the URI
                                // alone.
                                myIntent.setData(fileUri);
                            }
                        }

                        try {
                            // When no installed app handles the intent, the thrown exception is
                            // caught and turned into a toast.
                            mContext.startActivity(myIntent);
                        } catch (Exception e) {
                            Toast.makeText(mContext, R.string.no_handler_for_the_file, Toast.LENGTH_LONG).show();
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        // Fall back to opening the download folder so the user can pick the file
                        Uri selectedUri = Uri.parse(App.getDownloadDirFromSettings());
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        // resolveActivityInfo returns null when nothing can show this folder type,
                        // so the launch happens only when a handler exists.
                        intent1.setDataAndType(selectedUri, "resource/folder");
                        // The package manager is taken from the ORM library's ContextUtil rather
                        // than from mContext.
                        if (intent1.resolveActivityInfo(ContextUtil.getPackageManager(), 0) != null) {
                            Toast.makeText(mContext, R.string.choose_your_file, Toast.LENGTH_SHORT).show();
                            mContext.startActivity(intent1);
                        } else {
                            Toast.makeText(mContext, R.string.no_handler_for_action, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            cardsViewHolder.filesList.setAdapter(adapter);


            cardsViewHolder.overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is the one captured when this card was bound, and the menu
                    // listener uses it to index itemList.
                    showPopupMenu(cardsViewHolder.overflow, position);
                }
            });

            cardsViewHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_content_act = new Intent(mContext, ContentActivity.class);
                    // The entry's Long id is narrowed to int for the "content_id" extra.
                    intent_content_act.putExtra("content_id", item.getId().intValue());
                    mContext.startActivity(intent_content_act);
                }
            });
        } else if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            // Sets the loading row's bar to spin without showing progress.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    /**
     * Showing popup menu when tapping on 3 dots
     */
    private void showPopupMenu(View view, int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_downloaded_content, popup.getMenu());
        popup.setOnMenuItemClickListener(new DownloadedContentCardsAdapter.ContentMenuItemClickListener(position));
        popup.show();
    }

    @Override
    public int getItemCount() {
        // The count includes null loading entries.
        return itemList.size();
    }

    /**
     * Click listener for popup menu items
     */
    private class ContentMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        /**
         * Index into itemList, fixed when the popup was opened.
         */
        private int position;

        ContentMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Only the remove action is handled. It returns true to mark the click as consumed,
            // and any other menu id falls through to false.
            switch (menuItem.getItemId()) {
                case R.id.action_remove_related_content:
                    Log.d("FF", itemList.get(position).title);
                    // Removal runs only from the positive button. The negative button has no
                    // listener, so it just dismisses the dialog.
                    new LovelyStandardDialog(mContext)
                            .setTopColorRes(R.color.deep_orange)
                            .setButtonsColorRes(R.color.colorAccent)
                            .setIcon(R.drawable.ic_warning_white_24dp)
                            .setTitle(R.string.are_you_sure)
                            .setMessage(R.string.remove_files_confirmation_msg)
                            .setPositiveButton(R.string.remove, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    removeContentFiles(itemList, position);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    return true;
                default:
            }
            return false;
        }
    }

    /**
     * Deletes each stored file on disk, then its DownloadedItem record, then the container record,
     * and finally drops the entry from the list. A file that no longer exists only loses its
     * record; a file that cannot be deleted stops the removal there.
     */
    private void removeContentFiles(List<ContainerContent> containerContentList, int position) {
        ContainerContent containerContent = containerContentList.get(position);

        List<File> files = new ArrayList<>();

        for (DownloadedItem downloadedItem : containerContent.getDownloadedItems()) {
            // Same path layout as the open handler: directory, then "/", then file name.
            File file = new File(downloadedItem.fileDirectoryPath + "/" + downloadedItem.fileName);

            // A file that is already gone skips the deletion and falls straight through to
            // deleting its record.
            if (file.exists()) {
                files.add(file);

                try {
                    // File.delete reports failure by returning false; the records and the list
                    // then stay, and no success is shown.
                    if (!file.delete()) {
                        Toast.makeText(mContext, R.string.error_removing_file, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.error_removing_file, Toast.LENGTH_SHORT).show();
                }
            }

            // Removes the DownloadedItem's stored record.
            downloadedItem.delete();
        }

        // The container record is deleted only after the loop has passed every one of its items.
        containerContent.delete();

        // The snackbar needs a view with id coor_layout in the hosting activity.
        Snackbar.make(downloadedContentActivity.findViewById(R.id.coor_layout),
                R.string.successfully_removed_content, Snackbar.LENGTH_LONG)
                .setActionTextColor(ContextCompat.getColor(mContext, R.color.red)).show();

        itemList.remove(position);
        // A full refresh rebinds every row, so later cards pick up their shifted positions.
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one content card, looked up once when the holder is created.
     */
    private class CardsViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        HeightAwareListView filesList;
        TextView title, content_type, user, num_of_files;
        ImageView overflow;

        CardsViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card_view);
            title = view.findViewById(R.id.title);
            content_type = view.findViewById(R.id.content_type);
            overflow = view.findViewById(R.id.overflow);
            user = view.findViewById(R.id.user);
            num_of_files = view.findViewById(R.id.num_of_files);
            filesList = view.findViewById(R.id.filesList);
        }
    }

    /**
     * Holds the indeterminate progress bar shown for a null list entry.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        MaterialProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.indet_loading_progressBar);
        }
    }

}
