/*
 * Stores the user's on/off choices for the notice, alert and mobile-network settings in the
 * private "user_config" preferences file. getInstance keeps one shared instance, built from the
 * first context passed to it. Reads and writes go through one long-lived editor.
 */
package com.bravenix.otzhe.prefrence;

import android.content.Context;
import android.content.SharedPreferences;

public class UserConfigPrefrence {
    
    private final static String CONFIG_FILE = "user_config";
    public final static String NOTICE_KEY = "sell_notice";
    public final static String ALERT_KEY = "sell_alert";
    public final static String NETWORK_KEY = "use_mobile";
        
    private SharedPreferences mPreference;
    private SharedPreferences.Editor mEditor;
    private Context mContext;
    
    private static UserConfigPrefrence mConfig = null;
    
    public UserConfigPrefrence(Context context) {
        mContext = context;
        mPreference = mContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        mEditor = mPreference.edit();
    }
    
    public static UserConfigPrefrence getInstance(Context context) {
        if(mConfig == null) {
            mConfig = new UserConfigPrefrence(context);
        }
        return mConfig;
    }
    
    /**
     * A switch the user never set reads as true, so every setting starts enabled.
     */
    public boolean getBooleanKey(String key){
        return mPreference.getBoolean(key, true);
    }
    
    public void setBooleanKey(String key, boolean value){
        mEditor.putBoolean(key, value);
        // commit writes the value to disk before this method returns.
        mEditor.commit();
    }

}
