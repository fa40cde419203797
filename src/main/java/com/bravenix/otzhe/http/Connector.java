/*
 * Sends GET requests through WebTask. doGet targets the configured server domain and adds the
 * device id, plus the username when set. doGetSug targets the configured suggest URL and doGetXml
 * the URL passed in, and neither adds those identity fields.
 */
package com.bravenix.otzhe.http;

import android.content.Context;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.WebTask;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Connector extends LibConnector {

    public Connector(Context context) {
        super(context, ServerConfigPrefrence.getInstance(context));
    }

    public void doGet(String url, JSONObject param, ResponseCallback callback,
            String fmt) {
        try {
            // Writes into the caller's param object, so param must be non-null and keeps the added
            // fields after the call.
            param.put("did", um.getDeviceid());
            if (um.getUsername() != null) {
                param.put("username", um.getUsername());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new WebTask(ServerConfigPrefrence.getServerDomain() + url, param,
                callback, fmt, null).execute(url);
    }

    public void doGetSug(String word, ResponseCallback callback, String fmt) {
        JSONObject queryParam = ServerConfigPrefrence.getSuggestParam();
        @SuppressWarnings("unchecked")
        Iterator<String> it = queryParam.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Only the first parameter whose template value is exactly "%s" receives the word;
                // e.g. {"q":"%s","n":"10"} becomes {"q":<word>,"n":"10"}.
                if (queryParam.getString(key).equals("%s")) {
                    queryParam.put(key, word);
                    break;
                }
            } catch (JSONException e) {
                continue;
            }
        }
        String url = ServerConfigPrefrence.getSuggestURL();
        new WebTask(url, queryParam, callback, fmt, null).execute(url);
    }

    public void doGetXml(String url, JSONObject param, ResponseCallback callback) {
        new WebTask(url, param, callback, "xml", null).execute(url);
    }

}
