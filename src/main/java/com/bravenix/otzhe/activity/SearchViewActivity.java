/*
 * Runs the search screen: a search box in the action bar plus a list of past searches loaded from
 * the server. Typing shows a suggestion list, and clearing the text hides it. The history is
 * fetched once in onCreate, and the clear link calls the delete endpoint; both replies go through
 * show_search_history. That method swaps between an empty-state message and the list, and tapping
 * a row starts a keyword search with its text.
 */
package com.bravenix.otzhe.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.component.SuggestListView;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.bravenix.otzhe.utils.SearchUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchViewActivity extends OtzheActivity{

    /**
     * Shown in place of mListView when the history has no entries.
     */
    private TextView mAlertView;
    private ListView mListView;

    private SuggestListView mSuggestView;
    private final static String TAG = "OTZ-SearchView";
    /**
     * Both paths go to ItemLoader with an empty JSON body.
     */
    private String url = "/get_search_his";//获取历史记录
    private String clearUrl = "/del_search_his";//清空历史记录
    private ActionBarController mBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_view);
        ActionBarConfig config = new ActionBarConfig();
        config.setUseSearchView(true);
        config.setUseFilter(false);

        mBar = new ActionBarController(this, getSupportActionBar(), config);


        get_history();

        mBar.setOnClickBackListener(new ActionBarController.onClickBackListener(){
            @Override
            public void onBack() {
                finish();
            }
        });

        mSuggestView = (SuggestListView)findViewById(R.id.suggest_listview);

        // An empty query hides the suggestion view. Any other text shows it and passes the query
        // to dragSuggest on every change.
        mBar.setOnTextChangeListener(new ActionBarController.onTextChangeListener(){

            //自动提示
            @Override
            public void onTextChange(String query) {
                OtzLog.d(TAG, query + " isEmpty " + TextUtils.isEmpty(query));
                if (TextUtils.isEmpty(query)) {
                    mSuggestView.setVisibility(View.GONE);
                }else {
                    mSuggestView.setVisibility(View.VISIBLE);
                    mSuggestView.dragSuggest(query);
                }

            }
        });

        TextView clearHis = (TextView)findViewById(R.id.clear_history);
        clearHis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear_history();
            }

        });

        // show_search_history reads mListView and mAlertView when it renders a reply.
        mListView = (ListView)findViewById(R.id.history_list);
        mAlertView = (TextView)findViewById(R.id.history_null);
    }

    //清空
    private void clear_history() {
        // The list that comes back is rendered by the same path as a fresh load. fault is empty,
        // so a failed clear leaves the screen as it was.
        ItemLoader loader = new ItemLoader(this,clearUrl,(new JSONObject()),new ItemLoader.SearchResult(){

            @Override
            public void fault(int code, Object ctx) {

            }

            @Override
            public void result(ArrayList<JSONArray> words,
                               Object context) {
                show_search_history(words);
            }
        });
        loader.clearHistory();
    }
    /**
     * Same pattern as clear_history, but calls gethistory on the history path; failures are
     * ignored and nothing is shown.
     */
    private void get_history() {
        ItemLoader loader = new ItemLoader(this,url,(new JSONObject()),new ItemLoader.SearchResult(){

            @Override
            public void fault(int code, Object ctx) {

            }
            @Override
            public void result(ArrayList<JSONArray> words,
                               Object context) {
                show_search_history(words);
            }
        });
        loader.gethistory();

    }

    //显示历史记录
    private void show_search_history(ArrayList<JSONArray> words) {
        // Zero entries show the alert and hide the list; otherwise the alert is hidden and the
        // list is rebuilt from scratch.
        if(words.size() ==0){
            mAlertView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }else{
            mAlertView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            final ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < words.size(); i++) {
                try{
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Each entry is a JSONArray whose first element is the displayed word. An
                    // entry whose index 0 cannot be read is logged and skipped, so listItem can be
                    // shorter than words.
                    map.put("history_txt", words.get(i).get(0));
                    listItem.add(map);
                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            //使用SimpleAdapter填充数据到每个item
            SimpleAdapter historyAdapter = new SimpleAdapter(this, listItem,
                    R.layout.search_history,
                    new String[] {"history_txt"},
                    new int[] {R.id.search_history});
            // The adapter binds the "history_txt" key of each map to the R.id.search_history view
            // in each row.
            mListView.setAdapter(historyAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index,
                                        long id) {
                    OtzLog.d(TAG,"click "+index);
                    // The index refers to listItem, the same list the adapter shows, so skipped
                    // entries do not shift which word a tap sends.
                    SearchUtils.startKeywordSearch(view.getContext(),(String)listItem.get(index).get("history_txt"));
                }
            });
        }
    }
}
