/*
 * A screen that lets the user pick faculties as publication sources, then continues to Sections.
 * It fetches the list with the stored token and sorts it, moving the institutional faculty to the
 * end. It shows the list with one check flag per row. Flags in itemsSelected line up by index with
 * array, and both are replaced only when a load succeeds. Next sends the ids of the checked
 * faculties through putSources before moving on. A failed load or a failed send still leads to
 * Sections once the user closes the error message.
 */
package com.zentaza.uc.Controllers.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.Controllers.Dialog.LoadingDialog;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.Faculty;
import com.zentaza.uc.RestApi.POSTS.PublicationSourcesList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Faculties extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.faculties);

		// Instancia Global
		if (Global.getInstance() == null)
			Global.createInstance(this);

		global = Global.getInstance();
		global.storeFacultiesActivity(this);

		global.setSidebar();

		loading = new LoadingDialog(this);
		array = new ArrayList<Faculty>();

		assignLayouts();
	}

	private void assignLayouts() {
		TextView tv_title = (TextView) findViewById(R.id.tv_faculties_title);
		TextView tv_subtitle = (TextView) findViewById(R.id.tv_faculties_subtitle);
		TextView tv_subtitle2 = (TextView) findViewById(R.id.tv_faculties_subtitle2);
		ListView lv_list = (ListView) findViewById(R.id.lv_faculties_list);

		Button b_previous = (Button) findViewById(R.id.b_faculties_previous);
		Button b_next = (Button) findViewById(R.id.b_faculties_next);

		tv_title.setTypeface(global.roboto_regular);

		tv_subtitle.setTypeface(global.roboto_light);

		tv_subtitle2.setTypeface(global.roboto_light);

		b_next.setTypeface(global.roboto_regular);

		b_previous.setTypeface(global.roboto_regular);

		// The list is requested only while array is empty. After a good load, later runs from
		// onResume keep the data and the checks and only rebuild the adapter and listeners. After
		// a failure array stays empty, so the list is asked for again next time.
		if (array.isEmpty()) {
			loading.show();
			// success reads the adapter field, which is assigned further down in this method after
			// the request has been started.
			global.client.getFaculties(global.getToken(), new Callback<com.zentaza.uc.RestApi.GETS.Faculties>() {

				@Override
				public void success(com.zentaza.uc.RestApi.GETS.Faculties faculties, Response response) {
					Collections.sort(faculties.sources);
					// Every faculty starts out checked. Because all flags are equal, moving the
					// institutional entry below cannot misalign a flag with its row.
					itemsSelected = new Boolean[faculties.sources.size()];
					
					for (int i = 0, i_max = faculties.sources.size(); i < i_max; i++)
						itemsSelected[i] = true;
					
					int institutionalFacultyIndex = INSTITUTIONAL_NOT_PRESENT;
					
					// The name must match the string resource exactly. The first match wins, and
					// if nothing matches the index keeps the sentinel -1.
					for (int i = 0, i_max = faculties.sources.size(); i < i_max; i++) {
						if (faculties.sources.get(i).name.equals(getString(R.string.institutional_faculty_name))) {
							institutionalFacultyIndex = i;
							break;
						}
					}
					
					// La facultad institucional se muestra al final de la lista.
					if (institutionalFacultyIndex != INSTITUTIONAL_NOT_PRESENT) {
						// Example: sorted [A, Inst, Z] gives index 1, and after the removal and
						// append the list is [A, Z, Inst].
						Faculty auxInst = faculties.sources.get(institutionalFacultyIndex);
						faculties.sources.remove(institutionalFacultyIndex);
						
						faculties.sources.add(auxInst);
					}
					
					array = (ArrayList<Faculty>) faculties.sources;
					adapter.notifyDataSetChanged();
					loading.hide();
				}

				@Override
				public void failure(RetrofitError retrofitError) {
					retrofitError.printStackTrace();
					loading.hide();
					// Even when loading fails, pressing OK goes to Sections without sending any
					// selection.
					global.showMessage(Faculties.this, R.string.faculties_error_loading, new MessageCallback() {

						@Override
						public void ok() {
							goNext();
						}
					});
				}
			});
		}

		// getItem and getItemId return placeholders. Rows read array directly by position.
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return array.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int pos, View v, ViewGroup parent) {

				Holder holder;

				// Recycled rows reuse the views cached in their Holder tag instead of inflating
				// and looking them up again.
				if (v == null) {

					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = li.inflate(R.layout.faculties_item, null);

					holder = new Holder();
					holder.text = (TextView) v.findViewById(R.id.tv_faculties_item_text);
					holder.circle = v.findViewById(R.id.iv_faculties_item_circle);
					holder.check = (ImageView) v.findViewById(R.id.iv_faculties_item_check);

					holder.text.setTypeface(global.roboto_light);

					v.setTag(holder);

				} else {
					holder = (Holder) v.getTag();
				}

				holder.text.setText(array.get(pos).name);
				// INVISIBLE keeps the check mark's space, so the row layout does not shift when it
				// is toggled.
				if (itemsSelected[pos])
					holder.check.setVisibility(View.VISIBLE);
				else
					holder.check.setVisibility(View.INVISIBLE);

				// The circle shape is set as the background first, because the GradientDrawable
				// cast below relies on it. Color.parseColor throws on a color string it cannot
				// read.
				holder.circle.setBackgroundResource(R.drawable.circle_faculty1);

				GradientDrawable bgShape = (GradientDrawable) holder.circle.getBackground();
				bgShape.setColor(Color.parseColor(array.get(pos).color));

				return v;
			}
		};

		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Tapping a row flips its flag and redraws the list so the check mark follows.
				itemsSelected[pos] = !itemsSelected[pos];
				adapter.notifyDataSetChanged();
			}
		});

		b_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean selectedSome = false;

				// selectedSome takes each flag in turn and stops at the first true one. With
				// [false, true, false] it stops at index 1 as true. An empty list or all-false
				// flags leave it false.
				for (int i = 0, i_max = array.size(); i < i_max; i++) {
					selectedSome = itemsSelected[i];
					if (selectedSome)
						break;
				}

				if (!selectedSome) {
					// This constructor gives a plain message that closes on OK or on a touch
					// outside it.
					MessageDialog dialog = new MessageDialog(Faculties.this, "Debes seleccionar al menos una fuente");
					dialog.show();
				} else {
					goNextWithSend();
				}

			}
		});

		b_previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Behaves like the system back key, which also clears the session in
				// onBackPressed.
				onBackPressed();
			}
		});

	}

	/**
	 * Collects the _id of each checked faculty in list order. For example, flags [true, false,
	 * true] over [A, B, C] send [A._id, C._id].
	 */
	private void goNextWithSend() {
		LinkedList<String> selectedIds = new LinkedList<String>();

		for (int i = 0, i_max = array.size(); i < i_max; i++) {

			if (itemsSelected[i]) {
				selectedIds.add(array.get(i)._id);
			}
		}

		loading.show();

		String[] selectedIdArray = new String[selectedIds.size()];

		for (int i = 0; i < selectedIdArray.length; i++) {
			selectedIdArray[i] = selectedIds.get(i);
		}

		global.client.putSources(global.getToken(), new PublicationSourcesList(selectedIdArray), new ResponseCallback() {

			@Override
			public void success(Response response) {
				loading.hide();
				goNext();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				retrofitError.printStackTrace();
				loading.hide();
				// A failed send still continues to Sections after OK. The selection is simply not
				// stored.
				global.showMessage(Faculties.this, R.string.faculties_error_loading, new MessageCallback() {

					@Override
					public void ok() {
						goNext();
					}
				});
			}
		});
	}

	/**
	 * Starts Sections without finishing this screen, so back returns here.
	 */
	private void goNext() {
		Intent intent = new Intent(Faculties.this, Sections.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Leaving this screen clears the stored token to an empty string and turns guest mode off.
		super.onBackPressed();

		global.setToken("");
		Global.isGuest = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including right after onCreate. See the note on the array check
		// inside.
		assignLayouts();
	}

	/**
	 * Closes the loading dialog before finishing so it is not left open on a finished activity.
	 */
	public void finishFaculties() {
		loading.dismiss();
		finish();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.nil, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home item acts as back.
			case android.R.id.home:
				onBackPressed();
				return super.onOptionsItemSelected(item);
	
			default:
				return super.onOptionsItemSelected(item);
		}
	
	}

	/**
	 * Caches one row's views in its tag so recycled rows skip findViewById.
	 */
	private class Holder {
		TextView text;
		View circle;
		ImageView check;
	}

	Global global;
	private LoadingDialog loading;
	private ArrayList<Faculty> array;
	private BaseAdapter adapter;

	private String email, firstName, lastName, rut, imageUrl, deviceId;
	private boolean notificSound;
	/**
	 * Stays null until the first successful load. After that it is index-aligned with array.
	 */
	Boolean[] itemsSelected;
	
	/**
	 * Sentinel meaning that no faculty matched the institutional name.
	 */
	private final int INSTITUTIONAL_NOT_PRESENT = -1;
}
