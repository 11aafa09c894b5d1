/*
 * Shows a pull-to-refresh list of event activities under a full-width banner image, loading pages
 * from the REST client and reading rows back from the local Activity store. onCreateView builds
 * the views and the adapter, then onActivityCreated calls assignLayouts, which wires the list
 * listeners and requests page 1; so assignLayouts depends on view and adapter already existing.
 * getActivities saves each fetched event and then replaces array with Activity.getAvailable(),
 * while showLoadingSpinner and lastPage are shared between the adapter, the scroll-to-end listener
 * and the fetch callbacks. The banner is decoded from the file at Global.BANNER_PATH, both
 * immediately and again whenever Main reports a finished banner fetch.
 */
package com.zentaza.uc.Controllers.Sections.Home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.Activity;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.Events;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.functions.Action1;

public class HomeActivities extends Fragment {

    /**
     * Caches the child views of one home_item row; it is stored as the row's tag so that recycled
     * rows skip findViewById.
     */
    private class Holder {
        ImageView circle, image;
        TextView title, text, publishedAt;
    }

    Main context;

    /**
     * Replaced wholesale by Activity.getAvailable() after each fetch rather than appended to, so
     * it holds every stored activity and not only the last page.
     */
    List<Activity> array;
    BaseAdapter adapter;
    HashMap<String, Bitmap> imagesHash;
    /**
     * Highest page fetched successfully; reaching the end of the list requests lastPage + 1, so it
     * starts at 0 and becomes 1 after the first load.
     */
    private int lastPage = 0;
    /**
     * While true the adapter adds one extra row past the last activity for the loading item; it
     * starts true so that row shows until the first response arrives.
     */
    private boolean showLoadingSpinner = true;
    private View view;
    private Global global;
    PullToRefreshListView list;
    private ImageView banner;
    private ProgressBar loadingTop;

    // Scroll tracking used to hide/show the banner
    public int lastFirstVisibleItem = 0;
    public int firstVisibleItem = 0;
    /**
     * Count consecutive scroll callbacks in which the top item moved down or up; a move in one
     * direction resets the other counter.
     */
    public int downCount = 0;
    public int upCount = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the hosting activity to be Main, whose tab, banner and navigation
        // methods are used throughout.
        context = (Main) getActivity();
        context.showTabs(true);

        // Global is created on demand, then this fragment registers itself with it.
        if (Global.getInstance() == null)
            Global.createInstance(getActivity());
        global = Global.getInstance();
        global.setHomeActivities(this);

        view = LayoutInflater.from(context).inflate(R.layout.home,null);
        banner = (ImageView)view.findViewById(R.id.iv_home_banner);
        loadingTop = (ProgressBar) view.findViewById(R.id.pb_home_top);
        // Keeps the drawable's aspect ratio at full screen width: a 600x240 drawable on a
        // 1080-pixel screen gets height 240*1080/600 = 432, multiplying before dividing so integer
        // division loses less.
        banner.setLayoutParams(new LinearLayout.LayoutParams(global.screenWidth,
                banner.getDrawable().getIntrinsicHeight() * global.screenWidth / banner.getDrawable().getIntrinsicWidth()));
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Shows any cached banner at once; the callback below reloads it after Main finishes
        // fetching a new one.
        setBannerFromFile();

        ((Main) (getActivity())).fetchAndSetMainBanner(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                setBannerFromFile();
            }
        });

        //inicializando variables
        array = new ArrayList<Activity>();
        imagesHash = new HashMap<String, Bitmap>();

        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // With 10 activities and the spinner on, the list has 11 rows and position 10 is
                // the loading row.
                return showLoadingSpinner ? array.size() + 1 : array.size();
            }

            @Override
            public Object getItem(int position) {
                return array.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            private static final int TYPE_ITEM = 0;
            private static final int TYPE_LOADING = 1;

            @Override
            public int getViewTypeCount() {
                // The number of view types follows the spinner flag, so the loading row only
                // counts as a second type while it is shown.
                return showLoadingSpinner ? 2 : 1;
            }

            @Override
            public int getItemViewType(int position) {
                // Only the single position just past the last activity is the loading row, and
                // only while the spinner flag is set.
                return position == array.size() && showLoadingSpinner ? TYPE_LOADING : TYPE_ITEM;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                int type = getItemViewType(position);
                // The loading row is inflated fresh each time and carries no tag, so it is never
                // reused as an item row.
                if (type == TYPE_LOADING) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.loading_item, null);
                    return convertView;
                }

                Holder holder;

                // A recycled view is reused only if its tag holds a complete Holder; a loading
                // row's null tag forces a new home_item row instead.
                if (convertView == null || viewHolderContainsNullViews((Holder)convertView.getTag())) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.home_item, null);
                    holder = new Holder();
                    holder.circle = (ImageView) convertView.findViewById(R.id.iv_home_item_circle);
                    holder.publishedAt = (TextView) convertView.findViewById(R.id.tv_home_item_date);
                    holder.image = (ImageView) convertView.findViewById(R.id.iv_home_item_image);
                    holder.title = (TextView) convertView.findViewById(R.id.tv_home_item_title);
                    holder.text = (TextView) convertView.findViewById(R.id.tv_home_item_text);
                    convertView.setTag(holder);
                    holder.publishedAt.setTypeface(global.roboto_light);
                    holder.title.setTypeface(global.roboto_regular);
                    holder.text.setTypeface(global.roboto_light);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                // Only a non-empty date string is formatted, as day, the sidebar_day_of_month
                // string, month name and year, after converting to UTC.
                if(array.get(position).date != null) {
                    if (array.get(position).date.length() > 0) {
                        DateTime date = global.getDate(array.get(position).date);
                        date = date.toDateTime(DateTimeZone.UTC);
                        String dateString = date.getDayOfMonth() + " "
                                + getString(R.string.sidebar_day_of_month) + " "
                                + global.getMonthName(date.getMonthOfYear()) + " "
                                + date.getYear();
                        holder.publishedAt.setText(dateString);
                    }
                }

                holder.title.setText(array.get(position).title);
                // Links in the brief are tagged by StringUtils and the result is rendered as HTML.
                String textWithLinks = StringUtils.addTagToTextLinks(array.get(position).brief);
                holder.text.setText(Html.fromHtml(textWithLinks));

                // The grey colour serves both while loading and when the image fails to load.
                Picasso.with(context).load(array.get(position).imageUrl)
                        .placeholder(R.color.grey_no_image)
                        .error(R.color.grey_no_image)
                        .into(holder.image);


                // The circle drawable is reset and then tinted with the activity's colour;
                // Color.parseColor throws IllegalArgumentException on a malformed colour string.
                holder.circle.setImageResource(R.drawable.circle_faculty1);
                final GradientDrawable bgShape = (GradientDrawable)holder.circle.getDrawable();
                bgShape.setColor(Color.parseColor(array.get(position).color));

                return convertView;
            }
        };
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Runs here because the listeners need the view and adapter that onCreateView created.
        assignLayouts();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads the banner when this tab becomes visible, but only once onCreateView has set
        // context, banner and global.
        if (isVisibleToUser)
            if (context != null)
                if(banner != null)
                    if(global != null)
                        setBannerFromFile();
    }

    /**
     * A null holder covers rows without a tag, such as the loading row.
     */
    private boolean viewHolderContainsNullViews(Holder holder) {
        return holder == null || holder.circle == null || holder.image == null || holder.publishedAt == null ||
                holder.text == null || holder.title == null;
    }

    /**
     * Posted to the UI thread because callers include fetch callbacks that may run elsewhere;
     * without a file the banner keeps its current image.
     */
    private void setBannerFromFile() {
        File bannerImageFile = new File(Global.BANNER_PATH);
        if (bannerImageFile.exists()) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // The first decode reads only the image dimensions, so inSampleSize can be
                        // chosen before any pixels are loaded.
                        bmOptions.inJustDecodeBounds = true;
                        Bitmap bitmap = BitmapFactory.decodeFile(Global.BANNER_PATH, bmOptions);
                        bmOptions.inJustDecodeBounds = false;
                        // A 2160-pixel-wide file on a 1080-pixel screen gives inSampleSize 2,
                        // halving each dimension while decoding.
                        bmOptions.inSampleSize = (bmOptions.outWidth / global.screenWidth);
                        bitmap = BitmapFactory.decodeFile(Global.BANNER_PATH, bmOptions);
                        if (bitmap != null) {
                            // The final banner is screen width by two fifths of it: 1080 becomes
                            // 1080x432.
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    global.screenWidth,
                                    global.screenWidth * 2 / 5,
                                    true);
                            banner.setImageBitmap(bitmap);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void assignLayouts(){

        setBannerFromFile();

        list = (PullToRefreshListView) view.findViewById(R.id.ptr_home_list);
        list.setShowIndicator(false);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: the top item going 3, 4, 5 makes downCount 2 and hides the banner,
                // while two upward steps show it again; callbacks where the top item does not
                // change leave both counters alone.
                lastFirstVisibleItem = HomeActivities.this.firstVisibleItem;
                HomeActivities.this.firstVisibleItem = firstVisibleItem;
                if (lastFirstVisibleItem < HomeActivities.this.firstVisibleItem) {
                    downCount++;
                    upCount = 0;
                } else if (lastFirstVisibleItem > HomeActivities.this.firstVisibleItem) {
                    upCount++;
                    downCount = 0;
                }
                if (downCount > 1) {
                    list.onRefreshComplete();
                    banner.setVisibility(View.GONE);
                }
                if (upCount > 1) {
                    banner.setVisibility(View.VISIBLE);
                }
                // Reaching the top always resets both counters and shows the banner.
                if (firstVisibleItem == 0) {
                    upCount = 0;
                    downCount = 0;
                    banner.setVisibility(View.VISIBLE);
                }
            }
        });

        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull reloads page 1 and then refreshes the banner once Main has fetched it.
                getActivities(15,1);
                ((Main) getActivity()).fetchAndSetMainBanner(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBannerFromFile();
                            }
                        });
                    }
                });
            }
        });


        list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Asks for the next page and shows the spinner row until the callback clears it.
                getActivities(15, lastPage + 1);
                showLoadingSpinner = true;
                adapter.notifyDataSetChanged();
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by one because of the pull-to-refresh header
                if (position > 0 && position <= array.size()) {
                    // Position minus one skips the pull-to-refresh header, so position 1 is the
                    // first activity.
                    Activity activity = array.get(position - 1);
                    // The activity is copied into a Publication for the detail screen, and
                    // publishedAt is formatted by Global only when present.
                    Publication publication = new Publication(activity.id, activity.type, activity.color, activity.date, activity.title,
                            activity.publishedAt, activity.text, activity.brief, activity.likes, activity.comments, activity.fbShares,
                            activity.address, activity.getIlike(), activity.imageUrl, activity.shares);
                    if (publication.publishedAt != null) {
                        context.navigateToActivity(publication, global.getDateFormated(publication.publishedAt));
                    } else {
                        context.navigateToActivity(publication, "");
                    }
                }
            }
        });

        list.setAdapter(adapter);

        // The initial load requests 15 items of page 1.
        getActivities(15,1);
    }

    private void getActivities(int limit, final int page) {
        // Requests activities of type "event" for the current token; the callbacks update the
        // shared state and then post the UI changes.
        global.client.getActivities(global.getToken(), page, limit, "event", new Callback<Events>() {
            @Override
            public void success(Events eventos, Response response) {
                showLoadingSpinner = false;
                // A pull asks for page 1 again, so the counter stays at the furthest page held.
                lastPage = Math.max(lastPage, page);
                for (int i = 0; i < eventos.publications.size(); i++) {
                    com.zentaza.uc.RestApi.GETS.Publication current = eventos.publications.get(i);
                    // Each event is stored locally with type "Event" and its image is prefetched
                    // into Picasso's cache, so rows load it faster later.
                    Activity activitySql = new Activity(current.id, "Event", current.color,
                            current.date, current.title, current.publishedAt,
                            current.content, current.brief, current.likes,
                            current.comments, current.fbShares, current.address,
                            current.liked ,current.image, current.attendants,
                            current.shares);
                    activitySql.saveActivity();
                    Picasso.with(context).load(current.image).fetch();
                }

                // Reading back from the store means the list shows all available stored
                // activities, including those from earlier pages.
                array = Activity.getAvailable();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The top progress bar and the refresh indicator are cleared before the
                        // adapter redraws.
                        loadingTop.setVisibility(View.GONE);
                        list.onRefreshComplete();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                // Failure also clears the spinner flag, so the loading row disappears even though
                // no data arrived.
                showLoadingSpinner = false;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingTop.setVisibility(View.GONE);
                        list.onRefreshComplete();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills array from the local store only when it is empty, such as on returning before any
        // fetch succeeded, then redraws the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (array.isEmpty())
                    array = Activity.getAvailable();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).run();
    }
}
