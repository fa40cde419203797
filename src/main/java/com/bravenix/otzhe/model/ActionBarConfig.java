/*
 * Plain holder of one action bar's settings: flags for the search view, the filter, the drop-down
 * and the mine state, plus a title, a category list view, a wrapping view and a search word. Each
 * field has a getter and setter with no checks, so every flag starts false and every reference
 * null until it is set.
 */
package com.bravenix.otzhe.model;

import android.view.View;

import com.bravenix.otzhe.component.CategoryListView;

public class ActionBarConfig {
	private boolean useSearchView;// 是否显示搜索栏
	private boolean useFilter;
	private boolean useDropDown;
	private boolean isMine;
	private String mTitle;
	private CategoryListView mListView;
	private View mWrapView;
	/**
	 * Read and written through getSearchWord and setSearchWord, whose names differ from the
	 * field's.
	 */
	private String word;

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public boolean isUseSearchView() {
		return useSearchView;
	}

	public void setUseSearchView(boolean useSearchView) {
		this.useSearchView = useSearchView;
	}

	public boolean isUseFilter() {
		return useFilter;
	}

	public void setUseFilter(boolean useFilter) {
		this.useFilter = useFilter;
	}

	public boolean isUseDropDown() {
		return useDropDown;
	}

	public void setUseDropDown(boolean useDropDown) {
		this.useDropDown = useDropDown;
	}

	public CategoryListView getCategoryListView() {
		return mListView;
	}

	public void setCategoryListView(CategoryListView mListView) {
		this.mListView = mListView;
	}

	public View getWrapView() {
		return mWrapView;
	}

	public void setWrapView(View mWrapView) {
		this.mWrapView = mWrapView;
	}

	public void setSearchWord(String word) {
		this.word = word;
	}

	public String getSearchWord() {
		return word;
	}
}
