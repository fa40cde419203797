/*
 * Sends the push binding result held in Baidu.bindResult to the server's /baidu_user path through
 * Connector, which also attaches the device id and username. One instance is created lazily with
 * the first Context passed to getInstance, and later contexts are ignored.
 */
package com.bravenix.otzhe.http;

import android.content.Context;
import android.util.Log;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.utils.Baidu;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMsg {
    public static PushMsg pushMsg = null;
    public static PushMsg getInstance(Context context) {
        if(pushMsg == null) {
            pushMsg = new PushMsg(context);
        }
        return pushMsg;
    }
    
    
    private Context mContext;
    private LibConnector conn;
    public PushMsg(Context context) {
        this.conn = new Connector(context);
        this.mContext = context;

    }
    
    public void send() {
        // Nothing is sent until a binding result exists, so calling send earlier does nothing.
        if(Baidu.bindResult != null) {
            Log.i("baidu result", Baidu.bindResult.toString());
            JSONObject param = new JSONObject();
            try {
                param.put("baidu_result", Baidu.bindResult.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            conn.doGet("/baidu_user", param,new ResponseCallback() {
                
                @Override
                public void resultJsonHandler(JSONObject content) {
                    // Only a status of ok is logged; other statuses, text responses and faults are
                    // ignored, and the request is not retried.
                    try {
                        if(content.getString("status").equals("ok")) {
                            OtzLog.i("baiduinfo", "ok");
                        } 
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void resultHandler(String content) {
                    
                }
                
                @Override
                public void faultHandler(int code) {
                    
                }
            }, "json");
        }
    }


}
