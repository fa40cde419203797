/*
 * Acts as the launch screen: it shows a loading picture, fetches the server's last-update
 * timestamp and then moves on on a timer. After 2 seconds it compares a stored guide version with
 * current_ver. On a mismatch it shows a four-page guide pager 1 second later; otherwise it calls
 * enter() 1 second later. enter() starts MainActivity with whatever timestamp the network callback
 * has written by then, and finishes this screen. All timed steps run on mHandler, which onDestroy
 * clears. onResume and onPause report page start and end to two analytics agents.
 */
package com.bravenix.otzhe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravenix.applib.http.ParameterGet;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.http.WebUtil;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.applib.utils.PackageUtils;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.GalleryAdapter;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.stats.Event;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Compared with the stored guide version, so changing this value makes the guide show again
     * once on the next launch.
     */
    public static String current_ver = "1.0";

    private ViewPager stepView;
    private ViewGroup stepViewGroup;
    /**
     * One indicator dot per guide page, replaced by initGalleryPoints and read by the page-change
     * listener.
     */
    private ArrayList<ImageView> groupViews = new ArrayList<ImageView>();

    /**
     * Stays 0 unless the update_info reply carrying the key arrives and parses before enter()
     * runs.
     */
    private long lastupdate_timestamp = 0;
    /**
     * Every delayed step is posted here so onDestroy can cancel all of them with one call.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.openActivityDurationTrack(false);
        ServerConfigPrefrence.getInstance(this);
        setContentView(R.layout.splash_activity);

        View v1 = findViewById(R.id.layout1);
        View v2 = findViewById(R.id.layout2);

        // layout1 holds the splash picture; layout2 holds the guide pager and stays invisible
        // until the guide is shown.
        v1.setVisibility(View.VISIBLE);
        v2.setVisibility(View.INVISIBLE);

        get_update_info();
        init_picture();
    }

    public void enter() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.putExtra("lastupdate_timestamp", lastupdate_timestamp);

        startActivity(intent);
        // Finishing here means Back from MainActivity does not return to the splash screen.
        SplashActivity.this.finish();
    }

    private void get_update_info() {
        ParameterGet pget = new ParameterGet(ServerConfigPrefrence.getInstance(this), this, "/update_info", new JSONObject(), new ParameterGet.Result() {

            @Override
            public void result(Map<String, String> r) {
                if (r.containsKey("last_update_timestamp")) {
                    try {
                        // Parsed as a double and then truncated, so "1.5E9" becomes 1500000000 and
                        // "123.9" becomes 123. If parsing fails, the previous value (0 at first)
                        // is kept.
                        lastupdate_timestamp = (long)Double.parseDouble(r.get("last_update_timestamp"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void fault(int code) {
                OtzLog.e("error",String.valueOf(code));
            }

            @Override
            public void result(JSONObject r) {

            }
        }, false);

        pget.get();
    }

    private void init_picture(){
        final ImageView img = (ImageView) findViewById(R.id.imageView1);
        final View v1 = findViewById(R.id.layout1);
        final View v2 = findViewById(R.id.layout2);
        img.setScaleType(ImageView.ScaleType.FIT_XY);

        String channelId = PackageUtils.getChannelId(this.getApplicationContext());
        // The picture URL is the configured loading URL plus the channel id as a query parameter.
        String picUrl = ServerConfigPrefrence.getLoadingUrl() + "?channelId=" + channelId;

        // The bundled placeholder is set only on a cache miss. The download below runs either way,
        // with the current connectivity passed in.
        if (WebUtil.isPictureInCache(this.getApplicationContext(), picUrl, 0, 0) == false) {
            img.setImageResource(R.drawable.loading);
        }

        Util.downloadImgBackground(this.getApplicationContext(), img, picUrl, Utils.isConnect(this.getApplicationContext()));
        // Timeline: at 2 seconds the version is checked, and at 3 seconds either the guide appears
        // or MainActivity starts.
        mHandler.postDelayed(new Runnable(){

            @Override
            public void run() {
                String activity_ver = Util.getActivityVersion(SplashActivity.this.getApplicationContext());
                if (activity_ver == null || activity_ver.equals(current_ver) == false) {
                    // The version is stored before the guide is shown, so leaving partway through
                    // still counts as having seen it for this version.
                    Util.setActivityVersion(SplashActivity.this.getApplicationContext(), current_ver);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            initstepview();
                            v1.setVisibility(View.INVISIBLE);
                            v2.setVisibility(View.VISIBLE);
                        }
                    }, 1 * 1000);

                } else {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            enter();
                        }
                    }, 1 * 1000);
                }
            }
        }, 2 * 1000);
    }

    private void fontFlash(TextView txt, int animationId, Animation.AnimationListener listener) {
        txt.setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(txt.getContext(), animationId);
        txt.startAnimation(ani);
        ani.setAnimationListener(listener);
    }

    private void initstepview() {
        stepView = (ViewPager)findViewById(R.id.splash_ad);
        stepViewGroup = (ViewGroup)findViewById(R.id.splash_iv_image);

        // Each page has a remote image, a bundled drawable and force-refresh turned on; the items
        // differ only in index.
        final ArrayList<GalleryAdapter.Item> items = new ArrayList<GalleryAdapter.Item>();
        GalleryAdapter.Item item = new GalleryAdapter.Item();
        item.setUrl("http://images.example/guide/user_guide1.png");
        item.setTag(new JSONObject());
        item.setForceRefresh(true);
        item.setResourceId(R.drawable.user_guide1);
        items.add(item);

        item = new GalleryAdapter.Item();
        item.setUrl("http://images.example/guide/user_guide2.png");
        item.setTag(new JSONObject());
        item.setForceRefresh(true);
        item.setResourceId(R.drawable.user_guide2);
        items.add(item);

        item = new GalleryAdapter.Item();
        item.setUrl("http://images.example/guide/user_guide3.png");
        item.setTag(new JSONObject());
        item.setForceRefresh(true);
        item.setResourceId(R.drawable.user_guide3);
        items.add(item);

        item = new GalleryAdapter.Item();
        item.setUrl("http://images.example/guide/user_guide4.png");
        item.setTag(new JSONObject());
        item.setForceRefresh(true);
        item.setResourceId(R.drawable.user_guide4);
        items.add(item);

        GalleryAdapter galleryAdapter = new GalleryAdapter(this, items, new GalleryAdapter.ItemClick(){

            @Override
            public void click(View v) {
                // Taps move on only from the last page; with 4 items that is index 3. Taps on
                // earlier pages do nothing.
                if (stepView.getCurrentItem() == items.size() - 1) {
                    SplashActivity.this.enter();
                }
            }});
        stepView.setAdapter(galleryAdapter);
        // One dot per item, so the dot list and pages share indices.
        initGalleryPoints(stepViewGroup, items.size());

        stepView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The selected position gets the focused dot and every other dot is reset to
                // unfocused.
                groupViews.get(position).setBackgroundResource(R.drawable.page_indicator_focused);
                for ( int i = 0; i < groupViews.size(); i++) {
                    if (position != i) {
                        groupViews.get(i).setBackgroundResource(R.drawable.page_indicator_unfocused);
                    }
                }
            }

        });

    }

    private void initGalleryPoints(ViewGroup vgroup, int size) {
        // The list is replaced and the container emptied, so calling this again does not pile up
        // dots.
        groupViews = new ArrayList<ImageView>();
        vgroup.removeAllViews();
        for (int ii = 0; ii < size; ii++) {
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each dot gets the same left margin as spacing. Dot 0 starts focused because the
            // pager opens on page 0.
            margin.setMargins(getResources().getDimensionPixelSize(R.dimen.viewpage_indicator_interval), 0, 0, 0);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (ii== 0) {
                imageView.setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
            }

            vgroup.addView(imageView, margin);
            groupViews.add(imageView);
        }

    }

    @Override
    public void onDestroy() {
        // A null token removes every pending runnable, so a queued enter() cannot start
        // MainActivity after this activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The class name string serves as the page name for both agents. The in-app agent's call
        // sits in a try block, so its exception cannot interrupt onPause.
        MobclickAgent.onPageEnd( SplashActivity.class.toString() );
        MobclickAgent.onPause(this);
        try {
            AppClickAgent.getInstance(this.getApplicationContext(), ServerConfigPrefrence.getInstance(this.getApplicationContext())).onPageEnd( SplashActivity.class.toString() );
        } catch(Exception e) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart( SplashActivity.class.toString() );
        MobclickAgent.onResume(this);
        try {
            // The open event and the page start are in separate try blocks, so a failure in one
            // still lets the other run.
            AppClickAgent.getInstance(this.getApplicationContext(), ServerConfigPrefrence.getInstance(this.getApplicationContext())).onEvent( Event.EVENT_OPEN, SplashActivity.class.toString() );
        } catch(Exception e) {

        }

        try {
            AppClickAgent.getInstance(this.getApplicationContext(), ServerConfigPrefrence.getInstance(this.getApplicationContext())).onPageStart( SplashActivity.class.toString() );
        } catch(Exception e) {

        }
    }
}
