/*
 * Shows a list of Item as content cards, with each null entry drawn as an indeterminate loading
 * row; getItemViewType makes that choice. The constructor hooks a scroll listener onto the given
 * RecyclerView and LinearLayoutManager. It calls onLoadMore and then sets isLoading, and the owner
 * must call setLoaded once the page has been handled, or no further page is asked for. The list is
 * kept by reference, so the caller's changes to it show after a notify call. Tapping a card starts
 * ContentActivity for that item.
 */
package com.evmerix.android.common;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evmerix.android.R;
import com.evmerix.android.activities.ContentActivity;
import com.evmerix.android.models.Item;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Shows published content as cards in the latest lists, with a null entry in itemList standing
 * for the loading row at the end. Paging works as in MyContentCardsAdapter.
 */
public class MainCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Item> itemList;
    private OnLoadMoreListener mOnLoadMoreListener;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Starts false. The scroll listener sets it and only setLoaded clears it, so at most one
     * request is outstanding.
     */
    private boolean isLoading;

    public MainCardsAdapter(Context context, List<Item> itemList, RecyclerView recyclerView,
                            final LinearLayoutManager linearLayoutManager) {
        this.mContext = context;
        this.itemList = itemList;

        // Asks for more items once the last item is on screen during a downward scroll, at most
        // once until the owner calls setLoaded.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is 0 on a layout pass and negative when scrolling up, so neither asks for
                // more.
                if (dy > 0) {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // The last item counts as on screen when the first visible position plus the
                    // number of children reaches the total. Example: 10 items, first visible 6, 4
                    // children gives 6 + 4 = 10 and a request; first visible 5 gives 9 and no
                    // request.
                    if (!isLoading && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so nothing more is asked for
                        // until setLoaded is called.
                        isLoading = true;
                    }
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * The owner calls this after appending a page or after a failed load; without it, scrolling
     * never requests again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // position must lie within itemList; a null entry there is the loading row.
        return (itemList.get(position) == null) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType yields only the two types below, so one of the branches always assigns
        // vh.
        RecyclerView.ViewHolder vh = null;

        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.content_card, parent, false);
            vh = new CardsViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_indet, parent, false);
            vh = new LoadingViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CardsViewHolder) {
            CardsViewHolder cardsViewHolder = (CardsViewHolder) holder;
            final Item item = itemList.get(position);

            // The listener is set again on each bind, so a recycled card opens the item it now
            // shows.
            cardsViewHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, ContentActivity.class);
                    // The item's id goes in the extra named content_id.
                    i.putExtra("content_id", item.getContentId());
                    mContext.startActivity(i);
                }
            });

            cardsViewHolder.title.setText(item.getTitle());
            cardsViewHolder.description.setText(item.getDescription());
            // Utils maps the server type to its label and shows an unknown type as it is.
            cardsViewHolder.content_type.setText(Utils.getPersianContentType(item.getType(), mContext));
            cardsViewHolder.user.setText(item.getUserFullname());
            cardsViewHolder.rate.setRating(item.getRate());

            // With no thumbnail the image view is GONE, so the card leaves no blank space. Both
            // branches set the visibility, so a recycled card never keeps the previous item's
            // setting.
            if (item.getThumbnail() != null) {
                Glide.with(mContext).load(item.getThumbnail()).into(cardsViewHolder.thumbnail);
                cardsViewHolder.thumbnail.setVisibility(View.VISIBLE);
            } else
                cardsViewHolder.thumbnail.setVisibility(View.GONE);
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The row has no known progress, so the bar spins without a value.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Holds the views of one content card; the ids must exist in content_card.
     */
    private class CardsViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView title, description, content_type, user;
        ImageView thumbnail;
        RatingBar rate;

        CardsViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card_view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            thumbnail = view.findViewById(R.id.thumbnail);
            content_type = view.findViewById(R.id.content_type);
            user = view.findViewById(R.id.user);
            rate = view.findViewById(R.id.rate);
        }
    }

    /**
     * Holds the progress bar of loading_indet for the null entries.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        MaterialProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.indet_loading_progressBar);
        }
    }

}
