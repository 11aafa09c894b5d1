/*
 * Shows the comments of one publication, lets a signed-in user post new comments and delete their
 * own, and keeps a local copy and the publication's comment count in step with the server.
 * onCreate reads the publication id, type and starting count from the launching intent and builds
 * the list adapter over the shared array. assignLayouts then wires the input bar and calls
 * getComments to fill the list. Post and delete each call the server first, and only on success
 * change the array, the stored Comment records and the count before refreshing the adapter. Guests
 * see the list but have the comment bar hidden and posting refused.
 */
package com.zentaza.uc.Controllers.Sections.Home;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.AcceptCallback;
import com.zentaza.uc.Controllers.Dialog.AcceptDialog;
import com.zentaza.uc.Controllers.Dialog.LoadingDialog;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.Model.Comment;
import com.zentaza.uc.Model.Message;
import com.zentaza.uc.Model.User;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.IdResponse;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Comments extends android.app.Activity {
  /**
   * Keys for the intent extras read in onCreate; the launcher must supply the id, the type string
   * and the current comment count under these names.
   */
  public static String PUBLICATION_ID = "publication_id";
  public static String PUBLICATION_TYPE = "publication_type";
  public static String COMMENTS_NUMBER = "comments_number";

  ListView list;
  /**
   * Backing list for the adapter, shared by getView, delete, the post callback and getComments;
   * fetched comments are appended, new posts are inserted at index 0.
   */
  List<Comment> array;
  BaseAdapter adapter;
  ActionBar bar;
  ProgressBar loading;
  User myUser;
  Bitmap profilePic = null;
  /**
   * Starts from the count passed in the intent and moves by one on each successful post or delete,
   * then is written back to the News or Activity model; e.g. a count of 4 becomes 3 after one
   * delete.
   */
  int commentsNumber;
  TextView noComments;
  String publicationId;
  /**
   * Only the exact value "News" routes count updates to News; any other value goes to Activity.
   */
  String publicationType;
  ImageView profile;
  private Global global;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.comments);
    // The shared Global is created from this activity only if none exists yet, so the fonts,
    // client and token used below are available.
    if(Global.getInstance()==null) Global.createInstance(this);
    this.global = Global.getInstance();

    Bundle extras = getIntent().getExtras();
    publicationId = extras.getString(PUBLICATION_ID);
    commentsNumber = extras.getInt(COMMENTS_NUMBER);
    publicationType = extras.getString(PUBLICATION_TYPE);

    myUser = User.getMyUser();

    profile = (ImageView) findViewById(R.id.iv_comments_comment_bar_image);
    loading = (ProgressBar) findViewById(R.id.pb_comments_loading);
    noComments = (TextView) findViewById(R.id.tv_comments_no_comments);
    if (Global.isGuest)
      noComments.setText(getString(R.string.comments_comment_text_no_comments_guest));

    // The comment bar avatar falls back to the user_avatar drawable while loading or on a failed
    // load; with no stored user the view keeps its layout image.
    if (User.getMyUser()!=null) {
      Picasso
          .with(getApplicationContext())
          .load(User.getMyUser().imageUrl)
          .placeholder(R.drawable.user_avatar)
          .error(R.drawable.user_avatar)
          .into(profile);
    }

    bar = getActionBar();
    bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
    // The navigate_left icon together with setHomeButtonEnabled makes the icon act as the home
    // item handled in onOptionsItemSelected.
    bar.setIcon(R.drawable.navigate_left);
    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    bar.setTitle(getString(R.string.action_bar_comments));
    bar.setHomeButtonEnabled(true);
    bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
    list = (ListView) findViewById(R.id.lv_comments_list);
    array = new ArrayList<Comment>();
    // Rows are read straight from array by position and getCount is the only source of size, so
    // every change to array must be followed by notifyDataSetChanged on the UI thread.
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
      public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is inflated and its child views looked up once; the Holder is kept as the view's
        // tag so recycled rows skip findViewById. Typefaces are set only at inflation because they
        // do not vary per comment.
        if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          convertView = inflater.inflate(R.layout.comments_item, null);
          holder = new Holder();

          holder.circle = (ImageView) convertView.findViewById(R.id.iv_comments_item_circle);
          holder.publishedAt = (TextView) convertView.findViewById(R.id.tv_comments_item_date);
          holder.image = (ImageView) convertView.findViewById(R.id.iv_comments_item_image);
          holder.name = (TextView) convertView.findViewById(R.id.tv_comments_item_name);
          holder.comment = (TextView) convertView.findViewById(R.id.tv_comments_item_text);
          holder.delete = (TextView) convertView.findViewById(R.id.tv_comments_item_delete);
          convertView.setTag(holder);

          holder.publishedAt.setTypeface(global.roboto_light);
          holder.name.setTypeface(global.roboto_regular);
          holder.comment.setTypeface(global.roboto_light);
        } else {
          holder = (Holder) convertView.getTag();
        }
        holder.publishedAt.setText(global.getDateFormated(array.get(position).publishedAt));
        holder.name.setText(array.get(position).ownerName);
        holder.comment.setText(array.get(position).message);
        holder.circle.setImageResource(R.drawable.circle_faculty1);

        // The owner check compares ownerId with the user's email; with no stored user (a guest)
        // no comment is one's own. Visibility is set in both branches because a recycled row
        // keeps the state of its last comment.
        if (myUser != null && array.get(position).ownerId.equals(myUser.email)) {
          holder.delete.setVisibility(View.VISIBLE);
        } else {
          holder.delete.setVisibility(View.GONE);
        }

        // Guests get no avatar load at all. For other users, their own comments use the image URL
        // of the stored user rather than the one saved with the comment; everyone else's use the
        // comment's imageUrl.
        if (!Global.isGuest) {
          if (array.get(position).ownerId.equals(myUser.email) && User.getMyUser()!=null) {
            Picasso
                .with(getApplicationContext())
                .load(User.getMyUser().imageUrl)
                .placeholder(R.drawable.user_avatar)
                .error(R.drawable.user_avatar)
                .into(holder.image);
          }else if (!array.get(position).ownerId.equals(myUser.email)){
            Picasso
                .with(getApplicationContext())
                .load(array.get(position).imageUrl)
                .placeholder(R.drawable.user_avatar)
                .error(R.drawable.user_avatar)
                .into(holder.image);
          }
        }

        // The listener captures this row's position at bind time, and a fresh listener is set on
        // every bind so a recycled row acts on the comment it now shows.
        holder.delete.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AcceptDialog deletePost = new AcceptDialog(Comments.this,getString(R.string.popup_delete_comment_text),getString(R.string.popup_delete_comment_button_ok),new AcceptCallback() {
              @Override
              public void ok() {
                // The comment is looked up by index when the user confirms, so it is whatever sits
                // at that position at confirm time.
                delete(array.get(position));
              }
              @Override
              public void cancel() {

              }
            });
            deletePost.show();
          }
        });

        return convertView;
      }

    };

    assignLayouts();
  }

  // Elimina un comentario, recibe avisos del server, y los pasa al usuario
  private void delete(final Comment comment) {
    // The local LoadingDialog shadows the loading ProgressBar field, so the dismiss calls below
    // act on this dialog. Local state changes only after the server confirms the delete.
    Log.wtf("Comments", "Delete");
    final LoadingDialog loading = new LoadingDialog(this);
    loading.show();
    global.client.deleteComment(global.getToken(), publicationId, comment.id, new ResponseCallback() {
      @Override
      public void success(Response response) {
        Log.wtf("Comments", "El commentario fue eliminado satisfactoriamente");
        // The stored record is removed by id and the same object is removed from array, so list
        // and storage stay in step; the count then drops by one and is saved to the matching
        // publication model.
        Comment.delete(comment.id);
        array.remove(comment);
        commentsNumber--;

        if (publicationType.equals("News")) {
          com.zentaza.uc.Model.News.updateCommentsNumber(commentsNumber, publicationId);
        } else {
          com.zentaza.uc.Model.Activity.updateCommentsNumber(commentsNumber, publicationId);
        }
        // The adapter refresh and dialog dismissal are posted through runOnUiThread so they run on
        // the main thread whatever thread runs the callback.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adapter.notifyDataSetChanged();
            loading.dismiss();
          }
        });
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        retrofitError.printStackTrace();
        // On failure nothing local changes: the comment stays listed and the count is unchanged.
        loading.dismiss();
        MessageDialog con = new MessageDialog(Comments.this, getString(R.string.comments_comment_text_conection_error));
        con.show();
      }
    });
  }

  private void assignLayouts() {
    final EditText commentText = (EditText) findViewById(R.id.et_comments_comment_text);
    TextView send = (TextView) findViewById(R.id.tv_comments_comment_button);
    final LinearLayout commentsBar = (LinearLayout) findViewById(R.id.ll_comments_coment_bar);

    // The keyboard starts hidden when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    list.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        //Esconde el teclado si se toca la lista.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
        // Returning false leaves the touch unconsumed, so the list still scrolls and handles
        // clicks after the keyboard is hidden.
        return false;
      }
    });

    // Guests lose the input bar and are told comments are unavailable; the send handler still
    // checks isGuest on its own.
    if (Global.isGuest) {
      commentsBar.setVisibility(View.GONE);
      global.showMessage(this, R.string.popup_comments_unavailable);
    }

    send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Se verique si la cuenta es de guest
        if (Global.isGuest) {
          MessageDialog accessForbidden = new MessageDialog(Comments.this,getString(R.string.popup_forbidden_access));
          accessForbidden.show();
        } else {
          String publishedString = commentText.getText().toString();
          hideKeyboard(v);
          // The field is cleared before the empty check, so empty input is cleared too, and a
          // failed post puts the text back. Text of only spaces is not empty and gets posted.
          commentText.setText("");

          if (publishedString.isEmpty()){
            MessageDialog empty = new MessageDialog(Comments.this,getString(R.string.comments_comment_text_empty_error));
            empty.show();
          } else {
            // The comment is built locally with first and last name joined by one space, the
            // current UTC date, the user's email as owner id (the value getView compares for the
            // delete button) and a fixed color; it is not listed or saved until the server
            // answers.
            final Comment comment = new Comment(
                myUser.uid,
                publishedString,
                myUser.firstName + " " + myUser.lastName,
                myUser.imageUrl,
                global.getDateOnUTC(),
                myUser.email,
                "#eb5e4b");
            global.client.postComment(global.getToken(), new Message(publishedString), publicationId, new Callback<IdResponse.Id>() {
              @Override
              public void success(IdResponse.Id id, Response response) {
                Log.wtf("Comments","Comment publicado");
                noComments.setVisibility(View.GONE);
                // The id returned by the server is assigned before save, so a later delete sends
                // the server's id.
                comment.id = id.get_id();
                comment.save();
                // New comments go to index 0 and the list scrolls to the top to show them.
                array.add(0, comment);
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    adapter.notifyDataSetChanged();
                    list.setSelection(0);
                  }
                });
                commentsNumber++;

                if (publicationType.equals("News")) {
                  com.zentaza.uc.Model.News.updateCommentsNumber(commentsNumber, publicationId);
                } else {
                  com.zentaza.uc.Model.Activity.updateCommentsNumber(commentsNumber, publicationId);
                }
              }
              @Override
              public void failure(RetrofitError retrofitError) {
                retrofitError.printStackTrace();
                // On failure the typed text is put back into the field that was cleared before
                // posting.
                loading.setVisibility(View.GONE);
                ((EditText) findViewById(R.id.et_comments_comment_text)).setText(publishedString);
                global.showMessage(Comments.this, R.string.comments_comment_text_conection_error);
              }
            });
          }
        }
      }
    });

    // The adapter is attached before the fetch starts, so the list shows empty until getComments
    // refreshes it.
    list.setAdapter(adapter);
    getComments();
  }

  private void getComments() {

    global.client.getComments(global.getToken(), publicationId, new Callback<com.zentaza.uc.RestApi.GETS.Comments>() {
      @Override
      public void success(
          com.zentaza.uc.RestApi.GETS.Comments comments,
          Response response) {
        // Each server comment is copied field by field into a model Comment, appended in the order
        // received and saved.
        for (int i = 0; i < comments.comments.size(); i++) {
          com.zentaza.uc.RestApi.GETS.Comment received = comments.comments.get(i);
          Comment comment = new Comment(received.id, received.message, received.ownerName, received.ownerProfileImage, received.publishedAt, received.ownerId, received.color);
          array.add(comment);
          comment.save();
        }

        // The empty notice shows only when array is still empty after the fetch.
        if (array.size() == 0) {
          noComments.setVisibility(View.VISIBLE);
        } else {
          noComments.setVisibility(View.GONE);
        }

        Comment.deleteAllFromPublication(publicationId);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adapter.notifyDataSetChanged();
            loading.setVisibility(View.GONE);
            // After a fetch the list is positioned on the last row; e.g. with 5 comments the
            // selection is index 4.
            list.setSelection(adapter.getCount() - 1);
          }
        });

      }

      @Override
      public void failure(RetrofitError retrofitError) {
        retrofitError.printStackTrace();
        loading.setVisibility(View.GONE);
        // Any exception thrown while showing the error message is printed instead of propagated.
        try {
          global.showMessage(Comments.this, R.string.comments_comment_text_conection_error);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true makes the inflated nil menu show in the action bar.
    getMenuInflater().inflate(R.menu.nil, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch(item.getItemId()){
    // The home icon acts like the back button and closes this screen.
    case android.R.id.home:
      onBackPressed();
      return super.onOptionsItemSelected(item);
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  private void hideKeyboard(View view) {
    // Hides the soft keyboard for the window the given view belongs to; the send handler passes
    // its own button.
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Caches one row's child views so getView can rebind a recycled row without looking them up
   * again.
   */
  private class Holder {
    ImageView circle;
    ImageView image;
    TextView publishedAt;
    TextView name;
    TextView comment;
    TextView delete;
  }
}
