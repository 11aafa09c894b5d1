/*
 * A fragment that shows the home feed: a banner image above a pull-to-refresh list of news and
 * event publications that is loaded one page at a time. onCreateView sizes the banner and builds
 * an adapter over `array` and `showLoadingSpinner`. onActivityCreated then wires the list
 * listeners, shows stored publications and requests page 1. Each response from
 * getLatestPublications is saved to the store, and `array` is reloaded from it. The fragment
 * registers itself with the shared Global. onCreateView must run before assignLayouts, because
 * assignLayouts uses the `view` and `adapter` created there.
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
import android.util.Log;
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
import com.zentaza.uc.Model.News;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.Publications;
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

public class HomePublications extends Fragment {

	/**
	 * Both parsing and click handling compare each entry's type to these strings, and any type
	 * other than the news value is treated as an event.
	 */
	public static final String PUBLICATION_TYPE_NEWS = "News", PUBLICATION_TYPE_ACTIVITY = "Event";
	/**
	 * The page size sent with every request, both for a refresh and for the next page.
	 */
	public static final int PUBLICATIONS_PER_TIME = 15;
	PullToRefreshListView list;
	BaseAdapter adapter;
	HashMap<String, Bitmap> imagesHash;
	/**
	 * The adapter reads from this list. After each successful fetch it is replaced with everything
	 * in the store, not appended to.
	 */
	List<Publication> array;
	private View view;
	Main context;
	private Global global;
	private ProgressBar loadingTop;
	/**
	 * The highest page held in the store; scrolling to the end requests lastPage + 1.
	 */
	private int lastPage = 0;
	/**
	 * When true the adapter adds one loading row at the end. It starts true, so a spinner row
	 * shows until the first response arrives.
	 */
	private boolean showLoadingSpinner = true;
	/**
	 * The first visible index before and after each scroll event, plus counts of consecutive index
	 * changes downward and upward.
	 */
	public int lastFirstVisibleItem = 0, firstVisibleItem = 0, downCount = 0, upCount = 0;

	private ImageView banner;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Assumes the host activity is Main, whose navigation and banner methods are used below.
		context = (Main)getActivity();
		context.showTabs(true);
		if(Global.getInstance() == null) { Global.createInstance(getActivity()); }
		global = Global.getInstance();
        global.setHomePublications(this);
		view = LayoutInflater.from(context).inflate(R.layout.home, null);
		banner = (ImageView) view.findViewById(R.id.iv_home_banner);
		// Keeps the drawable's aspect ratio at full screen width. For a 1080 px screen and a
		// 500×200 drawable, the height is 1080*200/500 = 432; multiplying first limits integer
		// truncation to the final division.
		banner.setLayoutParams(new LinearLayout.LayoutParams(global.screenWidth, global.screenWidth*banner.getDrawable().getIntrinsicHeight()/banner.getDrawable().getIntrinsicWidth()));
		banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Shows any banner already saved on disk at once. The callback below reloads it once Main
		// has fetched the banner again.
		setBannerFromFile();

		((Main)getActivity()).fetchAndSetMainBanner(new Action1<Boolean>() {
			@Override
			public void call(Boolean aBoolean) {
				setBannerFromFile();
			}
		});

		array = new ArrayList<>();
		imagesHash = new HashMap<>();

		loadingTop = (ProgressBar) view.findViewById(R.id.pb_home_top);

		adapter = new BaseAdapter() {

			private static final int TYPE_ITEM = 0;
			private static final int TYPE_LOADING = 1;

			@Override
			public int getCount() {
				// With the spinner on, 15 publications give 16 rows, and the loading row sits at
				// position 15.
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

			@Override
			public int getViewTypeCount() {
				return showLoadingSpinner ? 2 : 1;
			}

			@Override
			public int getItemViewType(int position) {
				// Only the row just past the last publication is a loading row, and only while the
				// spinner flag is set.
				return position == array.size() && showLoadingSpinner? TYPE_LOADING : TYPE_ITEM;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				int type = getItemViewType(position);
				View item;

				if (type == TYPE_LOADING) {
					item = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_item, null);
				}
				else {
					Holder holder;
					// A recycled loading row has no Holder tag, so getTag is null and a fresh item
					// layout is inflated instead of being reused.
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

						// Typefaces are set only when a row is created, because a recycled row
						// keeps them.
						holder.publishedAt.setTypeface(global.roboto_light);
						holder.title.setTypeface(global.roboto_regular);
						holder.text.setTypeface(global.roboto_light);
					} else { holder = (Holder) convertView.getTag(); }

					if (holder.publishedAt != null) {
						holder.publishedAt.setText(global.getDateFormated(array.get(position).publishedAt));
					}
					// A non-empty `date` (events) overrides the published date with day, the
					// day-of-month string, month name and year, read in UTC. For example day 5 of
					// month 3 becomes "5 <that string> <name of month 3> <year>".
					if (array.get(position).date != null && array.get(position).date.length() > 0) {
						DateTime date = global.getDate(array.get(position).date);
						date = date.toDateTime(DateTimeZone.UTC);
						String dateString = date.getDayOfMonth() + " " + getString(R.string.sidebar_day_of_month) + " " + global.getMonthName(date.getMonthOfYear()) + " " + date.getYear();
						holder.publishedAt.setText(dateString);
					}
					// Picasso shows the grey colour while loading and if loading fails.
					Picasso.with(context).load(array.get(position).imageUrl).placeholder(R.color.grey_no_image).error(R.color.grey_no_image).into(holder.image);
					holder.title.setText(array.get(position).title);
					// Links in the brief are tagged first so they render as HTML.
					String textWithLinks = StringUtils.addTagToTextLinks(array.get(position).brief);
					holder.text.setText(Html.fromHtml(textWithLinks));

					// The circle resource is set again for every row before its drawable is tinted
					// with the publication's colour string through Color.parseColor.
					holder.circle.setImageResource(R.drawable.circle_faculty1);
					GradientDrawable bgShape = (GradientDrawable)holder.circle.getDrawable();
					bgShape.setColor(Color.parseColor(array.get(position).color));

					item = convertView;
				}
				return item;
			}
		};
		return view;
	}

	/**
	 * Caches the subviews of a row so recycled rows skip findViewById.
	 */
	private class Holder {
		ImageView circle, image;
		TextView title, text, publishedAt;
	}
	/**
	 * True when the holder is missing or any of its views is null, which makes getView inflate a
	 * new row.
	 */
	private boolean viewHolderContainsNullViews(Holder holder) {
		return holder == null || holder.circle == null || holder.image == null || holder.publishedAt == null || holder.text == null || holder.title == null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is wired here because it needs the view built in onCreateView.
		assignLayouts();
	}

	/**
	 * Decodes the bounds first, then samples by outWidth / screenWidth: a 2160 px wide file on a
	 * 1080 px screen decodes at half size, and a narrower file gives 0, which BitmapFactory treats
	 * as 1. The result is scaled to the screen width, with a height of 2/5 of that width (1080 →
	 * 432). An OutOfMemoryError leaves the current banner in place.
	 */
	private void setBannerFromFile(){
		File bannerImageFile = new File(Global.BANNER_PATH);
		if (bannerImageFile.exists()){
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						bmOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(Global.BANNER_PATH, bmOptions);
						bmOptions.inJustDecodeBounds = false;
						bmOptions.inSampleSize = bmOptions.outWidth / global.screenWidth;
						Bitmap image = BitmapFactory.decodeFile(Global.BANNER_PATH, bmOptions);
						if (image != null) {
							image = Bitmap.createScaledBitmap(image, global.screenWidth, global.screenWidth * 2 / 5, true);
							banner.setImageBitmap(image);
						}
					} catch (OutOfMemoryError error) {
						error.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView, so it refreshes the banner only once context,
		// banner and global exist.
		if(isVisibleToUser && context != null && banner != null && global != null)
			setBannerFromFile();
	}

	private void assignLayouts() {
		setBannerFromFile();
		list = (PullToRefreshListView) view.findViewById(R.id.ptr_home_list);
		list.setShowIndicator(false);
		// Pulling to refresh reloads page 1 with a reset and fetches the banner again.
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getLatestPublications(PUBLICATIONS_PER_TIME, 1, true);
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

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The counters change only when the first visible index changes, not on every
				// scroll event.
				lastFirstVisibleItem = HomePublications.this.firstVisibleItem;
				HomePublications.this.firstVisibleItem = firstVisibleItem;
				if (lastFirstVisibleItem < HomePublications.this.firstVisibleItem) { downCount++; upCount = 0; }
				else if (lastFirstVisibleItem > HomePublications.this.firstVisibleItem) { upCount++; downCount = 0; }

				// Going 0→1→2 makes downCount 2, which hides the banner and ends any pending
				// refresh indicator. Two upward steps show it again, and reaching the top resets
				// both counters.
				if (downCount > 1) {
					list.onRefreshComplete();
					banner.setVisibility(View.GONE);
				}

				if (upCount > 1) { banner.setVisibility(View.VISIBLE); }

				if (firstVisibleItem == 0) { upCount = 0; downCount = 0; banner.setVisibility(View.VISIBLE); }
			}
		});
		list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Requests the next page and re-adds the spinner row so it appears at the end
				// while the page loads.
				getLatestPublications(PUBLICATIONS_PER_TIME, lastPage + 1, false);
				showLoadingSpinner = true;
				adapter.notifyDataSetChanged();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				if(array.size() > 0 && position > 0 && position - 1 < array.size()) {
					// The list's click position runs one ahead of array, so array index 0 is
					// position 1; the header and the loading row at the end have no publication.
					final Publication p = array.get(position - 1);
					if (p.type.equals(PUBLICATION_TYPE_NEWS)) {
						if (p.publishedAt != null) { context.navigateToNews(p, global.getDateFormated(p.publishedAt)); }
						else { context.navigateToNews(p, ""); }
					} else {
						if (p.publishedAt != null) { context.navigateToActivity(p, global.getDateFormated(p.publishedAt)); }
						else { context.navigateToActivity(p, ""); }
					}
				}
			}
		});
		list.setAdapter(adapter);

		// Calling run() executes this on the current thread, so stored publications are in `array`
		// before the page-1 request below is sent.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(array.isEmpty()) { array = Publication.getAll();	}
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).run();

		// The first request does not reset the store, so stored publications stay listed until the
		// response replaces `array`.
		getLatestPublications(PUBLICATIONS_PER_TIME, 1, false);
	}

	/**
	 * Requests page `page` with `itemsNum` items through the REST client. Success stores the page
	 * and reloads the list; failure only clears the indicators. With `resetDB` set, the store is
	 * cleared before saving.
	 */
	private void getLatestPublications(int itemsNum, final int page, boolean resetDB) {
		global.client.getPublications(global.getToken(), page, itemsNum, new Callback<Publications>() {
			@Override
			public void success(Publications publications, Response response) {
				Log.d("HomePublications", "success");

				// Any successful response removes the loading row, even when it is empty.
				showLoadingSpinner = false;
				final List<News> newArrayNews = new ArrayList<>();
				final List<Activity> newArrayActivities = new ArrayList<>();
				// Each entry becomes a News or an Activity by type. Picasso fetch prefetches its
				// image into the cache so rows can show it quickly.
				for (int i = 0; i < publications.publications.size(); i++) {
					com.zentaza.uc.RestApi.GETS.Publication current = publications.publications.get(i);

					if(current.type.equals(PUBLICATION_TYPE_NEWS)) {
						News news = new News(current.id, current.type, current.color, current.title,
								current.publishedAt, current.content, current.brief, current.likes,
								current.comments, current.fbShares, current.liked, current.image, current.shares);
						newArrayNews.add(news);
						Picasso.with(context).load(news.imageUrl).fetch();
					}
					else {
						Activity activity = new Activity(current.id, current.type, current.color,
								current.date, current.title, current.publishedAt, current.content,
								current.brief, current.likes, current.comments, current.fbShares,
								current.address, current.liked, current.image, current.attendants, current.shares);
						newArrayActivities.add(activity);
						Picasso.with(context).load(activity.imageUrl).fetch();
					}
				}

				// A reset clears every stored publication before this page is saved, so only page 1
				// is held afterwards; otherwise the counter stays at the furthest page held.
				if (resetDB) { Publication.deleteAll(global); lastPage = 1; } else lastPage = Math.max(lastPage, page);

				for(int j = 0; j < newArrayNews.size(); j++) { newArrayNews.get(j).saveNews(); }
				for(int j = 0; j < newArrayActivities.size(); j++) { newArrayActivities.get(j).saveActivity(); }


				// Reloading from the store makes `array` hold every stored publication, not only
				// this page.
				array = Publication.getAll();

				loadingTop.setVisibility(View.GONE);
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() { list.onRefreshComplete(); adapter.notifyDataSetChanged(); }
				});

				// Global is told to refresh the home news. After a recent login Main is asked once
				// to refresh, and the flag is cleared so it does not happen again.
				global.refreshHomeNews();
				if(global.isRecentlyLogged) { context.refreshHomePublications(); global.isRecentlyLogged = false; }
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// On failure `array` is left unchanged, so stored publications stay listed while
				// the spinner row and refresh indicator are cleared.
				retrofitError.printStackTrace();

				loadingTop.setVisibility(View.GONE);
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() { showLoadingSpinner = false;list.onRefreshComplete(); adapter.notifyDataSetChanged(); }
				});
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();

		// When the list comes back empty, it is refilled from the store on resume and the adapter
		// is notified.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(array.isEmpty()) { array = Publication.getAll();	}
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
