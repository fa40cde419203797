/*
 * Back handler for the action bar that finishes the activity passed in at construction.
 */
package com.bravenix.otzhe.listener;

import android.app.Activity;

import com.bravenix.otzhe.component.ActionBarController;

public class GoBackClickLisnter implements ActionBarController.onClickBackListener {
    private Activity mActivity;

    public GoBackClickLisnter(Activity activity){
        mActivity = activity;
    }
    @Override
    public void onBack() {
        mActivity.finish();
    }
}
