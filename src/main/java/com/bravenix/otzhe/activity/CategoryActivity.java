/*
 * Two-pane category browser with an action-bar search box. A single-choice list shows parent
 * categories, and a grid shows the children of the selected parent. It opens on the children of
 * "nv". Both views share one click listener. Tapping an expandable parent refills the grid and
 * marks the row, while any other item starts a search for that category. Typing in the search box
 * shows live suggestions, and clearing it hides them.
 */
package com.bravenix.otzhe.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.CategoryGridAdapter;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.component.SuggestListView;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.bravenix.otzhe.model.Category;
import com.bravenix.otzhe.utils.CategoryUtils;
import com.bravenix.otzhe.utils.SearchUtils;

import java.util.ArrayList;

public class CategoryActivity extends OtzheActivity {
    private ListView parentView;
    private GridView categoryView;
    private CategoryGridAdapter mAdapter;
    private AdapterView.OnItemClickListener mLsn;
    private SuggestListView mSuggestView;
    private static String TAG = "OTZ-cat";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_category);
        
        ActionBarConfig config = new ActionBarConfig();
        config.setUseSearchView(true);
        ActionBarController bar = new ActionBarController(this,
                getSupportActionBar(), config);
        
        bar.setOnClickBackListener(new ActionBarController.onClickBackListener(){
            @Override
            public void onBack() {
                finish();
            }
        });

        // One listener serves both the parent list and the child grid, so it relies on every item
        // view carrying a CategoryGridAdapter.Item tag.
        mLsn = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                CategoryGridAdapter.Item item = (CategoryGridAdapter.Item) view.getTag();
                OtzLog.d("tag click", item.toString());
                String catId = item.getId();
                Category cat = item.getTag();
                // "other" is a parent that searches directly instead of expanding. Every other
                // parent swaps the grid contents and records pos so the adapter can highlight it.
                if(cat.isParent() && !catId.equals("other")){
                    show_children(CategoryUtils.get_children_cats(catId));
                    mAdapter.setCurpos(pos);
                    // Invalidating forces the list to redraw with the new current position.
                    mAdapter.notifyDataSetInvalidated();
                }else{
                    SearchUtils.startSearchActivity(view.getContext(), cat);
                }
            }
        };
        
        parentView = (ListView) findViewById(R.id.category_parent);
        parentView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new CategoryGridAdapter(this, CategoryUtils.get_parents(), CategoryGridAdapter.CATEGORY_PARENT);
        parentView.setAdapter(mAdapter);
        parentView.setOnItemClickListener(mLsn);
        
        categoryView = (GridView) findViewById(R.id.hot_gridview);
        // Starts on the children of "nv" before any parent has been tapped.
        show_children(CategoryUtils.get_children_cats("nv"));
        mSuggestView = (SuggestListView) findViewById(R.id.suggest_listview);
        
        bar.setOnTextChangeListener(new ActionBarController.onTextChangeListener(){

            @Override
            public void onTextChange(String str) {
                OtzLog.d(TAG, str + " isEmpty " + TextUtils.isEmpty(str));
                // An empty or null query hides the suggestion list; otherwise it becomes visible
                // and is refilled with suggestions for str.
                if(TextUtils.isEmpty(str)){
                    mSuggestView.setVisibility(View.GONE);
                }else{
                    mSuggestView.setVisibility(View.VISIBLE);
                    mSuggestView.dragSuggest(str);
                }
            }});
    }
    
    private void show_children(ArrayList<CategoryGridAdapter.Item> data){
        // A fresh adapter is built for every selection, and the shared listener is reattached so
        // taps on the grid keep working.
        categoryView.setAdapter(new CategoryGridAdapter(CategoryActivity.this, data, CategoryGridAdapter.CATEGORY_ITEM_CHILD));
        categoryView.setOnItemClickListener(mLsn);
    }

}
