/*
 * Adapter that turns an array of SidebarDisplayContent entries into directory rows, each with an
 * optional image, name, address, phone, email and colored dot. Tapping an address, phone or email
 * first shows a MessageDialog. Its confirm callback dismisses the dialog and launches a map
 * search, the dialer or a mail chooser, while its cancel callback only dismisses it. When the
 * adapter is built with a non-null id, tapping a whole row opens DirectoryInside with that id and
 * the row's position. DirectoryInside then shows that entry's nested phoneContent through this
 * same class, with a null id.
 */
package com.zentaza.uc.Controllers.Sidebar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaza.uc.Callbacks.MessageCallback;
import com.zentaza.uc.Controllers.Dialog.MessageDialog;
import com.zentaza.uc.R;
import com.zentaza.uc.RestApi.GETS.SidebarWrapper.SidebarDisplayContent;
import com.squareup.picasso.Picasso;

public class DirectoryList extends ArrayAdapter<SidebarDisplayContent> {

    /**
     * The hosting activity supplies the layout inflater, the owner of each dialog, and
     * startActivity for every intent launched from a row.
     */
    Activity context;
    SidebarDisplayContent contents[];
    /**
     * Sidebar section id; it decides whether whole rows are clickable, and it is null for the
     * nested lists built by DirectoryInside.
     */
    String id;
    /**
     * Each dialog field is reassigned on every tap, so the dismiss calls in the callbacks reach
     * the dialog most recently created for that action.
     */
    MessageDialog openMapDialog;
    MessageDialog openPhoneDialog;
    MessageDialog openEmailDialog;

    public DirectoryList(Activity context, SidebarDisplayContent contents[], String id) {
        super(context, R.layout.sb_directory_item, contents);
        this.contents = contents;
        this.id = id;
        this.context = context;

    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        // Position indexes the same array passed to the superclass, so it stays within 0 to length
        // minus 1.
        final SidebarDisplayContent c = contents[position];


        View rowView = inflater.inflate(R.layout.sb_directory_item, null, true);

        final ImageView dot = (ImageView) rowView.findViewById(R.id.sb_directory_color_dot);
        TextView email = (TextView) rowView.findViewById(R.id.sb_directory_item_email);
        TextView name = (TextView) rowView.findViewById(R.id.sb_directory_item_name);
        TextView phone = (TextView) rowView.findViewById(R.id.sb_directory_item_phone);
        final TextView address = (TextView) rowView.findViewById(R.id.sb_directory_item_address);
        final ImageView image = (ImageView) rowView.findViewById(R.id.sb_directory_item_image);
        final ImageView phoneImage = (ImageView) rowView.findViewById(R.id.sb_directory_phone_image);

        // A null image hides the ImageView; otherwise Picasso loads the picture asynchronously
        // into it.
        if(c.image != null){
            Picasso.with(getContext())
                    .load(c.image)
                    .into(image);
        }else{
            image.setVisibility(View.GONE);
        }

        email.setText(c.email);

        if(c.name != null){
            name.setText(c.name);
        }else{
            name.setVisibility(View.GONE);
        }

        if(c.address != null){
            address.setText(c.address);
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMapDialog = new MessageDialog(context, context.getString(R.string.popup_map_text), new MessageCallback() {
                        @Override
                        public void ok() {
                            // Perform action on click
                            openMapDialog.dismiss();
                            // Uri.encode escapes the address for the query, so "1 Main St" becomes
                            // "1%20Main%20St". The geo:0,0 prefix with q asks the map app to
                            // search for the text rather than show a fixed point.
                            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(c.address));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Setting the package means only the named maps app can receive this
                            // intent.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            context.startActivity(mapIntent);
                        }
                    }, new MessageCallback() {
                        @Override
                        public void ok() {
                            // Perform action on click
                            openMapDialog.dismiss();
                        }
                    });
                    openMapDialog.show();

                }
            });
        }else{
            address.setVisibility(View.GONE);
        }
        if(c.phone != null){
            phone.setText(c.phone);
            phoneImage.setVisibility(View.VISIBLE);
            // When a phone number is present, the phone icon takes the place of the entry's image,
            // even if an image was loaded above.
            image.setVisibility(View.GONE);

            // The number text and the phone icon share one listener, so both open the same call
            // confirmation.
            View.OnClickListener phoneListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhoneDialog = new MessageDialog(context, context.getString(R.string.popup_call_text), new MessageCallback() {
                        @Override
                        public void ok() {
                            // Perform action on click
                            openPhoneDialog.dismiss();
                            // ACTION_DIAL only fills the number into the dialer; the user still
                            // has to place the call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:"+c.phone));
                            context.startActivity(callIntent);
                        }
                    }, new MessageCallback() {
                        @Override
                        public void ok() {
                            // Perform action on click
                            openPhoneDialog.dismiss();
                        }
                    });
                    openPhoneDialog.show();

                }
            };
            phone.setOnClickListener(phoneListener);
            phoneImage.setOnClickListener(phoneListener);

        }else{
            phone.setVisibility(View.GONE);
        }
        // When email is null, the text set above is empty and the view gets no click listener.
        if(c.email != null){
            email.setText(c.email);
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEmailDialog = new MessageDialog(context, context.getString(R.string.popup_mail_text), new MessageCallback() {
                        @Override
                        public void ok() {
                            // Perform action on click
                            openEmailDialog.dismiss();
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);

                            // ACTION_SEND of type text/plain carries the address as a one-element
                            // EXTRA_EMAIL array. Wrapping it in a chooser with no title lets the
                            // user pick any app that accepts it.
                            emailIntent.setType("text/plain");

                            // Add the recipients
                            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                    new String[] { c.email });


                            // Create intent to show chooser
                            Intent chooser = Intent.createChooser(emailIntent, null);

                            // Send the email
                            context.startActivity(chooser);
                        }
                    }, new MessageCallback() {
                        @Override
                        public void ok() {
                            // Perform action on click
                            openEmailDialog.dismiss();
                        }
                    });
                    openEmailDialog.show();


                }

            });
        }

        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // for unknown formats. When both color and tagColor are set, tagColor is applied last and
        // wins.
        if (c.color != null){
            dot.setImageResource(R.drawable.circle_faculty1);
            // The cast requires circle_faculty1 to resolve to a shape (GradientDrawable).
            GradientDrawable bgShape = (GradientDrawable) dot.getDrawable();
            bgShape.setColor(Color.parseColor(c.color));
        }
        if (c.tagColor != null){
            dot.setImageResource(R.drawable.circle_faculty1);
            GradientDrawable bgShape = (GradientDrawable) dot.getDrawable();
            bgShape.setColor(Color.parseColor(c.tagColor));
        }

        // DirectoryInside reads these two extras to find entry position inside section id.
        if(id != null){
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent inside = new Intent(getContext(),DirectoryInside.class);
                    inside.putExtra("position", position);
                    inside.putExtra("id",id);
                    context.startActivity(inside);
                }
            });
        }

        return rowView;
    }

}
