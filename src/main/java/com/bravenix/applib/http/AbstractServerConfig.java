/*
 * Declares the setting key names and the abstract typed get and set accessors that an app
 * implements to supply server settings. LibConnector reads SERVER_DOMAIN to prefix request paths,
 * and WebUtil reads IMAGE_UA to choose the User-Agent for image downloads.
 */
package com.bravenix.applib.http;

abstract public class AbstractServerConfig {
    static public final String SERVER_DOMAIN = "serverDomain";
    
    static public final String IMAGE_UA = "imageUserAgent"; 
    static public final String TAOBAO_PACKAGE = "taobaoPackage";
    public static final String DEFAULT_TAOBAO_PACKAGE="com.taobao.taobao";
    
    /**
     * 24*60*60*1000 = 86,400,000 ms, stored as a float; the value fits a float's 24-bit mantissa
     * exactly.
     */
    public static final float DEFAULT_EXPIRE_TIME=24*60*60*1000;//1天有效
    
    
    abstract public String getStringKey(String key);
    abstract public void setStringKey(String key, String value);
    abstract public float getFloatKey(String key);
    abstract public float getFloatKey(String key,float defval);
    abstract public void setFloatKey(String key, float value);
    abstract public boolean getBooleanKey(String key);
    abstract public boolean getBooleanKey(String key,boolean defval);
    abstract public void setBooleanKey(String key, boolean value);
    abstract public String getStringKey(String key, String defvalue);
}
