/*
 * Lets the user choose which faculties (publication sources) they follow. Layout setup fetches the
 * full faculty list, sorts it and moves the faculty whose name matches the institutional name to
 * the end. It then fetches the user's own faculties and marks the matching rows as selected. The
 * shared array list and the parallel itemsSelected flags feed the list adapter: a tap toggles a
 * flag, and the next button sends the ids of the selected rows with putSources and closes the
 * activity on success. Any load failure shows an error dialog whose OK closes the activity.
 */
package com.zentaza.uc.Controllers.Sections.Settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
	
	// Atributo necessario para identificar el origen de las entradas al Log
	private String TAG = "Change Faculties";
	/**
	 * Sentinel for the index search below; list positions start at 0, so -1 can never be a real
	 * match.
	 */
	private final int INSTITUTIONAL_NOT_PRESENT = -1;
	private ArrayList<Faculty> array;
	private BaseAdapter adapter;
	/**
	 * Parallel to array: itemsSelected[i] says whether the faculty at position i is checked, so
	 * both must be resized together whenever array is replaced.
	 */
	Boolean [] itemsSelected;
	ActionBar bar;
	Global global;
	/**
	 * Same object as this, kept so the anonymous callbacks can check whether the activity is
	 * finishing before they show a dialog.
	 */
	Faculties context;
	private LoadingDialog loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		this.context = this;

		setContentView(R.layout.faculties);
		
		bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		bar.setIcon(R.drawable.navigate_left);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setTitle(getString(R.string.action_bar_change_faculties));        
		bar.setHomeButtonEnabled(true); 
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		
		// Creates the shared singleton on first use, since the typefaces, REST client and token
		// used below all come from it.
		if(Global.getInstance() == null)
			Global.createInstance(this);
		this.global = Global.getInstance();
		this.loading = new LoadingDialog(this);
		array = new ArrayList<Faculty>();
		// Also runs from onResume, which Android calls right after onCreate, so the faculties are
		// requested each time the screen becomes visible.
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
		
		tv_title.setText(getString(R.string.faculties_change_title));
		tv_subtitle.setText(getString(R.string.faculties_change_subtitle));
		tv_subtitle2.setText(getString(R.string.faculties_change_subtitle2));
		
		// Selection flags are indexed by list position and start as all selected, one per faculty.
		itemsSelected = new Boolean[array.size()];
		
		for(int i = 0; i< array.size();i++)
			itemsSelected[i] = true;
		
		b_previous.setVisibility(View.GONE);
		b_next.setText(R.string.faculties_next_from_settings);
		
		// While array is still empty the full list is fetched first; once it is filled, for
		// example on a later onResume, only the user's selection is reloaded.
		if(array.isEmpty()){
			loading.show();
			global.client.getFaculties(global.getToken(), new Callback<com.zentaza.uc.RestApi.GETS.Faculties>() {
				@Override
				public void success(com.zentaza.uc.RestApi.GETS.Faculties faculties, Response response) {
					
					// Uses Faculty's natural ordering; a linear search then moves the first
					// faculty named like the institutional one to the end, e.g. sorted [A, Inst,
					// C] becomes [A, C, Inst].
					Collections.sort(faculties.sources);
					// Verificacion para poner al Faculty Institucional al final
					int institutionalFacultyIndex = INSTITUTIONAL_NOT_PRESENT;
					
					for (int i = 0; i < faculties.sources.size(); i++) {
						if(faculties.sources.get(i).name.equals(getString(R.string.institutional_faculty_name))) {
							institutionalFacultyIndex = i;
							break;
						}
					}
					
					if(institutionalFacultyIndex != INSTITUTIONAL_NOT_PRESENT) {
						Faculty auxInst = faculties.sources.get(institutionalFacultyIndex);
						faculties.sources.remove(institutionalFacultyIndex);
						faculties.sources.add(auxInst);
					}
					// End verificacion para poner al Faculty Institucional al final
					
					array = (ArrayList<Faculty>) faculties.sources;					
					// The flags are resized to the new list length before getSelectedFaculties
					// fills them; the loading dialog opened above stays up until that second
					// request finishes.
					itemsSelected = new Boolean[array.size()];
					getSelectedFaculties();
				}
				@Override
				public void failure(RetrofitError retrofitError) {
					retrofitError.printStackTrace();
					
					loading.hide();

					final MessageDialog dialog = new MessageDialog(Faculties.this,getString(R.string.comments_comment_text_conection_error),
							new MessageCallback() {
						
						@Override
						public void ok() {
							finish();
						}
					});
					
					// The dialog is shown only while the activity is still alive, since its window
					// may already be gone.
					if( !context.isFinishing() ) {
						dialog.show();
					}
				}
			});
		}else getSelectedFaculties();

		// The adapter reads array and itemsSelected directly, so after either one changes,
		// notifyDataSetChanged must be called to redraw the rows.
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
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View v = convertView;
				Holder holder;
				// Rows are recycled: a new row is inflated only when convertView is null, and its
				// child views are cached in a Holder stored as its tag.
				if (v == null) {
					LayoutInflater inflater = 
							(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.faculties_item, null);
					holder = new Holder();
					holder.text = (TextView) v.findViewById(R.id.tv_faculties_item_text);
					holder.circle = v.findViewById(R.id.iv_faculties_item_circle);
					holder.check = (ImageView) v.findViewById(R.id.iv_faculties_item_check);
					holder.text.setTypeface(global.roboto_light);
					v.setTag(holder);
				}else
					holder = (Holder) v.getTag();

				holder.text.setText(array.get(position).name);
				if(itemsSelected[position])
					holder.check.setVisibility(View.VISIBLE);
				else
					holder.check.setVisibility(View.INVISIBLE);
				// The circle background is reset on every bind before it is tinted, and
				// Color.parseColor accepts forms such as #RRGGBB but throws on text it cannot
				// parse.
				holder.circle.setBackgroundResource(R.drawable.circle_faculty1);             
				GradientDrawable bgShape = (GradientDrawable)holder.circle.getBackground();
				bgShape.setColor(Color.parseColor(array.get(position).color));
				return v;
			}
		};
		
		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Toggles the tapped row's flag; the redraw shows or hides its check mark.
				itemsSelected[position] = !itemsSelected[position];
				adapter.notifyDataSetChanged();
			}
		});
		
		b_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loop keeps the current flag and stops at the first true one, so selectedSome
				// ends true only if some row is checked; with an empty list it stays false and the
				// warning dialog is shown.
				boolean selectedSome = false;
				
				for(int i = 0;i<array.size();i++){
					selectedSome = itemsSelected[i];
					if(selectedSome) break;
				}
				
				if(!selectedSome){
					MessageDialog dialog = new MessageDialog(Faculties.this,"Debes seleccionar al menos una fuente");
					dialog.show();
				}else
					sendFaculties();
			}
		});
	}
	
	/**
	 * Requests the user's current faculties and then the full list again, and sets
	 * itemsSelected[i] to true only where the faculty at position i has an _id found among the
	 * user's. The loading dialog is shown only if it is not already showing, so a call made while
	 * the first request's dialog is up does not open a second one.
	 */
	private void getSelectedFaculties() {
		
		if( !this.isFinishing() && this.loading != null && !this.loading.isShowing() && this.context != null) {
			this.loading.show();
		}
		
		global.client.getMyFaculties(global.getToken(), new Callback<com.zentaza.uc.RestApi.GETS.Faculties>(){

			@Override
			public void success(final com.zentaza.uc.RestApi.GETS.Faculties myFaculties, Response arg1) {
				
				global.client.getFaculties(global.getToken(), new Callback<com.zentaza.uc.RestApi.GETS.Faculties>() {
					@Override
					public void success(final com.zentaza.uc.RestApi.GETS.Faculties allFaculties, Response response) {
						
						// Every flag is cleared first, so rows missing from the user's list end up
						// unchecked.
						for(int i = 0;i<allFaculties.sources.size();i++)
							itemsSelected[i] = false;
						
						// Compares every row with every user faculty by _id; for ids [a, b, c] and
						// user faculties [c], the flags become [false, false, true].
						for(int i = 0;i<allFaculties.sources.size();i++)
							for(Faculty f: myFaculties.sources)
								if(array.get(i)._id.equals(f._id))
									itemsSelected[i] = true;
						
						// The redraw and the dismissal of the loading dialog touch views, so they
						// are posted to the UI thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
								loading.hide();
							}
						});
					}
					
					@Override
					public void failure(RetrofitError error) {
						
						loading.hide();
						MessageDialog dialog = new MessageDialog(Faculties.this,getString(R.string.comments_comment_text_conection_error),
								new MessageCallback() {
							
							@Override
							public void ok() {
								finish();
							}
						});			
						
						dialog.show();
					}
				});
			}
			
			@Override
			public void failure(RetrofitError retrofitError) {
				
				loading.hide();
				
				MessageDialog dialog = new MessageDialog(Faculties.this,getString(R.string.comments_comment_text_conection_error),
						new MessageCallback() {
					
					@Override
					public void ok() {
						finish();
					}
				});
				
				dialog.show();
			}
		});		
	}

	/**
	 * Collects the _id of each checked row in list order and puts them as the user's sources, e.g.
	 * flags [true, false, true] over ids [a, b, c] send [a, c].
	 */
	private void sendFaculties() {
		LinkedList<String> selectedIds = new LinkedList<String>();
		for(int i = 0; i < array.size(); i++) {
			if(itemsSelected[i]) {
				selectedIds.add(array.get(i)._id);
			}
		}
		
		loading.show();
		
		String [] selectedIdArray = new String[selectedIds.size()];
		for(int i = 0; i < selectedIdArray.length;i++)
			selectedIdArray[i] = selectedIds.get(i);
		
		global.client.putSources(global.getToken(), new PublicationSourcesList(selectedIdArray), new ResponseCallback() {
			@Override
			public void success(Response response) {
				
				// On success the dialog is dismissed and the activity closes, returning to the
				// previous screen.
				loading.hide();
				loading.dismiss();
				finish();
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				retrofitError.printStackTrace();
				
				loading.hide();
				// On failure the error message is shown through Global, and the activity closes
				// only after the user taps OK.
				global.showMessage(Faculties.this, R.string.error_403, new MessageCallback() {
					
					@Override
					public void ok() {
						loading.dismiss();
						finish();
					}
				});
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		assignLayouts();
		
	}
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	// HAcemos efectiva la preparacion de las opciones
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		getMenuInflater().inflate(R.menu.nil, menu);
		return true;
	}

	// Segun la opcion seleccionada en el ActionBar se hace alguna accion
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled;
		
		switch (item.getItemId()) {
		// The action bar home icon acts like the back key.
		case android.R.id.home:
			this.onBackPressed();
			handled = super.onOptionsItemSelected(item);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	/**
	 * Cached child views of one list row, stored as the row's tag by getView.
	 */
	private class Holder {
		TextView text;
		View circle;
		ImageView check;

	}
}
