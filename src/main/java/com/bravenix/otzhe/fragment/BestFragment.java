/*
 * Shows time-slot item lists for today or tomorrow as a strip of tabs over a ViewPager, one tab
 * per slot. onCreateView builds the adapter and listeners and requests "/ju_times". A successful
 * reply is split into today and tomorrow lists and today's is shown; a failure shows a retry view
 * that leads to onClick. updateContent rebuilds the tabs through init_tab and picks which tab
 * opens. The action bar's today/tomorrow switch calls updateContent again with the stored list.
 */
package com.bravenix.otzhe.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravenix.applib.http.ParameterGet;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.activity.MainActivity;
import com.bravenix.otzhe.adapter.BestItemsAdapter;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.listener.OnItemClick;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.utils.Item;
import com.bravenix.otzhe.utils.SingleItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BestFragment extends OtzheFragment implements View.OnClickListener{

    private ViewPager content;
    private TabHost tabhost;
    private BestItemsAdapter adapter;
    /**
     * Kept so that onClick can send the same request again on retry.
     */
    ParameterGet pget;
    private  View progressView;
    private View retryView;
    private View pView;
    private View contentView;
    private View nodataView;
    /**
     * Slot lists from the last successful reply, each entry holding a tab title at [0] and an hour
     * at [1]; null until a reply arrives.
     */
    private List<String[]> todayItems;
    private List<String[]> tomorrowItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public BestFragment() {
        super("BestFragment");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.best, null);
        tabhost=(TabHost)v.findViewById(R.id.best_tabhost);
        tabhost.setup();
        content=(ViewPager)v.findViewById(R.id.best_tabcontent);
        // If the view is created again, the previous adapter is cleaned before a new one replaces
        // it.
        if(adapter!=null){
            adapter.clean();
        }
        adapter=new BestItemsAdapter(mContext,null);
        adapter.setOnItemClick(new OnItemClick() {
            @Override
            public void onClick(View view, SingleItem item) {
                // Open the item once its online time is known and has passed; when it is -1 or
                // still ahead, use the reminder action instead.
                long time = Item.get_online_time(item);
                if (time != -1 && time < System.currentTimeMillis()) {
                    Item.click(mActivity, item, BestFragment.this);
                } else {
                    Item.remindClick(view, item);
                }
            }

            @Override
            public void onFav(SingleItem item) {

            }
        });
        content.setAdapter(adapter);
        content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping the pager selects the matching tab, whose change listener from init_tab
                // restyles and scrolls the strip.
                tabhost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        MainActivity mact = (MainActivity)mActivity;
        ActionBarController bar = mact.getOurActionBar();
        bar.setOnClickCheckListener(new ActionBarController.onClickCheckListener() {
            @Override
            public void onCheck(boolean isToday) {
                // Before the first reply both lists are null, so an empty list is shown, which
                // brings up the no-data view.
                List<String[]> items = isToday?todayItems:tomorrowItems;
                if(items==null){
                    items=new ArrayList<String[]>();
                }
                updateContent(items, isToday);
            }
        });
        progressView = v.findViewById(R.id.best_progress_icon);
        retryView = v.findViewById(R.id.best_load_failure);
        pView = v.findViewById(R.id.best_progress);
        contentView=v.findViewById(R.id.best_content);
        nodataView=v.findViewById(R.id.best_no_data);
        pget=new ParameterGet(ServerConfigPrefrence.getInstance(mContext),mContext,
                "/ju_times", new JSONObject(), new ParameterGet.Result() {
            @Override
            public void result(Map<String, String> r) {
                // Reset before parsing so that a reply missing "today" or "tomorrow" gives an
                // empty list rather than data from an earlier reply.
                todayItems = new ArrayList<>();
                tomorrowItems = new ArrayList<>();
                if(progressView.getVisibility() != View.GONE)
                    progressView.setVisibility(View.GONE);
                if(pView.getVisibility() != View.GONE)
                    pView.setVisibility(View.GONE);
                if(contentView.getVisibility() != View.VISIBLE)
                    contentView.setVisibility(View.VISIBLE);
                if(r.containsKey("today")){
                    todayItems=Util.getJuTimes(r.get("today"));
                }
                if(r.containsKey("tomorrow")){
                    tomorrowItems=Util.getJuTimes(r.get("tomorrow"));
                }
                updateContent(todayItems,true);
            }
            @Override
            public void result(JSONObject r) {
            }

            @Override
            public void fault(int code) {
                if(progressView.getVisibility() != View.GONE)
                    progressView.setVisibility(View.GONE);
                // The retry view appears only while no content has been shown yet; after that a
                // failed reload leaves the old content up. A click on the progress area then runs
                // onClick.
                if(retryView.getVisibility() != View.VISIBLE && contentView.getVisibility() != View.VISIBLE) {
                    retryView.setVisibility(View.VISIBLE);
                    pView.setOnClickListener(BestFragment.this);
                }
            }
        },false);
        pget.get();
        bar.setCheckTime(true);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the adapter's work while paused; onResume starts it again.
        adapter.stopAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.startAll();
        // Dismisses and clears any leftover mProgress, as onStart and onStop also do, so it does
        // not stay on screen when the fragment returns or stops.
        if(mProgress!=null){
            mProgress.dismiss();
            mProgress=null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mProgress!=null){
            mProgress.dismiss();
            mProgress=null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mProgress!=null){
            mProgress.dismiss();
            mProgress=null;
        }
    }

    private void updateContent(List<String[]> items,boolean isToday){

        adapter.setTags(items, isToday);
        int w=mContext.getResources().getDimensionPixelSize(R.dimen.best_tab_item_width);
        boolean default_initial;
        // Tabs exist only after the first call, so the nearest-slot choice below runs only then;
        // later calls, such as from the today/tomorrow switch, leave gototab at 0.
        if(tabhost.getTabWidget().getChildCount()==0){
            default_initial=true;
        }else{
            default_initial=false;
        }
        init_tab(items,w);
        long currentTime=System.currentTimeMillis();
        int gototab=0;
        // One day in ms is the starting value of both distances; inter is a slot's begin time
        // minus now. nearinterval turns negative once a started slot is found, and from then on
        // only a later-started slot replaces it; upcoming slots count only while none has started.
        // E.g. slots that began 3 h and 1 h ago plus one due in 1 h give -3 h, then -1 h, and the
        // upcoming one is skipped, so the 1 h-ago tab opens. If all lie ahead, the soonest opens.
        int nearinterval=86400000;
        int tmpinterval=86400000;
        for(int index=0;index<items.size();index++){
            View v=tabhost.getTabWidget().getChildAt(index);
            // Every visible tab gets the fixed width w, which the scroll offset and the gravity
            // check rely on.
            v.getLayoutParams().width=w;
            v.setBackgroundColor(getResources().getColor(R.color.white));
            TextView tv=(TextView)v.findViewById(R.id.tab_title);
            TextView tb=(TextView)v.findViewById(R.id.tab_bottom);
            if(default_initial){
                int hour=Integer.parseInt(items.get(index)[1]);
                long beginTime= Utils.gettimestamp(hour, true);
                int inter=(int)(beginTime-currentTime);
                if(inter<0){
                    if(nearinterval>0){
                        nearinterval=inter;
                        gototab=index;
                    }else if(inter>nearinterval){
                        nearinterval=inter;
                        gototab=index;
                    }
                }else{
                    if(inter<tmpinterval&&nearinterval>0){
                        tmpinterval=inter;
                        gototab=index;
                    }
                }
            }
            // Tab 0 starts styled as selected; the tab change listener restyles the strip when the
            // current tab changes.
            if(index==0){
                tv.setTextColor(getResources().getColor(R.color.best_tab_font_select_color));
                tb.setVisibility(View.VISIBLE);
            }else{
                tv.setTextColor(getResources().getColor(R.color.best_tab_font_unselect_color));
                tb.setVisibility(View.GONE);
            }
        }
        if(items.size()>0){
            if(contentView.getVisibility()!=View.VISIBLE) {
                contentView.setVisibility(View.VISIBLE);
            }
            if(nodataView.getVisibility()!=View.GONE){
                nodataView.setVisibility(View.GONE);
            }
            tabhost.setCurrentTab(gototab);
        }else{
            OtzLog.i("best","nodata");
            if(contentView.getVisibility()!=View.GONE) {
                contentView.setVisibility(View.GONE);
            }
            if(nodataView.getVisibility()!=View.VISIBLE){
                nodataView.setVisibility(View.VISIBLE);
            }
        }
        int screen_width=getResources().getDisplayMetrics().widthPixels;
        LinearLayout ll=(LinearLayout)tabhost.getTabWidget().getParent();
        FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)ll.getLayoutParams();
        // Left-align the strip when the tabs are wider than the screen so it scrolls from the
        // first tab; otherwise centre it. E.g. 8 tabs of 150 px need 1200 px, more than a 1080 px
        // screen, so LEFT.
        if(items.size()*w>screen_width){
            lp.gravity= Gravity.LEFT;
        }else{
            lp.gravity=Gravity.CENTER_HORIZONTAL;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    private View getTabItem(String title) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.best_tab_item_widget, null);
        TextView txttitle = (TextView) view.findViewById(R.id.tab_title);
        txttitle.setText(title);
        return view;

    }

    private void init_tab(List<String[]> items,final int w){
        // The tab widget's grandparent is the HorizontalScrollView holding the strip, used to
        // scroll the selected tab into view.
        final HorizontalScrollView hs=(HorizontalScrollView)tabhost.getTabWidget().getParent().getParent();
        for(int i=0;i<items.size();i++){
            String[] val=items.get(i);
            int child_count=tabhost.getTabWidget().getChildCount();
            // Existing tabs are reused and retitled. New tabs get their index as tag, which the
            // change listener parses back, and all share one placeholder content because the pages
            // live in the ViewPager.
            if(i<child_count){
                View v=tabhost.getTabWidget().getChildAt(i);
                if(v.getVisibility()!=View.VISIBLE){
                    v.setVisibility(View.VISIBLE);
                }
                TextView txttitle = (TextView) v.findViewById(R.id.tab_title);
                txttitle.setText(val[0]);
            }else{
                tabhost.addTab(tabhost.newTabSpec(String.valueOf(i))
                        .setIndicator(getTabItem(val[0]))
                        .setContent(R.id.best_text));
            }
        }
        // Tabs beyond the current list are hidden rather than removed, so a longer list later
        // reuses them.
        for(int i=items.size();i<tabhost.getTabWidget().getChildCount();i++){
            View v=tabhost.getTabWidget().getChildAt(i);
            v.setVisibility(View.GONE);
        }
        // The listener is replaced on each call and captures this list's size, so hidden extra
        // tabs are not restyled.
        final int item_size=items.size();
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                OtzLog.d("besttab",tabId);
                int ind=Integer.parseInt(tabId);
                int scroll=0;
                // Keeps one tab visible to the left of the selected one: tab 3 with w 150 scrolls
                // to 300 px, and tabs 0 and 1 scroll to 0.
                if(ind>1){
                    scroll=(ind-1)*w;
                }else{
                    scroll=0;
                }
                hs.scrollTo(scroll, 0);
                OtzLog.d("besttabccc",String.valueOf(content.getCurrentItem()));
                content.setCurrentItem(ind);
                View widgetView=tabhost.getTabWidget().getChildAt(ind);
                TextView tv=(TextView)widgetView.findViewById(R.id.tab_title);
                tv.setTextColor(getResources().getColor(R.color.best_tab_font_select_color));
                TextView tb=(TextView)widgetView.findViewById(R.id.tab_bottom);
                if(tb.getVisibility()!=View.VISIBLE) {
                    tb.setVisibility(View.VISIBLE);
                }
                for(int i=0;i<item_size;i++){
                    if(i!=ind){
                        widgetView=tabhost.getTabWidget().getChildAt(i);
                        tv=(TextView)widgetView.findViewById(R.id.tab_title);
                        tv.setTextColor(getResources().getColor(R.color.best_tab_font_unselect_color));
                        tb=(TextView)widgetView.findViewById(R.id.tab_bottom);
                        if(tb.getVisibility()!=View.GONE) {
                            tb.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

	/**
	 * Retry: shows the spinner again and removes the click handler so extra taps send no more
	 * requests; fault sets it again if this attempt fails.
	 */
	@Override
	public void onClick(View v) {
		progressView.setVisibility(View.VISIBLE);
		retryView.setVisibility(View.GONE);
        pget.get();
        pView.setOnClickListener(null);
	}
}
