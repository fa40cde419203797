/*
 * About screen that shows the installed version name in the title bar layout and routes four menu
 * rows. Help and rules open TaokeActivity with a title and a URL from the server config. Update
 * runs a Umeng update check, whose result comes back through the listener registered in onCreate.
 */
package com.bravenix.otzhe.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.listener.GoBackClickLisnter;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutActivity extends OtzheActivity implements
        View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Fallback shown when the package lookup below fails.
        String appVersion = "1.0";

        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ActionBarConfig config = new ActionBarConfig();
        config.setTitle(getString(R.string.about));
        config.setMine(true);
        ActionBarController mBar = new ActionBarController(this,
                getSupportActionBar(), config);
        mBar.showForgetPw(false);
        mBar.setOnClickBackListener(new GoBackClickLisnter(this));

        findViewById(R.id.about_instruction).setOnClickListener(this);
        findViewById(R.id.about_help).setOnClickListener(this);
        findViewById(R.id.about_rule).setOnClickListener(this);
        findViewById(R.id.about_update).setOnClickListener(this);
        ((TextView) findViewById(R.id.app_version))
                .setText(String.format(getString(R.string.app_version),
                        appVersion));
        
        // The listener is set on the static agent, so it applies to update checks started from
        // anywhere after this screen is created.
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                OtzLog.d(updateStatus + " response " + updateInfo);
                // A status of 1 or more shows the "already latest" toast; lower values are only
                // logged.
                if(updateStatus >= 1){
                    Toast.makeText(getBaseContext(), R.string.check_update_latest, 1000).show();
                }
            }
        });
        
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            // The instruction row is wired to this listener but does nothing.
            case R.id.about_instruction:
                break;
            case R.id.about_help:
                // TaokeActivity reads the "title" and "taoke_link" extras; help and rules differ
                // only in these two values.
                intent.putExtra("title", getString(R.string.about_help));
                intent.putExtra("taoke_link",
                        ServerConfigPrefrence.getHelpUrl());
                intent.setClass(this, TaokeActivity.class);
                startActivity(intent);
                break;
            case R.id.about_rule:
                intent.putExtra("title", getString(R.string.about_rule));
                intent.putExtra("taoke_link",ServerConfigPrefrence.getAboutUrl());
                intent.setClass(this, TaokeActivity.class);
                startActivity(intent);
                break;
            case R.id.about_update:
                UmengUpdateAgent.update(this);
                // The toast appears immediately; the outcome arrives later in onUpdateReturned.
                Toast.makeText(this, R.string.check_update, 1000).show();
                break;
            default:
                return;
        }
    }
}
