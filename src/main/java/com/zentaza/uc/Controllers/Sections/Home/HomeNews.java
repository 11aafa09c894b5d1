/*
 * Shows a paged news feed with a top banner inside the Main activity's tab screen. Each page comes
 * from global.client's getNews call. Every entry is saved through News.saveNews, and the list is
 * then reloaded from News.getAll, so the adapter shows the stored set rather than the raw
 * response. Pull-to-refresh asks for page 1 and the banner again, reaching the last item asks for
 * lastPage + 1, and a loading row is appended while showLoadingSpinner is true. onCreateView must
 * run before onActivityCreated, because assignLayouts uses the view and adapter built there.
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
import com.zentaza.uc.Model.News;
import com.zentaza.uc.Model.Publication;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.StringUtils;
import com.zentaza.uc.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.functions.Action1;

public class HomeNews extends Fragment {

	private View view;
	Main context;
	private Global global;
	List<News> array;
	HashMap<String, Bitmap> imagesHash;
	BaseAdapter adapter;
	PullToRefreshListView list;
	/**
	 * Highest page received so far, 0 before any success; the bottom-of-list handler requests
	 * lastPage + 1.
	 */
	private int lastPage = 0;
	/**
	 * Starts true, so the first render, before any page arrives, ends with a loading row; both
	 * getNews callbacks clear it and onLastItemVisible sets it again.
	 */
	private boolean showLoadingSpinner = true;
	/**
	 * Scroll state shared with the onScroll handler: the previous and current first visible
	 * positions, plus runs of consecutive downward or upward moves, each reset when the other
	 * direction is seen.
	 */
	public int lastFirstVisibleItem = 0;
	public int firstVisibleItem = 0;
	public int downCount = 0;
	public int upCount = 0;
	private ImageView banner;
	private ProgressBar loadingTop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The cast requires the host activity to be Main; tab, banner and navigation calls all go
		// through this reference.
		context = (Main) getActivity();
		context.showTabs(true);

		// Global is created on demand, then setHomeNews hands this fragment to the shared
		// instance.
		if (Global.getInstance() == null)
			Global.createInstance(getActivity());
		global = Global.getInstance();
		global.setHomeNews(this);

		view = LayoutInflater.from(context).inflate(R.layout.home, null);
		
		banner = (ImageView) view.findViewById(R.id.iv_home_banner);
		loadingTop = (ProgressBar) view.findViewById(R.id.pb_home_top);
		// Sizes the banner to full screen width while keeping the placeholder drawable's aspect
		// ratio: a 1080x432 drawable on a 720 px screen gives a height of 432 * 720 / 1080 = 288.
		banner.setLayoutParams(new LinearLayout.LayoutParams(global.screenWidth, banner.getDrawable()
				.getIntrinsicHeight() * global.screenWidth / banner.getDrawable().getIntrinsicWidth()));
		banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// Shows any banner already saved on disk at once, then again after Main finishes fetching
		// one; the Boolean result is ignored.
		setBannerFromFile();
		((Main)getActivity()).fetchAndSetMainBanner(new Action1<Boolean>() {
			
			@Override
			public void call(Boolean aBoolean) {
				setBannerFromFile();
			}
		});

		array = new ArrayList<News>();
		imagesHash = new HashMap<String, Bitmap>();

		// Built here but attached to the list only in assignLayouts, which runs from
		// onActivityCreated.
		adapter = new BaseAdapter() {

			private static final int TYPE_ITEM = 0;
			private static final int TYPE_LOADING = 1;

			@Override
			public int getCount() {
				// One extra row for the spinner: 15 news items with the spinner on give 16 rows,
				// with the spinner at position 15.
				return (showLoadingSpinner) ? array.size() + 1 : array.size();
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
				return (showLoadingSpinner) ? 2 : 1;
			}

			@Override
			public int getItemViewType(int position) {
				// Only the position just past the last item is a loading row, and only while the
				// spinner flag is on.
				return (position == array.size() && showLoadingSpinner) ? TYPE_LOADING : TYPE_ITEM;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View row;
				Holder holder;

				int type = getItemViewType(position);
				switch (type) {
				case TYPE_LOADING:
					// Loading rows are inflated fresh each time and never take the recycled view.
					row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.loading_item, null);
					break;
				default:

					if (convertView != null && !viewHolderContainsNullViews((Holder) convertView.getTag())) {
						row = convertView;
						holder = (Holder) row.getTag();
					} else {

						// A new row looks up its child views once and keeps them in a Holder tag;
						// fonts from Global are set here rather than on every bind.
						row = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
								R.layout.home_item, null);
						holder = new Holder();
						holder.circle = (ImageView) row.findViewById(R.id.iv_home_item_circle);
						holder.publishedAt = (TextView) row.findViewById(R.id.tv_home_item_date);
						holder.image = (ImageView) row.findViewById(R.id.iv_home_item_image);
						holder.title = (TextView) row.findViewById(R.id.tv_home_item_title);
						holder.text = (TextView) row.findViewById(R.id.tv_home_item_text);
						row.setTag(holder);

						holder.publishedAt.setTypeface(global.roboto_light);
						holder.title.setTypeface(global.roboto_regular);
						holder.text.setTypeface(global.roboto_light);
					}

					// Items with no publish date get an empty string, so a reused row does not
					// keep the previous item's date.
					if (array.get(position).publishedAt != null)
						holder.publishedAt.setText(global.getDateFormated(array.get(position).publishedAt));
					else
						holder.publishedAt.setText("");
					holder.title.setText(array.get(position).title);
					
					// The brief goes through StringUtils.addTagToTextLinks and is then parsed as
					// HTML before display.
					final String textWithLinks = StringUtils.addTagToTextLinks(array.get(position).brief);
					holder.text.setText(Html.fromHtml(textWithLinks));

					// Picasso loads the image asynchronously into the row, showing the grey colour
					// while loading and on error.
					Picasso.with(context).load(array.get(position).imageUrl).placeholder(R.color.grey_no_image)
							.error(R.color.grey_no_image).into(holder.image);

					// The circle resource is set again before recolouring; the cast needs that
					// drawable to be a GradientDrawable, and the item's color must be a string
					// Color.parseColor accepts.
					holder.circle.setImageResource(R.drawable.circle_faculty1);
					GradientDrawable bgShape = (GradientDrawable) holder.circle.getDrawable();
					bgShape.setColor(Color.parseColor(array.get(position).color));

					break;
				}

				return row;
			}
		};

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		assignLayouts();
	}

	/**
	 * Returns true only when a holder exists and all five of its views are set.
	 */
	private boolean viewHolderContainsNullViews(Holder holder) {
		return holder != null && holder.circle != null && holder.image != null && holder.publishedAt != null && holder.text != null
				&& holder.title != null;
	}
	
	/**
	 * Decodes the saved banner on the UI thread, and does nothing if the file is absent.
	 */
	private void setBannerFromFile() {
		File bannerImageFile = new File(Global.BANNER_PATH);
		
		if (bannerImageFile.exists()) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						// A first pass reads only the bounds, and the width then sets the sample
						// size. For example, a 2160 px file on a 720 px screen gives 3, which the
						// decoder rounds down to 2, and the result is scaled to 720 by 720 * 2/5 =
						// 288.
						bmOptions.inJustDecodeBounds = true;

						BitmapFactory.decodeFile(Global.BANNER_PATH, bmOptions);
						bmOptions.inJustDecodeBounds = false;
						bmOptions.inSampleSize = bmOptions.outWidth / global.screenWidth;
						Bitmap image = BitmapFactory.decodeFile(Global.BANNER_PATH,
								bmOptions);
						if (image != null) {
							image = Bitmap.createScaledBitmap(image, global.screenWidth, global.screenWidth * 2/5, true);
							banner.setImageBitmap(image);
						}
					} catch (OutOfMemoryError err) {
						err.printStackTrace();
					}					
				}
			});
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The visibility hint can arrive before onCreateView has set these fields, hence the null
		// checks.
		if (isVisibleToUser && context != null && banner != null && global != null)
			setBannerFromFile();
	}

	/**
	 * Wires the list's listeners and adapter, then requests the first page of 15.
	 */
	private void assignLayouts() {
		setBannerFromFile();

		list = (PullToRefreshListView) view.findViewById(R.id.ptr_home_list);
		list.setShowIndicator(false);
		
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads page 1 and fetches the banner again; the banner callback posts to
				// the UI thread before touching the view.
				getNews(15, 1);
				((Main) getActivity()).fetchAndSetMainBanner(new Action1<Boolean>() {
					
					@Override
					public void call(Boolean aBoolean) {
						context.runOnUiThread(new Runnable() {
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
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItemParam, int visibleItemCount, int totalItemCount) {
				// Example: the first visible row moving from 3 to 4 to 5 makes downCount 2, which
				// hides the banner. Two upward steps bring it back, and reaching position 0 shows
				// it and clears both counters.
				lastFirstVisibleItem = firstVisibleItem;
				firstVisibleItem = firstVisibleItemParam;

				if (lastFirstVisibleItem < firstVisibleItem) {
					downCount++;
					upCount = 0;
				} else if (lastFirstVisibleItem > firstVisibleItem) {
					upCount++;
					downCount = 0;
				}

				if (downCount > 1) {
					// Hiding the banner after two downward steps also ends any pull-refresh
					// animation still running.
					list.onRefreshComplete();
					banner.setVisibility(View.GONE);
				}

				if (upCount > 1)
					banner.setVisibility(View.VISIBLE);

				if (firstVisibleItemParam == 0) {
					upCount = 0;
					downCount = 0;
					banner.setVisibility(View.VISIBLE);
				}
			}
		});

		list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Requests the page after the highest one loaded and shows the spinner row until a
				// callback clears it.
				getNews(15, lastPage + 1);
				showLoadingSpinner = true;
				adapter.notifyDataSetChanged();
			}

		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are shifted by one for the pull-to-refresh header; the loading row has no item
				if (array.size() > 0 && position > 0 && position - 1 < array.size()) {
					News n = array.get(position - 1);
					// Copies the News into a Publication with empty strings in two fields; the
					// date is formatted only when one exists.
					Publication p = new Publication(n.id, n.type, n.color, "", n.title, n.publishedAt, n.text, n.brief, n.likes,
							n.comments, n.fbShares, "", n.getIlike(), n.imageUrl, n.shares);

					if (p.publishedAt != null)
						context.navigateToNews(p, global.getDateFormated(p.publishedAt));
					else
						context.navigateToNews(p, "");
				}

			}
		});

		list.setAdapter(adapter);

		getNews(15, 1);
	}
	
	/**
	 * Requests one page. On success each entry is saved and its image prefetched into Picasso's
	 * cache, then the whole list is reloaded from storage, so entries saved earlier appear
	 * alongside the new ones.
	 */
	private void getNews(int limit, final int page) {
		global.client.getNews(global.getToken(), page, limit, "news", new Callback<com.zentaza.uc.RestApi.GETS.News>() {

			@Override
			public void success(com.zentaza.uc.RestApi.GETS.News publications, Response response) {
				showLoadingSpinner = false;
				// A pull asks for page 1 again, so the counter stays at the furthest page held.
				lastPage = Math.max(lastPage, page);
				for (int i = 0; i < publications.publications.size(); i++) {
					com.zentaza.uc.RestApi.GETS.Publication current = publications.publications.get(i);
					News publication = new News(current.id, "News", current.color,
							current.title, current.publishedAt, current.content, current.brief,
							current.likes, current.comments, current.fbShares, current.liked, current.image,
							current.shares);
					publication.saveNews();
					Picasso.with(context).load(current.image).fetch();
				}
				// Replacing array with News.getAll() after the saves is what makes the new page
				// visible, since the adapter reads this field on every call.
				array = News.getAll();
				context.runOnUiThread(new Runnable() {
					public void run() {
						// Hides the top progress bar, ends the pull animation and redraws, so the
						// spinner row disappears.
						loadingTop.setVisibility(View.GONE);
						list.onRefreshComplete();
						adapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				// On failure nothing is loaded and lastPage is unchanged, so the next bottom
				// scroll asks for the same page again.
				retrofitError.printStackTrace();
				showLoadingSpinner = false;
				context.runOnUiThread(new Runnable() {
					public void run() {
						loadingTop.setVisibility(View.GONE);
						list.onRefreshComplete();
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * Cached child views of one news row, stored as the row's tag.
	 */
	private class Holder {
		ImageView circle;
		ImageView image;
		TextView publishedAt;
		TextView text;
		TextView title;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume redraws the list, loading from storage first if the list is still empty.
		onRefreshList();
	}

	public void onRefreshList() {
		new Thread(new Runnable() {
			public void run() {
				// Fills array from storage only when it is empty, so items already shown are kept.
				if (array.isEmpty())
					array = News.getAll();
				context.runOnUiThread(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}

		}).run();
	}

}
