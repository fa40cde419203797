/*
 * Builds one of four custom ActionBar layouts, chosen by the ActionBarConfig flags, and keeps
 * references to the views inside it. It then routes clicks, check changes and search text from
 * those views to activities and to the optional listeners. The constructor has to run in a fixed
 * order: set up the bar, inflate the layout, look up the left and right click areas, then attach
 * the listeners. A click on either area is resolved by which child view is currently shown, and
 * views that belong to a layout that was not inflated stay null and are skipped. The public show,
 * hide and change methods each rely on the fields of one particular layout.
 */
package com.bravenix.otzhe.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.activity.CategoryActivity;
import com.bravenix.otzhe.activity.CategoryItemsActivity;
import com.bravenix.otzhe.activity.LoginActivity;
import com.bravenix.otzhe.activity.RepasswordActivity;
import com.bravenix.otzhe.activity.SearchViewActivity;
import com.bravenix.otzhe.model.ActionBarConfig;

/**
 * controller class to manage different ActionBar layout
 */
public class ActionBarController implements View.OnClickListener, TextWatcher {
    /* click listener */
    public interface onClickBackListener {
        /**
         * Called when the cancel icon on the left or the cancel text on the right is showing and
         * its area is clicked.
         */
        public void onBack();
    }

    /**
     * Receives the new checked state of the check_time CheckBox, which only the default layout
     * has.
     */
    public interface onClickCheckListener {
        public void onCheck(boolean isChecked);
    }

    /**
     * Receives the full search text after every edit in the searchview layout.
     */
    public interface onTextChangeListener {
        public void onTextChange(String key);
    }

    /**
     * Spec value for showIndexIcon that switches to back-button mode with the caller's title; the
     * values 0 to 3 select the tab titles.
     */
    public static final int OTHER_ACTIVITY_INDEX = 9;

    private static String TAG = "OTZ_ActionBar";

    private Context mContext;
    private ActionBar mActionBar;
    private ActionBarConfig mConfig;
    /**
     * Clickable containers present in every layout; this controller handles their clicks and picks
     * the action from whichever child is shown.
     */
    private RelativeLayout mLeftView;
    private RelativeLayout mRightView;

    // index
    private TextView mTitleView;
    /**
     * These stay null unless the layout that holds them was inflated, so every read in the click
     * handlers is null-checked.
     */
    private ImageView mSearchBtn;
    private ImageView mCatsBtn;
    private ImageView mCancelBtn;
    private TextView mForgetPwd;

    // searchview
    private EditText mSearchTxt;
    private ImageView mCloseBtn;
    private TextView mCancelText;
    private TextView mFilterTxt;
    private TextView mSearchSubmit;

    // category
    private TextView mCategoryName;

    // component
    private CheckBox mCheckTime;

    // category view
    private boolean isCateogoryVisible = false;

    /**
     * All listeners are optional and every call site checks them for null before calling.
     */
    private onClickBackListener mBackLsn;
    private onClickCheckListener mCheckLsn;
    private onTextChangeListener mTextLsn;
    private View.OnClickListener mFeedLsn;

    public ActionBarController(Context context, ActionBar actionBar,
            ActionBarConfig config) {
        mContext = context;
        mActionBar = actionBar;
        mConfig = config;

        // init action bar
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, so only
        // the custom view is drawn.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffff5000")));
        // This call installs the custom view; getCustomView() below returns that view, so the
        // layout has to be inflated before the left and right containers are looked up.
        initActionBar();

        // set controller
        mLeftView = (RelativeLayout) mActionBar.getCustomView().findViewById(
                R.id.actionbar_left);
        mRightView = (RelativeLayout) mActionBar.getCustomView()
                .findViewById(R.id.actionbar_right);

        // Must run after mLeftView and mRightView are assigned, because it sets this controller as
        // their click listener.
        initActionBarListener();
    }

    private void initActionBar() {
        // Flags are checked in priority order: dropdown beats searchview, which beats mine; the
        // default layout is used only when all three are false.
        if (mConfig.isUseDropDown()) {
            initActionBarDropdown();
        } else if (mConfig.isUseSearchView()) {
            initActionBarSearchview();
        } else if (mConfig.isMine()) {
            initActionBarMine();
        } else {
            // default case
            initActionBarDefault();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_category:
            // Toggles the category dropdown, which only exists in the dropdown layout.
            setCategoryLayoutVisible(!isCateogoryVisible);
            break;
        case R.id.actionbar_left:
            onClickLeftArea();
            break;
        case R.id.actionbar_right:
            onClickRightArea(v);
            break;
        case R.id.edit_del_btn:
            // setText fires onTextChanged, which makes the close button visible again; hiding it
            // afterwards is what leaves it gone.
            mSearchTxt.setText(null);
            mSearchTxt.clearFocus();
            mCloseBtn.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * The categories icon takes precedence over the cancel icon; isShown is true only when the
     * view and every ancestor are visible, so INVISIBLE icons are passed over.
     */
    private void onClickLeftArea() {
        if (mCatsBtn != null && mCatsBtn.isShown()) {
            // goto catgeory activity
            Intent intent = new Intent();
            intent.setClass(mContext, CategoryActivity.class);
            mContext.startActivity(intent);

        } else if (mCancelBtn != null && mCancelBtn.isShown()) {
            if ( null != mBackLsn) {
                mBackLsn.onBack();
            }
        } else {
            OtzLog.d("left click do nothing");
        }
    }

    /**
     * The first shown view in the order search icon, filter, cancel text, search submit, forgot
     * password decides the action; in the searchview layout, updateNoticeText keeps exactly one of
     * filter, cancel and submit visible.
     */
    private void onClickRightArea(View v) {
        if (mSearchBtn != null && mSearchBtn.isShown()) {
            // goto search activity
            Intent intent = new Intent();
            intent.setClass(mContext, SearchViewActivity.class);
            mContext.startActivity(intent);
        } else if (mFilterTxt != null && mFilterTxt.isShown()) {
            if (isCateogoryVisible) {
                // Closes the category dropdown before the filter drawer is toggled, so the two
                // panels are not open at once.
                setCategoryLayoutVisible(false);
            }
            try {
                ((CategoryItemsActivity) mContext).setDrawerState();
            } catch (Exception e) {
                OtzLog.d(TAG, "filter error");
            }
        } else if (mCancelText != null && mCancelText.isShown()) {
            if (null != mBackLsn) {
                mBackLsn.onBack();
            }
        } else if (mSearchSubmit != null && mSearchSubmit.isShown()) {
            startSearchKeyword();
        } else if (mForgetPwd != null && mForgetPwd.isShown()) {
            // Opens the reset-password screen and finishes the current one when it is a
            // LoginActivity; a failed cast is swallowed.
            Intent intent = new Intent();
            intent.setClass(mContext, RepasswordActivity.class);
            mContext.startActivity(intent);
            try {
                // mContext is LoginActivity.
                ((LoginActivity) mContext).finish();
            } catch (Exception e) {
            }
        } else {
            OtzLog.d("right click do nothing");
        }
    }

    private void initActionBarListener() {
        if (mTitleView != null) {
            // Only the default and mine layouts have a title view, so the configured title is
            // applied only for those.
            mTitleView.setText(mConfig.getTitle());
        }
        if (mCheckTime != null) {
            // Relays every checked-state change of the CheckBox to mCheckLsn, including changes
            // made through setCheckTime.
            mCheckTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (null != mCheckLsn) {
                        mCheckLsn.onCheck(isChecked);
                    }
                }
            });
        }
        if (null != mLeftView) {
            mLeftView.setOnClickListener(this);
        }
        if (null != mRightView) {
            mRightView.setOnClickListener(this);
        }
    }

    /**
     * Default layout: caches the title, the search, categories and cancel icons, and the time
     * CheckBox that showIndexIcon toggles.
     */
    private void initActionBarDefault() {
        View viewTitleBar = LayoutInflater.from(mContext).inflate(
                R.layout.action_bar_index, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mActionBar.setCustomView(viewTitleBar, lp);
        mTitleView = (TextView) mActionBar.getCustomView().findViewById(
                R.id.action_title);
        mSearchBtn = (ImageView) mActionBar.getCustomView().findViewById(
                R.id.search_icon);
        mCatsBtn = (ImageView) mActionBar.getCustomView().findViewById(
                R.id.cats_icon);
        mCancelBtn = (ImageView) mActionBar.getCustomView().findViewById(
                R.id.cancel_icon);
        mCheckTime = (CheckBox) mActionBar.getCustomView().findViewById(
                R.id.check_time);
    }

    /**
     * A null title shows the logo as the title's background at 95 by 28 dp, converted to pixels.
     * Any other title clears the background and shows centered text at wrap width. The
     * LinearLayout params assume the title's parent is a LinearLayout. Requires the default or
     * mine layout.
     */
    public void changeTitle(String title) {
        if (null == title) {
            mTitleView.setBackgroundResource(R.drawable.logo);
            LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(
                    DensityUtil.dip2px(mContext, 95), DensityUtil.dip2px(
                            mContext, 28));
            mTitleView.setLayoutParams(lo);
            mTitleView.setText(null);
        } else {
            mTitleView.setBackgroundDrawable(null);
            LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTitleView.setLayoutParams(lo);
            mTitleView.setGravity(Gravity.CENTER);
            mTitleView.setText(title);
        }
    }

    /**
     * Sets up the bar for a tab or screen. Spec 0 shows the logo, 1 the newest title and 2 the
     * best title with the time CheckBox, 3 the mine title. Tabs 0 and 1 show the search and
     * categories icons; 2 and 3 make them invisible. OTHER_ACTIVITY_INDEX switches to back mode
     * with the given title. Any other value changes nothing. Requires the default layout.
     */
    public void showIndexIcon(int spec, String title) {
        switch (spec) {
        case 0:
            changeTitle(null);
            changeIconStatus(true);
            mCheckTime.setVisibility(View.GONE);
            break;
        case 1:
            changeTitle(mContext.getString(R.string.tab_newest));
            changeIconStatus(true);
            mCheckTime.setVisibility(View.GONE);
            break;
        case 2:
            changeTitle(mContext.getString(R.string.tab_best));
            changeIconStatus(false);
            mCheckTime.setVisibility(View.VISIBLE);
            break;
        case 3:
            changeTitle(mContext.getString(R.string.tab_mine));
            changeIconStatus(false);
            mCheckTime.setVisibility(View.GONE);
            break;

        // case for other activites.
        case OTHER_ACTIVITY_INDEX:
            changeTitle(title);
            // Hides the categories icon and shows the cancel icon, so a left click now reaches
            // onBack instead of opening CategoryActivity.
            showBackIcon(true);
            mCheckTime.setVisibility(View.GONE);
            mSearchBtn.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    private void changeIconStatus(boolean visible) {
        // INVISIBLE rather than GONE keeps the icons' space, so the title does not shift between
        // tabs.
        mSearchBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mCatsBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showBackIcon(boolean showBack) {
        mCatsBtn.setVisibility(showBack ? View.INVISIBLE : View.VISIBLE);
        mCancelBtn.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
    }

    public void hideFilter() {
        // Requires the dropdown or searchview layout; the other layouts never assign mFilterTxt.
        mFilterTxt.setVisibility(View.GONE);
    }

    /**
     * Dropdown layout: the category name toggles the category list on click. The filter is made
     * invisible, not removed, when the config disables filtering.
     */
    private void initActionBarDropdown() {
        View viewTitleBar = LayoutInflater.from(mContext).inflate(
                R.layout.action_bar_dropdown, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mActionBar.setCustomView(viewTitleBar, lp);
        mCategoryName = (TextView) mActionBar.getCustomView().findViewById(
                R.id.action_category);
        mCategoryName.setText(mConfig.getTitle());
        mCategoryName.setGravity(Gravity.CENTER);
        mCategoryName.setOnClickListener(this);
        mCancelBtn = (ImageView) mActionBar.getCustomView().findViewById(
                R.id.cancel_icon);
        mFilterTxt = (TextView) mActionBar.getCustomView().findViewById(
                R.id.filter_txt);
        if (!mConfig.isUseFilter()) {
            mFilterTxt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Searchview layout: a text field with a clear button, plus the filter, cancel and submit
     * texts on the right, of which updateNoticeText shows one.
     */
    private void initActionBarSearchview() {
        View viewTitleBar = LayoutInflater.from(mContext).inflate(
                R.layout.action_bar_searchview, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mActionBar.setCustomView(viewTitleBar, lp);

        mSearchTxt = (EditText) mActionBar.getCustomView().findViewById(
                R.id.search_edit);
        mCloseBtn = (ImageView) mActionBar.getCustomView().findViewById(
                R.id.edit_del_btn);
        // The watcher is attached only further down, so this prefill does not fire onTextChanged;
        // the close button is shown here by hand instead.
        if (!TextUtils.isEmpty(mConfig.getSearchWord())) {
            mSearchTxt.setText(mConfig.getSearchWord());
            mCloseBtn.setVisibility(View.VISIBLE);
        }
        mCloseBtn.setOnClickListener(this);

        mCancelText = (TextView) mActionBar.getCustomView().findViewById(
                R.id.cancel_txt);
        mFilterTxt = (TextView) mActionBar.getCustomView().findViewById(
                R.id.filter_txt);
        mSearchSubmit = (TextView) mActionBar.getCustomView().findViewById(
                R.id.search_txt);

        // Initial state with no typing: submit hidden, and the filter or the cancel text shown
        // depending on the filter flag.
        updateNoticeText(false);

        mSearchTxt.addTextChangedListener(this);
        mSearchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView txt, int actionId,
                    KeyEvent key) {
                OtzLog.d(TAG, "on edit action " + actionId + " key " + key);
                // The keyboard's search action starts the same search as the submit text;
                // returning false leaves the event to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearchKeyword();
                }
                return false;
            }
        });
    }

    /**
     * When showSearch is true, only submit is visible. When it is false, the filter is shown if
     * the config uses filtering, otherwise the cancel text. Exactly one of the three is visible in
     * every case.
     */
    private void updateNoticeText(boolean showSearch) {
        mSearchSubmit.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        mFilterTxt.setVisibility(showSearch ? View.GONE
                : (mConfig.isUseFilter() ? View.VISIBLE : View.GONE));
        mCancelText
                .setVisibility(showSearch ? View.GONE : (mConfig.isUseFilter() ? View.GONE
                        : View.VISIBLE));
    }

    /**
     * Showing swaps in the up arrow, reveals the config's category list and wrap view, and closes
     * the activity's filter drawer. This cast is unguarded, so the context must be a
     * CategoryItemsActivity. Hiding makes the list invisible but removes the wrap view from
     * layout. Requires the dropdown layout.
     */
    public void setCategoryLayoutVisible(boolean isVisible) {
        if (isVisible) {
            mCategoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.dropup, 0);
            mConfig.getCategoryListView().setVisibility(View.VISIBLE);
            mConfig.getWrapView().setVisibility(View.VISIBLE);
            ((CategoryItemsActivity) mContext).closeFilterDrawer();
        } else {
            mCategoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.dropdown, 0);
            mConfig.getCategoryListView().setVisibility(View.INVISIBLE);
            mConfig.getWrapView().setVisibility(View.GONE);
        }
        isCateogoryVisible = isVisible;
    }

    public void setOnClickBackListener(onClickBackListener lsn) {
        mBackLsn = lsn;
    }

    public void setOnClickCheckListener(onClickCheckListener lsn) {
        mCheckLsn = lsn;
    }

    public void setOnTextChangeListener(onTextChangeListener lsn) {
        mTextLsn = lsn;
    }

    /**
     * Mine layout: caches the title, the cancel icon and the forgot-password text.
     */
    private void initActionBarMine() {
        View viewTitleBar = LayoutInflater.from(mContext).inflate(
                R.layout.action_bar_mine, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mActionBar.setCustomView(viewTitleBar, lp);
        mTitleView = (TextView) mActionBar.getCustomView().findViewById(
                R.id.action_title);
        mCancelBtn = (ImageView) mActionBar.getCustomView().findViewById(
                R.id.cancel_icon);
        mForgetPwd = (TextView) mActionBar.getCustomView().findViewById(
                R.id.forget_password);
    }

    /**
     * Hiding the whole right container also removes the forgot-password click target along with
     * its divider.
     */
    public void showForgetPw(boolean show) {
        mActionBar.getCustomView().findViewById(R.id.divide_line)
                .setVisibility(show ? View.VISIBLE : View.GONE);
        mActionBar.getCustomView().findViewById(R.id.actionbar_right)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Rejects an empty query, or one equal to the hint string, with a centered long toast.
     * Otherwise it opens CategoryItemsActivity in grid layout for a word search. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance on the back stack, which then receives the intent in
     * onNewIntent.
     */
    private void startSearchKeyword() {
        String query = mSearchTxt.getText().toString();

    	if ("".equals(query) || null == query || query.equals(mContext.getResources().getString(R.string.search_hint))) {
    		Toast toast = Toast.makeText(mContext,R.string.query_word_warning, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
    	} else {
    		Intent intent = new Intent();
            intent.setClass(mContext, CategoryItemsActivity.class);
            intent.putExtra("word", query);
            intent.putExtra("layout", CategoryItemsActivity.GRID);
            intent.putExtra("type", CategoryItemsActivity.WORD);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
    	}
        
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Example: typing "a" shows submit and hides the filter or cancel text; deleting back to
        // "" restores them. The close button is shown on every change, even to an empty field.
        String query = mSearchTxt.getText().toString();
        OtzLog.d(TAG, "on change " + query +", s is "+s);

        updateNoticeText(!TextUtils.isEmpty(query));
        mCloseBtn.setVisibility(View.VISIBLE);
        if (null != mTextLsn ) {
            mTextLsn.onTextChange(query);
        }
    }
    
    public void setOnClickFeedListener(View.OnClickListener lsn) {
        mFeedLsn = lsn;
    }
    
    /**
     * setChecked triggers the change listener above only when the state actually changes, so
     * mCheckLsn is notified then too.
     */
    public void setCheckTime(boolean checked){
    	mCheckTime.setChecked(checked);
    }
}
