/*
 * Holds the app's server-supplied settings in the "config" SharedPreferences file and refreshes
 * them from a remote XML file. Creating the instance starts a fetch of SERVER_CONFIG_FILE. If that
 * fetch fails, the same path is tried on the stored or default server IP, and if that also fails,
 * built-in defaults are written. A successful response is parsed by praseConfigXml, which stores
 * entries only when the file's version number is higher than the stored one. Static getters read
 * through the shared instance and return the default constants when getInstance has not yet been
 * called.
 */
package com.bravenix.otzhe.prefrence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.bravenix.applib.http.AbstractServerConfig;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.WebTask;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.http.Util;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerConfigPrefrence extends AbstractServerConfig{
    
    private final static String CONFIG_FILE = "config";
    public final static String SERVER_DOMAIN = "serverDomain";
    public final static String DEFAULT_SERVER_DOMAIN = "http://www.discount.example";
    /**
     * First place checkUpdate fetches the XML config from; its failure leads to the IP-based
     * retry.
     */
    public final static String SERVER_CONFIG_FILE = "http://www.discount.example/static/config.xml";
    public final static String DEFAULT_SERVER_IP = "http://203.0.113.18";
    public final static String SERVER_IP = "serverIp";
    public final static String VERSION_NUMBER = "versionNumber";
    public final static String SUGGEST_DOMIAN = "suggestDomain";
    public final static String DEFAULT_SUGGEST_DOMAIN = "http://suggest.taobao.com";
    public final static String SUGGEST_URL = "suggestUrl";
    public final static String DEFAULT_SUGGEST_URL = "/sug";
    public final static String SUGGEST_PARAM = "suggestParam";
    /**
     * Single-quoted JSON text that getSuggestParam turns into a JSONObject; the q entry keeps a %s
     * placeholder.
     */
    public final static String DEFAULT_SUGGEST_PARAM = "{'code': 'utf-8', 'area': 'c2c', 'k': '1', 'bucketid': '8', '_ksTS': '1405582251680_431', 'q': '%s'}";
    public final static String TAOBAO_PACKAGE = "taobaoPackage";
    public final static String DEFAULT_TAOBAO_PACKAGE = "com.taobao.taobao";
    public final static String ABOUT_URL = "aboutUrl";
    public final static String DEFAULT_ABOUT_URL = "http://www.discount.example/static/about.html";
    public final static String HELP_URL = "helpUrl";
    public final static String DEFAULT_HELP_URL = "http://www.discount.example/static/help.html";
    public final static String INDEX_URL = "indexUrl";
    public final static String ITEM_PICTURE_EXPIRE = "itemPicExpire";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, one day in milliseconds, held as a float because
     * makeDefaultConfig stores it with putFloat.
     */
    public final static float DEFAULT_EXPIRE_TIME = 24 * 60 * 60 * 1000;
    public final static String DEFAULT_LOADING_URL = "http://www.discount.example/loading";
    
    public final static String CATEGORY_IMG_URL = "categoryImgUrl";
    public final static String DEFAULT_CATEGORY_IMG = "http://www.discount.example/zhe_image/%s.jpg";
    public final static String TAOBAO_DOWNLOAD_URL = "taobaoDownloadUrl";
    public final static String DEFAULT_TAOBAO_DOWNLOAD = "http://m.taobao.com/channel/act/sale/tbdl1.html?";
    public final static String TAOKE_PREFIX = "taokePrefix";
    /**
     * Kept as one comma-separated string, and getTaokePrefix returns it whole.
     */
    public final static String DEFAULT_TAOKE_PREFIX = "http://a.m.tmall.com/i,http://a.m.taobao.com/i," +
                                                        "taobao://a.m.taobao.com/i,itaobao://a.m.taobao.com/i,itaobao://a.m.tmall.com/i," +
                                                        "http://item.tmall.com/item.htm,http://detail.tmall.com/item.htm,http://detail.m.tmall.com/item.htm,http://item.taobao.com/item.htm," +
                                                        "itaobao://a.waptest.taobao.com/i,itaobao://a.wapa.taobao.com/i,itaobao://a.waptest.tmall.com/i,itaobao://a.wapa.tmall.com/i," +
                                                        "taobao://a.waptest.taobao.com/i,taobao://a.wapa.taobao.com/i,taobao://a.waptest.tmall.com/i,taobao://a.wapa.tmall.com/i," +
                                                        "http://a.m.tmall.com/,http://a.m.taobao.com/";
    public final static String TAOBAO_SUBFIX = "taobaoSubfix";
    public final static String DEFAULT_TAOBAO_SUBFIX = "click_sb_v1_manual";
    public final static String LOADING_URL = "loadingUrl";
    
    public final static String TAOBAO_SUPPORT_VERSION = "taobaoSupportVersion";
    /**
     * Stored as a float, so praseConfigXml parses this key with Float.parseFloat instead of
     * storing it as a string.
     */
    public final static float DEFAULT_TAOBAO_SUPPORT_VERSION = 92;
    
    private SharedPreferences mPreference;
    private SharedPreferences.Editor mEditor;
    private Context mContext;
    
    /**
     * The shared instance that all static getters read through; while it is null they return the
     * default constants.
     */
    private static ServerConfigPrefrence mInstance = null;
    
    /**
     * The context from the first call is kept, and contexts passed in later calls are ignored.
     */
    public static ServerConfigPrefrence getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new ServerConfigPrefrence(context);
        }
        
        return mInstance;
    }
    
    /**
     * The editor is created once and shared by the setters and the XML parser. Each construction
     * starts another config fetch through checkUpdate.
     */
    public ServerConfigPrefrence(Context context) {
        mContext = context;
        mPreference = mContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        mEditor = mPreference.edit();
        checkUpdate();
    }
    
    @Override
    public boolean getBooleanKey(String key){
        // A key that has never been stored reads as true.
        return getBooleanKey(key,true);
    }
    
    @Override
    public boolean getBooleanKey(String key, boolean defaultValue){
        return mPreference.getBoolean(key, defaultValue);
    }
    
    @Override
    public void setBooleanKey(String key, boolean value){
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }
    
    @Override
    public float getFloatKey(String key){
        // An absent key reads as 0, so a config version that was never stored counts as 0 in
        // praseConfigXml and makeDefaultConfig.
        return mPreference.getFloat(key, 0);
    }
    
    @Override
    public float getFloatKey(String key, float defaultValue){
        return mPreference.getFloat(key, defaultValue);
    }
    
    @Override
    public void setFloatKey(String key, float value){
        mEditor.putFloat(key, value);
        mEditor.commit();
    }
    
    @Override
    public String getStringKey(String key){
        // Only serverDomain falls back to a real value; any other missing key yields an empty
        // string.
        if(key.equals(SERVER_DOMAIN)) {
            return getStringKey(key,DEFAULT_SERVER_DOMAIN);
        }else{
            return getStringKey(key,"");
        }
        
    }
    
    @Override
    public String getStringKey(String key, String defaultValue){
        return mPreference.getString(key, defaultValue);
    }
    
    @Override
    public void setStringKey(String key, String value){
        mEditor.putString(key, value);
        mEditor.commit();
    }
    
    /**
     * Results, including failures, come back through ConfigResponseCallback, whose default
     * constructor makes a failure lead to checkIpUpdate.
     */
    private void checkUpdate() {
        ConfigResponseCallback mCallback = new ConfigResponseCallback();
        WebTask task = new WebTask(SERVER_CONFIG_FILE, new JSONObject(), mCallback, "xml", null);
        task.execute(SERVER_CONFIG_FILE);
    }
    
    private void checkIpUpdate() {
        ConfigResponseCallback mCallback = new ConfigResponseCallback(true);
        // The host comes from the stored SERVER_IP, or DEFAULT_SERVER_IP if none is stored, with
        // the same /static/config.xml path as the domain URL.
        String ip_config_file = mPreference.getString(SERVER_IP, DEFAULT_SERVER_IP)+"/static/config.xml";
        WebTask task = new WebTask(ip_config_file, new JSONObject(), mCallback, "xml", null);
        task.execute(ip_config_file);
    }
    
    /**
     * useDefault marks the second, IP-based attempt: false makes a fault retry through
     * checkIpUpdate, and true makes a fault write the built-in defaults.
     */
    private class ConfigResponseCallback extends ResponseCallback{
        private boolean useDefault;
        
        public ConfigResponseCallback(){
            useDefault = false;
        }
        
        public ConfigResponseCallback(boolean useDefault){
            this.useDefault = useDefault;
        }
        
        @Override
        public void resultHandler(String content) {
            InputStream in = Util.string2InputStream(content);
            try {
                praseConfigXml(in);
            } catch (Exception e) {
                e.printStackTrace();
                OtzLog.e("config.xml file is error! just use default config!");
                // A new editor drops any entries put by the partly parsed file before the defaults
                // are written, so they are not committed along with the defaults.
                mEditor = mPreference.edit();
                makeDefaultConfig();
            }
        }

        @Override
        public void resultJsonHandler(JSONObject json) {
            //does't parse json
        }

        @Override
        public void faultHandler(int statusCode) {
            // Fallback chain: a failed domain fetch tries the IP, and a failed IP fetch writes the
            // defaults.
            if(useDefault){
                makeDefaultConfig();
            }else{
                checkIpUpdate();
            }
        }
    }
    
    /**
     * Runs only while the stored version is 0. It writes version 0, so any later file whose
     * version is above 0 overwrites these values. TAOBAO_PACKAGE, CATEGORY_IMG_URL,
     * TAOBAO_DOWNLOAD_URL, TAOBAO_SUBFIX and LOADING_URL are not written here, so their getters
     * return their own default constants.
     */
    private void makeDefaultConfig() {
        float version = mPreference.getFloat(VERSION_NUMBER, 0);
        if(version == 0){
            mEditor.putFloat(VERSION_NUMBER, 0);
            mEditor.putString(SERVER_DOMAIN, DEFAULT_SERVER_DOMAIN);
            mEditor.putString(SERVER_IP, DEFAULT_SERVER_IP);
            mEditor.putString(SUGGEST_DOMIAN, DEFAULT_SUGGEST_DOMAIN);
            mEditor.putString(SUGGEST_URL, DEFAULT_SUGGEST_URL);
            mEditor.putString(SUGGEST_PARAM, DEFAULT_SUGGEST_PARAM);
            mEditor.putString(ABOUT_URL, DEFAULT_ABOUT_URL);
            mEditor.putString(INDEX_URL, DEFAULT_SERVER_DOMAIN);
            mEditor.putString(HELP_URL, DEFAULT_HELP_URL);
            mEditor.putFloat(ITEM_PICTURE_EXPIRE, DEFAULT_EXPIRE_TIME);
            mEditor.putString(TAOKE_PREFIX, DEFAULT_TAOKE_PREFIX);
            mEditor.putFloat(TAOBAO_SUPPORT_VERSION, DEFAULT_TAOBAO_SUPPORT_VERSION);
            mEditor.commit();
        }
    }

    /**
     * Expects elements like <x name="aboutUrl">value</x>. Each element's first attribute value is
     * the preference key and its text is the value. Entries are buffered in mEditor and committed
     * only if the file's version beats the stored one. Malformed XML or a non-numeric
     * versionNumber or taobaoSupportVersion throws, and resultHandler then falls back to defaults.
     */
    private void praseConfigXml(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");  
        int eventType = parser.getEventType();  
        float newVersion = 0;
        float oldVersion = getFloatKey(VERSION_NUMBER);
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                if(parser.getAttributeCount() > 0) {
                    final String name = parser.getAttributeValue(0);
                    // nextText reads the element's text and moves the parser to its end tag.
                    final String value =parser.nextText();
                    if(VERSION_NUMBER.equals(name)) {
                        newVersion = Float.parseFloat(value);
                    }
                    // newVersion stays 0 until the versionNumber element is read, so entries
                    // before it are skipped. With stored version 3 and a file listing
                    // versionNumber 4 then aboutUrl, both are stored. If aboutUrl came first, 0 >
                    // 3 fails and it is dropped.
                    if(newVersion > oldVersion) {
                        if(VERSION_NUMBER.equals(name)) {
                            mEditor.putFloat(VERSION_NUMBER, newVersion);
                        }else if(TAOBAO_SUPPORT_VERSION.equals(name)) {
                            mEditor.putFloat(TAOBAO_SUPPORT_VERSION, Float.parseFloat(value));
                        }else {
                            mEditor.putString(name, value);
                        }
                    }
                }
                break;   
            case XmlPullParser.END_TAG: 
                break;   
            }  
            eventType = parser.next();
        }  
        
        // An equal or older version commits nothing, though uncommitted entries stay buffered in
        // the shared editor.
        if(newVersion > oldVersion) {
            mEditor.commit();
            OtzLog.d("config.xml update to version "+newVersion);
        }else{
            OtzLog.d("latest config.xml no need update! oldVersion "+oldVersion+" newVersion "+newVersion);
        }
    }
    
    public interface onConfigFinishListen {
        public void onFinish();
    };
    
    /**
     * Each static getter returns its default constant while no instance exists, and otherwise
     * returns the stored value or that same default.
     */
    public static String getServerDomain() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_SERVER_DOMAIN;
        }
        return mInstance.getStringKey(SERVER_DOMAIN, DEFAULT_SERVER_DOMAIN);
    }
    
    public static String getAboutUrl() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_ABOUT_URL;
        }
        return mInstance.getStringKey(ABOUT_URL, DEFAULT_ABOUT_URL);
    }
    
    public static String getHelpUrl() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_HELP_URL;
        }
        return mInstance.getStringKey(HELP_URL, DEFAULT_HELP_URL);
    }
    
    public static String getSuggestURL() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_SUGGEST_DOMAIN + DEFAULT_SUGGEST_URL;
        }
        // With nothing stored, this joins DEFAULT_SUGGEST_DOMAIN and "/sug" into one URL.
        return mInstance.getStringKey(SUGGEST_DOMIAN, DEFAULT_SUGGEST_DOMAIN)+
                          mInstance.getStringKey(SUGGEST_URL, DEFAULT_SUGGEST_URL);
    }
    
    public static String getTaobaoName() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_TAOBAO_PACKAGE;
        }
        return mInstance.getStringKey(TAOBAO_PACKAGE, DEFAULT_TAOBAO_PACKAGE);
    }
    
    public static JSONObject getSuggestParam() {
        JSONObject suggetParam = null;
        
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return new JSONObject();
        }
        String param = mInstance.getStringKey(SUGGEST_PARAM, DEFAULT_SUGGEST_PARAM);
        // Stored text that is not valid JSON yields an empty JSONObject instead of an exception.
        try {
            suggetParam = new JSONObject(param);
        } catch (JSONException e) {
            suggetParam = new JSONObject();
            e.printStackTrace();
        }
        
        return suggetParam;
    }
    
    public static String getTaobaoDownloadUrl() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_TAOBAO_DOWNLOAD;
        }else{
            return mInstance.getStringKey(TAOBAO_DOWNLOAD_URL, DEFAULT_TAOBAO_DOWNLOAD);
        }
    }
    
    public static String getCategoryImgUrl() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_CATEGORY_IMG;
        }else{
            return mInstance.getStringKey(CATEGORY_IMG_URL, DEFAULT_CATEGORY_IMG);
        }
    }
    
    public static String getTaokePrefix() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_TAOKE_PREFIX;
        }else{
            return mInstance.getStringKey(TAOKE_PREFIX, DEFAULT_TAOKE_PREFIX);
        }
    }
    
    public static String getTaobaoSubfix() {
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_TAOBAO_SUBFIX;
        }else{
            return mInstance.getStringKey(TAOBAO_SUBFIX, DEFAULT_TAOBAO_SUBFIX);
        }
    }
    
    public static String getLoadingUrl(){
        if(mInstance == null) {
            OtzLog.e("ServerConfigPrefrence not init!");
            return DEFAULT_LOADING_URL;
        }else{
            return mInstance.getStringKey(LOADING_URL, DEFAULT_LOADING_URL);
        }
    }
}
