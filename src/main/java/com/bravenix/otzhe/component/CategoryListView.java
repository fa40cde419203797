/*
 * Inflates the category list layout into this view and fills its expandable list with the
 * quick-search groups and their child groups from CategoryUtils. Each of the three constructors
 * runs the same setup. Tapping a group of type "channel", or with cid "other", starts a search for
 * that category straight away; other groups just expand or collapse.
 */
package com.bravenix.otzhe.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.CategoryExpandAdapter;
import com.bravenix.otzhe.adapter.CategoryGridAdapter;
import com.bravenix.otzhe.model.Category;
import com.bravenix.otzhe.utils.CategoryUtils;
import com.bravenix.otzhe.utils.SearchUtils;

import java.util.ArrayList;

/**
 * CategoryListView layout
 */
public class CategoryListView extends RelativeLayout {

	private ExpandableListView mListView;
	private CategoryExpandAdapter mAdapter;

	public CategoryListView(Context context) {
		super(context);
		init();
	}

	public CategoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init();	
	}
	
	public CategoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();	
	}

	private void init(){
		LayoutInflater.from(getContext()).inflate(
				R.layout.category_list, this);

		mListView = (ExpandableListView) findViewById(R.id.category_list);
		// Children are built from the same parents list, so group positions in both lists line up
		// for the adapter.
		ArrayList<CategoryGridAdapter.Item> parents = CategoryUtils.get_quick_search();
		ArrayList<ArrayList<CategoryGridAdapter.Item>> childs = CategoryUtils.getChildGroup(parents);
		mAdapter = new CategoryExpandAdapter(getContext(), parents, childs);
		mListView.setAdapter(mAdapter);
		
		
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
            	// Relies on the adapter tagging each group view with its Category; a view with no
            	// tag, or a null type or cid, would throw here.
            	Category cat = (Category) v.getTag();
                if (cat.getType().equals("channel") || cat.getCid().equals("other")) {
                    // no sub items
                    SearchUtils.startSearchActivity(v.getContext(), cat);
                }
                // Returning false lets ExpandableListView go on with its default expand and
                // collapse, even after a search has been started.
                return false;
            }
        });
        
		
		
	}
	
	
}
