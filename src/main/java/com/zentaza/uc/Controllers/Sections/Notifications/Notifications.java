/*
 * A fragment that lists notifications in a pull-to-refresh list, in pages of
 * NOTIFICATIONS_PER_TIME. Each server request goes through Notification.getLatestNotifications.
 * When a request completes, the whole list is rebuilt from the locally stored visible
 * notifications and the next page number is derived from the row count. The list, home news and
 * notification icon are then refreshed. Pulling down or a push from ListenerServiceReceiver
 * reloads page 1, reaching the end requests lastPage, and tapping a row opens it through the
 * hosting Main activity. The listener subscription made in onCreateView is removed in onDestroy.
 */
package com.zentaza.uc.Controllers.Sections.Notifications;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zentaza.uc.Callbacks.NotificationListener;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Model.Notification;
import com.zentaza.uc.Others.GCM.ListenerServiceReceiver;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.LinkedList;

import retrofit.RetrofitError;

import rx.functions.Action1;

public class Notifications extends Fragment implements NotificationListener {
    /**
     * Page size for every request, and the divisor used to derive lastPage.
     */
    public static final int NOTIFICATIONS_PER_TIME = 5;
    // Java things
    private View view;
    private Global global;

    // Layout
    Main context;
    PullToRefreshListView list;
    BaseAdapter adapter;
    ProgressBar loadingView;
    TextView noNotifications;

    // Notification array
    LinkedList<Notification> array;
    HashMap<String, Bitmap> imagesHash;

    // More stuff
    private int lastPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be Main. It supplies showTabs, navigateToNotification and
        // updateNotificationsIcon, and the cast throws ClassCastException for any other activity.
        context = (Main)getActivity();
        context.showTabs(false);

        // Registers for push arrivals, so that onNewNotification reloads page 1; onDestroy undoes
        // the registration.
        ListenerServiceReceiver.subscribeListener(this);

        // Initializing global singleton
        if(Global.getInstance() == null)
            Global.createInstance(getActivity());
        global = Global.getInstance();
        view = LayoutInflater.from(context).inflate(R.layout.notifications, null);

        // array is always replaced as a whole, never edited in place. The adapter reads this field
        // on each call, so a new list takes effect at the next notifyDataSetChanged.
        array = new LinkedList<Notification>();
        imagesHash = new HashMap<String, Bitmap>();

        // The progress bar stays visible until the first request completes or fails.
        loadingView = (ProgressBar) view.findViewById(R.id.pb_notifications_loading);
        noNotifications = (TextView) view.findViewById(R.id.tv_notifications_no_notifications);

        // Adapter
        adapter = new BaseAdapter() {

            private static final int TYPE_ITEM = 0;
            private static final int TYPE_LOADING = 1;

            @Override
            public int getCount() {
                // One row per notification. The pull-to-refresh header and footer are not counted
                // here.
                return array.size();
            }

            @Override
            public Object getItem(int position) {
                return array.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Positions serve as ids because rows carry no stable id.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                Holder holder;

                // Holder pattern: views are looked up and fonts set once per inflated row.
                // Recycled rows get their views back from the tag.
                if (convertView == null){
                    // Inflamos la view y nos aseguramos de que elements sea diferente de null
                    convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notifications_item, null);

                    holder = new Holder();

                    // At this point, we hold on to each layout element
                    holder.circle = (ImageView) convertView.findViewById(R.id.iv_notifications_item_circle);
                    holder.date = (TextView) convertView.findViewById(R.id.tv_notifications_item_date);
                    holder.image = (ImageView) convertView.findViewById(R.id.iv_notifications_item_image);
                    holder.title = (TextView) convertView.findViewById(R.id.tv_notifications_item_title);
                    holder.text = (TextView) convertView.findViewById(R.id.tv_notifications_item_text);
                    holder.background = (LinearLayout) convertView.findViewById(R.id.b_notification_list);
                    convertView.setTag(holder);

                    // We set fonts for the elements
                    holder.date.setTypeface(global.roboto_light);
                    holder.title.setTypeface(global.roboto_regular);
                    holder.text.setTypeface(global.roboto_light);
                }
                else
                    holder = (Holder) convertView.getTag();

                // We set the texts values
                holder.date.setText(global.getDateFormated(array.get(position).publishedAt));
                holder.title.setText(array.get(position).title);
                String textWithLinks = StringUtils.addTagToTextLinks(array.get(position).brief);
                holder.text.setText(Html.fromHtml(textWithLinks));

                // We set the correct background
                if(!array.get(position).read)
                    holder.background.setBackgroundColor(getResources().getColor(R.color.unread_notification_background));
                else
                    holder.background.setBackgroundColor(getResources().getColor(R.color.white));

                // Both the placeholder and the error image are the grey no-image colour.
                Picasso.with(context).load(array.get(position).image).error(R.color.grey_no_image).placeholder(R.color.grey_no_image).into(holder.image);

                return convertView;
            }

            private class Holder {
                ImageView circle;
                TextView date;
                ImageView image;
                TextView title;
                TextView text;
                LinearLayout background;
            }
        };


        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is wired here, after onCreateView, because assignLayouts needs the view and
        // context set there.
        assignLayouts();
    }
    private void assignLayouts() {

        // We get the list element
        list = (PullToRefreshListView) view.findViewById(R.id.ptr_notifications_list);

        // This will disable list indicators
        list.setShowIndicator(false);

        // Here we set the refresh listener of the list
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull reloads page 1, and its completion rebuilds the whole list.
                getLatestNotifications(NOTIFICATIONS_PER_TIME, 1, true);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Redraws at once with the rows already held. The reloaded rows are drawn
                        // later, by the request's completion callback.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // Here we set the last element visible listener
        list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // lastPage is the page after the rows already held, so reaching the end asks for
                // more.
                getLatestNotifications(NOTIFICATIONS_PER_TIME, lastPage, false);
            }
        });

        // Here we set the item listener
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The pull-to-refresh list counts its refresh header as position 0, so the first
                // notification arrives as position 1; the header and footer rows hold none.
                if (position < 1 || position > array.size()) return;
                Notification n = array.get(position - 1);
                // The date is formatted here before it is passed on. A notification without a date
                // passes an empty string, which NotificationDetail shows as an empty date.
                if(n.publishedAt != null)
                    context.navigateToNotification(n,global.getDateFormated(n.publishedAt));
                else
                    context.navigateToNotification(n,"");
            }
        });

        // Finally, we set the list adapter
        list.setAdapter(adapter);

        // First call to refresh
        // We refresh the list
        getLatestNotifications(NOTIFICATIONS_PER_TIME, 1, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the subscription made in onCreateView.
        ListenerServiceReceiver.unsubscribeListener(this);
    }

    @Override
    public void onNewNotification() {
        // A push reloads page 1 exactly as a pull does.
        getLatestNotifications(NOTIFICATIONS_PER_TIME, 1, true);
    }

    private void getLatestNotifications(int limit, int page, boolean refreshing) {
        // The argument order differs from this method's: global, refreshing, page, limit. The
        // per-item callback does nothing, so all list work happens in the completion callback.
        Notification.getLatestNotifications(global, refreshing, page, limit, new Action1<Notification>() {
            @Override
            public void call(Notification notification) {

            }
        }, new Action1<Void>() {
            @Override
            public void call(Void no) {
                // All stored visible notifications become the list, not only the page just
                // fetched.
                array = new LinkedList<>(Notification.getAllVisible());
                // Example: 12 stored rows give 12 / 5 + 1 = 3, so the next end-of-list request
                // asks for page 3. Ten rows also give 3, and 0 rows give 1.
                lastPage = (array != null) ? array.size() / NOTIFICATIONS_PER_TIME + 1 : 1;

                // Adapter and list changes are posted to the UI thread. The no-notifications text
                // is shown only when the list is empty.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noNotifications.setVisibility(array.size() == 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                        list.onRefreshComplete();
                        loadingView.setVisibility(View.GONE);
                    }
                });

                // The icon update is skipped once the fragment is no longer attached to an
                // activity.
                global.refreshHomeNews();
                if (getActivity() != null) ((Main) getActivity()).updateNotificationsIcon();
            }
        }, new Action1<RetrofitError>() {
            @Override
            public void call(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                // On failure the spinner and loading view are still cleared, so the list does not
                // stay stuck in a refreshing state.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list.onRefreshComplete();
                        loadingView.setVisibility(View.GONE);
                    }
                });
                // Any exception raised while showing the message is printed, not thrown.
                try {
                    global.showMessage(context, R.string.notifications_text_conection_error);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // run() performs the database read on the calling UI thread, so array and lastPage are
        // current before onResume returns. The adapter then redraws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                array = new LinkedList<Notification>(Notification.getAllVisible());
                // The page after the rows already held, as after a completed request.
                lastPage = (array != null) ? array.size() / NOTIFICATIONS_PER_TIME + 1 : 1;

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
