/*
 * Shows one sidebar section, found in Global.sidebar by the "content_id" argument. The section's
 * type chooses the layout and the method that fills it: HTML text under a banner, a picture in a
 * TouchImageView, or a directory list built with DirectoryList. The HTML and picture views start
 * at item 0 and offer an OptionsDialog of item labels. Choosing a label reloads the banner or
 * picture and the text for that index. The host activity must be Main, and its tabs are hidden on
 * attach.
 */
package com.zentaza.uc.Controllers.Sidebar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.OptionsCallback;
import com.zentaza.uc.Controllers.Dialog.OptionsDialog;
import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.Others.TouchImageView;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.SidebarWrapper.SidebarContent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class SidebarFragment extends Fragment {

    private Main context;
    private View view;
    private int itemNumber;
    Global global;

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the fragment is hosted by an activity that is not a Main.
        context = (Main) activity;
        // Disable tabs if they are present
        context.showTabs(false);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Global is created here if needed because the banner transformation reads
        // global.screenWidth.
        if (Global.getInstance() == null)
            Global.createInstance(context);
        global = Global.getInstance();

        // The arguments must hold "content_id", and the lookup must find a section, or c.type
        // below fails.
        String contentId = getArguments().getString("content_id");
        SidebarContent c = Global.sidebar.getById(contentId);

        // A null type throws NullPointerException in a string switch. An unlisted type matches no
        // case, and the method returns whatever the view field holds, which is null on first
        // creation.
        switch(c.type){
            case "content":
                view = inflater.inflate(R.layout.sb_content_html, container, false);
                setHtmlContent(c, view);
                break;
            case "pictures":
                view = inflater.inflate(R.layout.sb_images, container, false);
                setImageContent(c, view);
                break;
            case "directory":
                view = inflater.inflate(R.layout.sb_directory, container, false);
                setDirectoryContent(c, view);
                break;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setHtmlContent(final SidebarContent c, View view){

        final ImageView banner = (ImageView)view.findViewById(R.id.sb_content_html_banner);
        final TextView htmlContent = (TextView)view.findViewById(R.id.sb_content_html_text);
        final TextView title = (TextView)view.findViewById(R.id.sb_content_html_title);
        final View navigation = (View)view.findViewById(R.id.sb_content_html_navigation);

        // Item 0 is shown first, so infoContent must have at least one element.
        htmlContent.setText(Html.fromHtml(c.infoContent[0].text));
        title.setText(c.infoContent[0].label);

        // options[i] holds the label of infoContent[i], so the index chosen in the dialog maps
        // straight back to the same item.
        final String[] options = new String[c.infoContent.length];

        // resize image
        Transformation transformation = new Transformation() {

            @Override public Bitmap transform(Bitmap source) {
                // Scales to the screen width and keeps the aspect ratio. An 800x400 source with
                // screenWidth 1080 gives a ratio of 0.5 and a 1080x540 result.
                int targetWidth = global.screenWidth;

                double aspectRatio = (double) source.getHeight() / source.getWidth();
                int targetHeight = (int) (targetWidth * aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                // Picasso expects the source to be recycled when a new bitmap is returned.
                // createScaledBitmap can return the source itself, which must not be recycled.
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            @Override public String key() {
                // Picasso uses this string as part of the cache key for images that pass through
                // this transformation.
                return "transformation" + " desiredWidth";
            }
        };

        Picasso.with(getContext())
            .load(c.infoContent[0].banner)
            .placeholder(R.drawable.placeholder_banner)
            .transform(transformation)
            .into(banner);

        for(int i=0; i<options.length; i++){
            options[i] = c.infoContent[i].label;
        }

        // The dialog is built once per view creation and reused for every tap on the navigation
        // view.
        final OptionsDialog dialog = new OptionsDialog(context, new OptionsCallback() {
            @Override
            public void select(final int selection) {
                // Uses the same placeholder and width transformation as the initial banner, so a
                // chosen item looks like the first one.
                Picasso.with(getContext())
                        .load(c.infoContent[selection].banner)
                        .placeholder(R.drawable.placeholder_banner)
                        .transform(transformation)
                        .into(banner);
                htmlContent.setText(Html.fromHtml(c.infoContent[selection].text));
                title.setText(c.infoContent[selection].label);
            }
        }, options);

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

    }

    private void setImageContent(final SidebarContent c, View view){
        final TextView title = (TextView)view.findViewById(R.id.sb_images_title);
        View navigation = (View) view.findViewById(R.id.sb_images_navigation);
        final TouchImageView image = (TouchImageView)view.findViewById(R.id.sb_images_image);

        // pictureContent must also have at least one element, since item 0 is shown first.
        title.setText(c.pictureContent[0].label);

        final String[] options = new String[c.pictureContent.length];

        // The picture is loaded without the width transformation used for HTML banners.
        Picasso.with(getContext())
                .load(c.pictureContent[0].image)
                .placeholder(R.drawable.placeholder_banner)
                .into(image);

        for(int i=0; i<options.length; i++){
            options[i] = c.pictureContent[i].label;
        }

        final OptionsDialog dialog = new OptionsDialog(context, new OptionsCallback() {
            @Override
            public void select(int selection) {
                Picasso.with(getContext())
                        .load(c.pictureContent[selection].image)
                        .placeholder(R.drawable.placeholder_banner)
                        .into(image);
                title.setText(c.pictureContent[selection].label);
            }
        }, options);

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

    }

    private void setDirectoryContent(final SidebarContent c, View view){
        ListView list = (ListView)view.findViewById(R.id.sb_directory_list);
        // Passing the section's _id makes each row open DirectoryInside for its position.
        DirectoryList adapter = new DirectoryList(getActivity(), c.directoryContent, c._id);
        list.setAdapter(adapter);
    }

}
