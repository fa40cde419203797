/*
 * Shows search-word suggestions for a keyword in a list and starts a keyword search when one is
 * tapped. dragSuggest asks SuggestLoader for suggestions. Its result callback turns them into a
 * string array, and showSuggest puts a new adapter on the list, replacing any earlier one.
 */
package com.bravenix.otzhe.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.SuggestWordAdapter;
import com.bravenix.otzhe.http.SuggestLoader;
import com.bravenix.otzhe.utils.SearchUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestListView extends RelativeLayout{
    private ListView mListView;
    private AdapterView.OnItemClickListener mLsn;

    public SuggestListView(Context context) {
        super(context);
        init();
    }

    public SuggestListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SuggestListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.search_suggest, this);
        mListView=(ListView)findViewById(R.id.suggest_list);
        // Built once and reattached with each new adapter; the tapped word is read from the row
        // view's tag.
        mLsn=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String word=(String)view.getTag();
                SearchUtils.startKeywordSearch(getContext(), word);
            }
        };
    }

    public void dragSuggest(String keyword){
        SuggestLoader sLoader=new SuggestLoader(getContext(), keyword, new SuggestLoader.SuggestResult() {
            // Each suggestion is itself a JSON array whose first string is the word; an entry that
            // fails to parse leaves null in its slot.
            @Override
            public void result(JSONArray suggests, Object context) {
                OtzLog.d("OTZ-sug",suggests.toString());
                String[] arrs=new String[suggests.length()];
                for(int i=0;i<suggests.length();i++){
                    try {
                        JSONArray sug=suggests.getJSONArray(i);
                        arrs[i]=sug.getString(0);
                    } catch (JSONException e) {

                    }
                }
                showSuggest(arrs);
            }

            // On failure nothing changes, so the list keeps whatever it showed before.
            @Override
            public void fault(int code, Object context) {

            }
        });
        sLoader.getSuggest();
    }

    private void showSuggest(String[] sug){
        SuggestWordAdapter adapter=new SuggestWordAdapter(getContext(),sug);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(mLsn);
    }
}
