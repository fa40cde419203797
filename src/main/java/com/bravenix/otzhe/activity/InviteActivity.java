/*
 * Invite screen that builds two rows of share targets from one inflated item layout. Each item's
 * tag carries its channel name. On click, the app icon is written out as a file, and the share
 * title, text and server "indexUrl" are sent to the chosen channel. A return value of 1 from a
 * share helper shows a "not installed" toast.
 */
package com.bravenix.otzhe.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.utils.LibShare;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.utils.Share;

public class InviteActivity extends OtzheActivity implements View.OnClickListener{

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
       super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);
        ActionBarConfig config = new ActionBarConfig();
        config.setUseFilter(false);
        config.setUseDropDown(false);
        config.setTitle(getString(R.string.invite_title));
        ActionBarController bar = new ActionBarController(this,
                getSupportActionBar(), config);
        bar.showIndexIcon(ActionBarController.OTHER_ACTIVITY_INDEX,config.getTitle());
        bar.setOnClickBackListener(new ActionBarController.onClickBackListener(){
            @Override
            public void onBack() {
                finish();
            }
        });
        pull_icon();
    }
    
    /**
     * Row one holds WeChat, Moments, SMS and Weibo; row two holds QQ plus three hidden fillers.
     */
    private void pull_icon(){
        LinearLayout line1 = (LinearLayout) findViewById(R.id.invite_line1);
        LinearLayout line2 = (LinearLayout) findViewById(R.id.invite_line2);
        
        // Width 0 with weight 1 splits each row into equal quarters whatever the labels' lengths.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        
        View wxView = getItemView(R.drawable.invite_friend5, R.string.weixin_friend, "weixin");
        View wxmView = getItemView(R.drawable.invite_friend1, R.string.weixin_moments,"weixinmoments");
        View smsView = getItemView(R.drawable.invite_friend2, R.string.sms,"sms");
        View weiboView = getItemView(R.drawable.invite_friend3, R.string.weibo,"weibo");
        View qqView = getItemView(R.drawable.invite_friend4, R.string.qq,"qq");
        
        // The fillers only take up space, so QQ is one quarter wide like the items above.
        View reserver1View = getItemView(R.drawable.invite_friend4, R.string.qq,"qq");
        View reserver2View = getItemView(R.drawable.invite_friend4, R.string.qq,"qq");
        View reserver3View = getItemView(R.drawable.invite_friend4, R.string.qq,"qq");
        
        // INVISIBLE rather than GONE keeps each filler's share of the row's weight.
        reserver1View.setVisibility(View.INVISIBLE);
        reserver2View.setVisibility(View.INVISIBLE);
        reserver3View.setVisibility(View.INVISIBLE);
        
        
        line1.addView(wxView, params);
        line1.addView(wxmView, params);
        line1.addView(smsView, params);
        line1.addView(weiboView, params);
        
        line2.addView(qqView, params);
        line2.addView(reserver1View, params);
        line2.addView(reserver2View, params);
        line2.addView(reserver3View, params);
    }
    
    /**
     * Inflates one share button and stores type as its tag; onClick compares that tag to choose
     * the channel.
     */
    private View getItemView(int image_id, int title_id,String type){
        View v = LayoutInflater.from(this).inflate(R.layout.invite_item, null);
        ImageView iv = (ImageView) v.findViewById(R.id.invite_item_image);
        iv.setImageResource(image_id);
        TextView tv = (TextView) v.findViewById(R.id.invite_item_title);
        tv.setText(getString(title_id));
        v.setTag(type);
        v.setOnClickListener(this);
        return v;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    

    @Override
    public void onResume() {
        super.onResume();
    }

    

    @Override
    public void onPause() {
        super.onPause();
    }
    

    @Override
    public void onClick(View v) {
        OtzLog.i("invite_click", v.getTag().toString());
        // Exports the icon resource to a file on every click, so the share helpers get a file
        // path.
        String logoFile = FileCache.outFileByResource(this, R.drawable.icon, "logo_new.png");
        OtzLog.i("logoFile", logoFile);
        
        String title = getString(R.string.invite_share_title);
        String content = getString(R.string.invite_share_content);
        // The shared link comes from the server config key "indexUrl".
        String url = ServerConfigPrefrence.getInstance(v.getContext()).getStringKey("indexUrl");
        String type = v.getTag().toString();
        if(type.equals("weixin")){
            // Both WeChat targets use the same helper and differ only in the platform name passed
            // last.
            if(1 == Share.shareToWeixin(getApplicationContext(), title, content, logoFile, url, "Wechat")){
                Util.toastMsg(getString(R.string.weixin_not_installed), getApplicationContext());
            }
        }else if(type.equals("weixinmoments")){
            if(1 == Share.shareToWeixin(getApplicationContext(), title, content, logoFile, url, "WechatMoments")){
                Util.toastMsg(getString(R.string.weixin_not_installed), getApplicationContext());
            }
        }else if(type.equals("sms")){
            // SMS returns no status, so no "not installed" message is possible here.
            Share.shareToSms(this, content);
        }else if(type.equals("qq")){
            if(1 == Share.shareToQQ(this, title, content, logoFile, url)){
                Util.toastMsg(getString(R.string.qq_not_installed), getApplicationContext());
            }
        }else if(type.equals("weibo")){
            if(1 == LibShare.shareToWeibo(getApplicationContext(), title, content, logoFile, url)){
                Util.toastMsg(getString(R.string.weibo_not_installed), getApplicationContext());
            }
        }
    }
}
