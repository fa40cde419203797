/*
 * Shows a filter panel with price boxes, three platform radio buttons, a category grid and a
 * submit button, and reports the chosen filter through onFilterListener. The radio buttons and
 * grid write the pending temp_ fields, and getPrices fills the pending price pair from the boxes.
 * onFilterBack runs on submit and on every grid tap. It copies the pending values into the
 * m-prefixed fields and calls the listener; with no listener set, nothing is committed.
 */
package com.bravenix.otzhe.component;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.CategoryGridAdapter;
import com.bravenix.otzhe.model.Category;
import com.bravenix.otzhe.utils.CategoryUtils;

public class FilterView extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,AdapterView.OnItemClickListener{
    private static final String TAG="OTZ-filter";
    private ScrollGridView mCategoryView;
    private EditText mMinEdit;
    private EditText mMaxEdit;
    private RadioButton mRbtnAll;
    private RadioButton mRbtnTm;
    private RadioButton mRbtnTb;
    private TextView mSubmitBtn;
    private CategoryGridAdapter mAdapter;
    /**
     * Category name of the last committed filter, where "" means none; showCategoryFilter
     * highlights it in the grid.
     */
    private String mFilterCategory="";
    private InputMethodManager imm;
    private float mMinPrice;
    private float mMaxPrice;
    /**
     * Platform id last sent to the listener: "" for all, otherwise the id set by the checked radio
     * button.
     */
    private String mPlatformId="";


    /**
     * Pending values edited by the controls; they reach the m-prefixed fields only in
     * onFilterBack, and only when a listener is set.
     */
    private float temp_min_price;
    private float temp_max_price;
    private String temp_platform_id="";
    private String temp_filter_category="";

    private onFilterListener listener;

    public FilterView(Context context) {
        super(context);
        init();
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets both the committed and the pending category so a later commit keeps it; call it before
     * showCategoryFilter(true) for the grid to highlight it.
     */
    public void setFilterCategory(String mFilterCategory) {
        this.mFilterCategory = mFilterCategory;
        this.temp_filter_category = mFilterCategory;
    }

    /**
     * Reads both price boxes into the pending range; an empty box counts as 0, and 0 as max means
     * no upper bound. Text that is not a number, such as a lone ".", counts as empty too.
     */
    private  void getPrices(){
        float min_price=0f;
        float max_price=0f;
        String min_price_text=mMinEdit.getText().toString();
        String max_price_text=mMaxEdit.getText().toString();
        if(!TextUtils.isEmpty(min_price_text)){
            try {
                min_price=Float.parseFloat(min_price_text);
            } catch (NumberFormatException e) {
            }
        }
        if(!TextUtils.isEmpty(max_price_text)){
            try {
                max_price=Float.parseFloat(max_price_text);
            } catch (NumberFormatException e) {
            }
        }
        // Swap a reversed range only when there is an upper bound, and write the corrected order
        // back into the boxes. E.g. min 50, max 20 becomes 20..50 and the boxes show "20.0" and
        // "50.0"; min 50, max 0 is left as is because 0 means unbounded.
        if(min_price>max_price&&max_price!=0){
            mMinEdit.setText(""+max_price);
            mMaxEdit.setText(""+min_price);
            temp_min_price=max_price;
            temp_max_price=min_price;
        }else{
            temp_max_price= max_price;
            temp_min_price=min_price;
        }
        OtzLog.d(TAG, "-----------" +  temp_min_price + "----------" +  temp_max_price);
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.filter, this);
        mCategoryView=(ScrollGridView)findViewById(R.id.category_filter);
        mMinEdit=(EditText)findViewById(R.id.edit_min_price);
        mMaxEdit=(EditText)findViewById(R.id.edit_max_price);
        mSubmitBtn=(TextView)findViewById(R.id.btn_submit);
        mRbtnAll=(RadioButton)findViewById(R.id.rbt_all);
        mRbtnTm=(RadioButton)findViewById(R.id.rbt_tmall);
        mRbtnTb=(RadioButton)findViewById(R.id.rbt_taobao);
        mSubmitBtn.setOnClickListener(this);
        mRbtnAll.setOnCheckedChangeListener(this);
        mRbtnTm.setOnCheckedChangeListener(this);
        mRbtnTb.setOnCheckedChangeListener(this);
        mCategoryView.setOnItemClickListener(this);
        imm=(InputMethodManager)mMinEdit.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * On the first show, builds the adapter over the parent categories; later shows only re-mark
     * the committed category. Hiding makes the grid invisible, so it still takes its space, and
     * drops this view's adapter reference so the next show builds and sets a new one.
     */
    public void showCategoryFilter(boolean visible){
        if(visible){
            mCategoryView.setVisibility(VISIBLE);
            OtzLog.d("start show category filter "+mFilterCategory);
            if(mAdapter==null){
                mAdapter=new CategoryGridAdapter(getContext(),CategoryUtils.get_parents(),CategoryGridAdapter.CATEGORY_FILTER);
                mAdapter.setCurpos(mFilterCategory);
                mCategoryView.setAdapter(mAdapter);
            }else {
                OtzLog.d("change grid view ");
                mAdapter.setCurpos(mFilterCategory);
                mAdapter.notifyDataSetChanged();
            }
        }else{
            mCategoryView.setVisibility(INVISIBLE);
            mAdapter=null;
        }
    }

    /**
     * Re-reads the price boxes first, so typed prices count even when the commit comes from a grid
     * tap.
     */
    private void onFilterBack(){
        getPrices();
        if(listener!=null){
            mMaxPrice = temp_max_price;
            mMinPrice = temp_min_price;
            mPlatformId = temp_platform_id;
            mFilterCategory = temp_filter_category;
            listener.onFilterBack(mPlatformId,mMinPrice,mMaxPrice, mFilterCategory);
        }
    }

    public void closeInputWord(){
        // The hide runs 250 ms later on a Handler bound to the calling thread's looper, so call
        // this from a looper thread, normally the UI thread.
        Handler hand=new Handler();
        hand.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( imm.isActive()) {
                    imm.hideSoftInputFromWindow(mMinEdit.getWindowToken(), 0); // 强制隐藏键盘
                }
            }
        }, 250);
    }


    public boolean isInputWordActive(){
        return imm.isActive();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button acts; the uncheck of the previous button is ignored. A
        // platform change does not notify the listener; it goes out on the next submit or grid
        // tap.
        if(isChecked) {
            switch (buttonView.getId()) {
                case R.id.rbt_all:
                    temp_platform_id = "";
                    break;
                case R.id.rbt_tmall:
                    temp_platform_id = "tmall";
                    break;
                case R.id.rbt_taobao:
                    temp_platform_id = "taobao";
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_submit:
                onFilterBack();
                break;
        }
    }

    public void setOnFilterListener(onFilterListener lsn){
        listener=lsn;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view's tag holds the adapter's Item, whose own tag is the Category; mAdapter
        // must have been set by showCategoryFilter(true).
        CategoryGridAdapter.Item item=(CategoryGridAdapter.Item)view.getTag();
        Category cat=item.getTag();
        // Tapping the highlighted category again clears it (position -1, name ""); tapping another
        // selects it by name.
        if(position==mAdapter.getCurpos()){
            mAdapter.setCurpos(-1);
            temp_filter_category = "";
        }else{
            mAdapter.setCurpos(position);
            temp_filter_category = cat.getName();
        }
        mAdapter.notifyDataSetChanged();
        onFilterBack();
    }

    /**
     * Receives a committed filter: platform id ("" for all), min and max price (max 0 means no
     * upper bound), and category name ("" for none).
     */
    public interface onFilterListener{
        public void onFilterBack(String platformid,float min_price,float max_price,String category);
    }
}
