/*
 * Shows a fixed list of five app sections with previous and next buttons. The list rows come from
 * an anonymous adapter that reuses row views and fills each of the five positions from a switch.
 * Previous acts like the back key. Next opens Main, asks Global to close the login activities and
 * then finishes this screen.
 */
package com.zentaza.uc.Controllers.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaza.uc.Controllers.Main.Main;
import com.zentaza.uc.Others.Global;
import com.zentaza.uc.R;

public class Sections extends Activity {
    Global global;

    private String rut;
    private String firstName;
    private String lastName;
    private String email;
    private String passwordDigest;
    private String imageUrl;
    private String deviceId;
    private boolean notificSound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.sections);

        // Recreates the Global singleton when it is missing, so the fonts and loginCloseActivities
        // are available below.
        if (Global.getInstance() == null)
            Global.createInstance(this);

        this.global = Global.getInstance();

        assignLayouts();
    }

    private void assignLayouts() {
        TextView tv_title = (TextView) findViewById(R.id.tv_sections_title);
        TextView tv_subtitle = (TextView) findViewById(R.id.tv_sections_subtitle);

        Button b_previous = (Button) findViewById(R.id.b_sections_previous);
        Button b_next = (Button) findViewById(R.id.b_sections_next);

        ListView lv_list = (ListView) findViewById(R.id.lv_sections_list);

        //Asignar fuentes a los text views
        tv_title.setTypeface(global.roboto_regular);
        tv_subtitle.setTypeface(global.roboto_light);
        b_next.setTypeface(global.roboto_regular);
        b_previous.setTypeface(global.roboto_regular);

        // The adapter carries no data: getItem returns null and getItemId returns 0, and every
        // row's content is chosen from its position alone.
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // Must match the switch cases below, which cover positions 0 through 4; a larger
                // count would give rows with no text set, or a recycled row's old content.
                return 5;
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
                Holder holder = null;

                // A row view is inflated and a Holder built only when no recycled view is offered;
                // otherwise the Holder is read back from the view's tag.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.sections_item, null);

                    holder = new Holder();

                    holder.text = (TextView) convertView.findViewById(R.id.tv_sections_item_text);
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_sections_item_image);
                    holder.square = (RelativeLayout) convertView.findViewById(R.id.rl_sections_item_square);

                    // The font is set only once per inflated view, since recycled rows keep it.
                    holder.text.setTypeface(global.roboto_light);

                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                // Each case sets all three of text, icon and background, so a recycled row never
                // shows another position's values. Positions 0 to 2 use the red square and 3 to 4
                // the white one.
                switch (position) {
                    case 0:
                        holder.text.setText(R.string.sections_section1);
                        holder.icon.setImageResource(R.drawable.home_blanco);
                        holder.square.setBackgroundResource(R.drawable.square_sections_red);
                        break;
                    case 1:
                        holder.text.setText(R.string.sections_section2);
                        holder.icon.setImageResource(R.drawable.calendar_blanco);
                        holder.square.setBackgroundResource(R.drawable.square_sections_red);
                        break;
                    case 2:
                        holder.text.setText(R.string.sections_section3);
                        holder.icon.setImageResource(R.drawable.notifications_blanco);
                        holder.square.setBackgroundResource(R.drawable.square_sections_red);
                        break;
                    case 3:
                        holder.text.setText(R.string.sections_section4);
                        holder.icon.setImageResource(R.drawable.ic_settings);
                        holder.square.setBackgroundResource(R.drawable.square_sections_white);
                        break;
                    case 4:
                        holder.text.setText(R.string.sections_section5);
                        holder.icon.setImageResource(R.drawable.sidebar);
                        holder.square.setBackgroundResource(R.drawable.square_sections_white);
                        break;
                    default:
                        break;
                }

                return convertView;
            }
        };

        lv_list.setAdapter(adapter);

        //Listeners de los botones anterior y siguiente
        b_previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as pressing the back key, which returns to the previous screen.
                onBackPressed();
            }
        });

        b_next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Main is started before the login activities are closed and this screen finishes,
                // so there is always a screen showing.
                Intent intent = new Intent(Sections.this, Main.class);
                startActivity(intent);
                global.loginCloseActivities();
                finish();
            }
        });
    }

    /**
     * Caches the three row views, so getView doesn't call findViewById again on recycled rows.
     */
    private class Holder {
        TextView text;
        ImageView icon;
        RelativeLayout square;
    }
}
