/*
 * Backs a RecyclerView of the user's own content cards, with endless scrolling and an overflow
 * menu on each card. A scroll listener calls OnLoadMoreListener when the last row comes into view,
 * and any null entry in the list is drawn as a loading spinner row. Binding fills in the title,
 * description, type, rating and thumbnail of each card. The overflow menu opens the editor or
 * switches the item between draft and published through an authenticated API call, and after a
 * successful call the hosting activity is recreated so the list is loaded again.
 */
package com.evmerix.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evmerix.android.R;
import com.evmerix.android.activities.ContentActivity;
import com.evmerix.android.activities.EditContentActivity;
import com.evmerix.android.api.AppClient;
import com.evmerix.android.api.ServiceGenerator;
import com.evmerix.android.models.GenericApiResponse;
import com.evmerix.android.models.mycontent.Item;
import com.viralypatel.sharedpreferenceshelper.lib.SharedPreferencesHelper;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyContentCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Item> itemList;
    private OnLoadMoreListener mOnLoadMoreListener;

    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Latch that stops the scroll listener from calling onLoadMore again and again; it is set
     * after each trigger and only cleared by setLoaded.
     */
    private boolean isLoading;
    /**
     * When true, the overflow shows the plain content menu with no status actions; otherwise it
     * shows the owner menu, where enable or disable is hidden by status.
     */
    boolean simple_overflow_menu = false;
    CoordinatorLayout parentCoordinator;
    MyContentCardsAdapter myContentCardsAdapter;
    /**
     * Recreated after a successful status change so that the list is fetched again.
     */
    Activity activity;
    String contentStatus;


    /**
     * Keeps the given list by reference, so the caller must notify this adapter after changing it.
     * It also attaches the infinite-scroll listener to the RecyclerView, using the supplied layout
     * manager to measure the scroll position.
     */
    public MyContentCardsAdapter(Context context, List<Item> itemList, RecyclerView recyclerView,
                                 final LinearLayoutManager linearLayoutManager, boolean simple_overflow_menu,
                                 CoordinatorLayout parentCoordinator, Activity activity) {
        this.mContext = context;
        this.itemList = itemList;
        this.simple_overflow_menu = simple_overflow_menu;
        this.parentCoordinator = parentCoordinator;
        this.myContentCardsAdapter = this;
        this.activity = activity;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                // Only a downward scroll can reach the end of the list, so upward scrolls are
                // ignored.
                if (dy > 0) {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // Fires once the rows on screen plus the rows scrolled past cover the whole
                    // list. For example, 5 visible children, first visible position 15 and 20
                    // items give 5 + 15 >= 20, so it fires. The latch is set even when no listener
                    // is registered.
                    if (!isLoading && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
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
     * The loader must call this once a page has been handled, or the scroll listener never asks
     * for another page.
     */
    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // A null slot is the placeholder added while a page is being fetched; it maps to the
        // spinner row.
        return (itemList.get(position) == null) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two returned by getItemViewType.
        RecyclerView.ViewHolder vh = null;

        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_content_card, parent, false);
            vh = new CardsViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_indet, parent, false);
            vh = new LoadingViewHolder(v);
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        if (holder instanceof CardsViewHolder) {
            final CardsViewHolder cardsViewHolder = (CardsViewHolder) holder;
            final Item item = itemList.get(position);

            // Set on every bind. Because setOnClickListener makes a view clickable again, this
            // also undoes the inert state a recycled card may carry over from an unpublished item.
            cardsViewHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext, ContentActivity.class);
                    i.putExtra("content_id", item.getContentId());
                    mContext.startActivity(i);
                }
            });

            // set title, description and content type
            cardsViewHolder.title.setText(item.getTitle());
            cardsViewHolder.description.setText(item.getDescription());
            cardsViewHolder.content_type.setText(Utils.getPersianContentType(item.getType(), mContext));

            // content status
            if(!item.getStatus().equals("published")){
                // Any status other than published hides the rating, shows the not-published label
                // and makes the card inert, so it cannot open ContentActivity. getStatus must not
                // return null here.
                cardsViewHolder.rate.setVisibility(View.GONE);
                cardsViewHolder.not_published_content.setVisibility(View.VISIBLE);
                cardsViewHolder.card.setOnClickListener(null);
                cardsViewHolder.card.setClickable(false);
            }else{
                // A missing rate shows zero stars; otherwise the string form of the value is
                // parsed as a float.
                cardsViewHolder.rate.setRating(item.getRate() != null ? Float.parseFloat(item.getRate().toString()) : 0);
                cardsViewHolder.rate.setVisibility(View.VISIBLE);
                cardsViewHolder.not_published_content.setVisibility(View.GONE);
            }

            // With no thumbnail, the image view is collapsed rather than left showing an image
            // from a recycled row.
            if (item.getThumbnail() != null) {
                Glide.with(mContext).load(item.getThumbnail()).into(cardsViewHolder.thumbnail);
                cardsViewHolder.thumbnail.setVisibility(View.VISIBLE);
            } else
                cardsViewHolder.thumbnail.setVisibility(View.GONE);

            // click on overflow menu
            cardsViewHolder.overflow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position from bind time is captured, so the menu acts on whatever item
                    // sits at that index when an action is chosen.
                    showPopupMenu(cardsViewHolder.overflow, position);
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row only needs its spinner switched to indeterminate mode.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Builds and shows the overflow menu for the card at the given position, choosing the menu
     * resource by simple_overflow_menu and attaching a listener that remembers the position.
     */
    private void showPopupMenu(View view, int position) {

        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();

        if (simple_overflow_menu) {
            inflater.inflate(R.menu.menu_content, menu);
        } else {
            inflater.inflate(R.menu.menu_my_content, menu);

            // hide appropriate menu items for current content status
            Item item = itemList.get(position);
            // Drafts can only be published and published items can only be disabled; any other
            // status keeps both actions visible.
            if (item.getStatus().equals("draft")) {
                menu.findItem(R.id.action_disable).setVisible(false);
            } else if (item.getStatus().equals("published")) {
                menu.findItem(R.id.action_enable).setVisible(false);
            }
        }

        // set click listener for menu items
        popup.setOnMenuItemClickListener(new ContentMenuItemClickListener(position));
        popup.show();
    }


    /**
     * A card's overflow menu item click listener
     */
    private class ContentMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Index into itemList that is read only when an action is picked, not when the menu opens.
         */
        private int position;

        ContentMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for each handled action; any other id falls through to false, so the
            // menu's default handling applies.
            switch (menuItem.getItemId()) {
                case R.id.action_add_favourite:
                    // Favourites are not implemented; the user only gets a short notice.
                    Toast.makeText(mContext, R.string.feature_coming_soon, Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.action_edit:
                    Item item = itemList.get(position);
                    Intent i = new Intent(mContext, EditContentActivity.class);
                    i.putExtra("content_id", item.getContentId());
                    mContext.startActivity(i);
                    return true;
                case R.id.action_disable:
                    final Item item1 = itemList.get(position);
                    // Disabling means moving the content back to draft status.
                    disableContent(mContext, item1.getContentId());
                    return true;
                case R.id.action_enable:
                    final Item item2 = itemList.get(position);
                    enableContent(mContext, item2.getContentId());
                    return true;
                default:
            }
            return false;
        }
    }


    // api call to disable a content.
    private void disableContent(final Context context, int contentId) {

        // Sends status draft for the content together with the stored JWT, and shows a progress
        // snackbar while the request runs.
        AppClient appApi = ServiceGenerator.createService(AppClient.class);
        final Snackbar snackbar = Snackbar.make(parentCoordinator, R.string.doing, Snackbar.LENGTH_LONG);
        snackbar.show();
        SharedPreferencesHelper sharedPrefs = new SharedPreferencesHelper(mContext, "user");
        // The JWT saved in the user preferences; it is null when nobody has logged in, and it is
        // still sent.
        String jwt = sharedPrefs.getString("jwt", null);
        Call<GenericApiResponse> call = appApi.changeStatus(contentId, jwt, "draft");

        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread, so
        // they may touch views.
        call.enqueue(new Callback<GenericApiResponse>() {
            @Override
            public void onResponse(Call<GenericApiResponse> call, Response<GenericApiResponse> response) {

                response.code();
                GenericApiResponse apiResponse = response.body();

                // Retrofit gives a null body for replies that are not 2xx, so such replies only
                // clear the progress snackbar and show no message.
                if (apiResponse == null) {
                    snackbar.dismiss();
                    return;
                }

                if (apiResponse.success) {
                    snackbar.dismiss();
                    // Recreating the activity reloads the list, so the card shows its new status.
                    activity.recreate();
                } else {
                    snackbar.dismiss();
                    Snackbar.make(parentCoordinator, R.string.failed_to_do_action, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<GenericApiResponse> call, Throwable t) {
                // Network and conversion errors end up here; the progress snackbar is left to time
                // out on its own.
                Snackbar.make(parentCoordinator, R.string.failed_to_do_action, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    // api call to publish a draft.
    private void enableContent(final Context context, int contentId) {

        // Works like disableContent but sets the status to published; the reply handling is the
        // same.
        AppClient appApi = ServiceGenerator.createService(AppClient.class);
        final Snackbar snackbar = Snackbar.make(parentCoordinator, R.string.doing, Snackbar.LENGTH_LONG);
        snackbar.show();
        SharedPreferencesHelper sharedPrefs = new SharedPreferencesHelper(mContext, "user");
        String jwt = sharedPrefs.getString("jwt", null);
        Call<GenericApiResponse> call = appApi.changeStatus(contentId, jwt, "published");

        call.enqueue(new Callback<GenericApiResponse>() {
            @Override
            public void onResponse(Call<GenericApiResponse> call, Response<GenericApiResponse> response) {

                response.code();
                GenericApiResponse apiResponse = response.body();

                if (apiResponse == null) {
                    snackbar.dismiss();
                    return;
                }

                if (apiResponse.success) {
                    snackbar.dismiss();
                    activity.recreate();
                } else {
                    snackbar.dismiss();
                    Snackbar.make(parentCoordinator, R.string.failed_to_do_action, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<GenericApiResponse> call, Throwable t) {
                Snackbar.make(parentCoordinator, R.string.failed_to_do_action, Snackbar.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public int getItemCount() {
        // The count includes null loading placeholders, since each of them is a row.
        return itemList.size();
    }


    /**
     * Holds the views of one content card, looked up once for each inflated layout.
     */
    private class CardsViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView title, description, content_type, not_published_content;
        ImageView thumbnail, overflow;
        RatingBar rate;

        CardsViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.card_view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            thumbnail = view.findViewById(R.id.thumbnail);
            content_type = view.findViewById(R.id.content_type);
            not_published_content = view.findViewById(R.id.not_published_content);
            overflow = view.findViewById(R.id.overflow);
            rate = view.findViewById(R.id.rate);
        }
    }

    /**
     * Holds the spinner of the loading row shown for a null list entry.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        MaterialProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.indet_loading_progressBar);
        }
    }

}
