/*
 * Receives ItemLoader page results and updates the list screen. A success fills or extends the
 * adapter, ends a pull-to-refresh or re-enables a tab host, hides the progress views and shows the
 * content. A failure toasts the error and may show the retry view. A failure, or an empty later
 * page, posts an UPDATE to the ScrollHandler. setAdapter and setAutoScrollLoader must be called
 * before results arrive; setView is optional, and without it the view steps are skipped.
 */
package com.bravenix.otzhe.listener;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TabHost;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.ItemsAdapter;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.utils.SingleItem;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ItemLoaderResult extends ItemLoader.ItemResult {

    /**
     * Optional hook run at the end of a successful result, with the raw JSON items and the page
     * number.
     */
    public static abstract class SuccessNotify {
        public abstract void result(ArrayList<JSONObject> items, int pageno);
    }

    private Context ctx;
    private SuccessNotify snotify;
    private View footer;
    private View progressView;
    private View contentView;
    private View retryView;
    private View pView;
    private View.OnClickListener pviewClick;
    private ItemsAdapter itemAdapter;
    private AutoScrollLoader scrollLoader;

    private ScrollHandler handler;

    public ItemLoaderResult(Context ctx, View footer, ScrollHandler handler) {
        this.ctx = ctx;
        this.footer = footer;
        this.handler = handler;
    }

    public void setAdapter(ItemsAdapter adapter) {
        this.itemAdapter = adapter;
    }

    public void setAutoScrollLoader(AutoScrollLoader scrollLoader) {
        this.scrollLoader = scrollLoader;
    }

    public void setView(View progressView, View retryView, View contentView,
            View pView, View.OnClickListener pviewClick) {
        this.progressView = progressView;
        this.retryView = retryView;
        this.contentView = contentView;
        this.pView = pView;
        this.pviewClick = pviewClick;
    }


    /**
     * Page 1 replaces the adapter's items, even with an empty list, and later pages append. An
     * empty later page means no more data: a toast appears only if the scroll loader reports that
     * the list end is visible, and an UPDATE is posted.
     */
    @Override
    public void result(ArrayList<JSONObject> items, int pageno, Object ctx,
            boolean refresh, Map<String, String> extra) {
        footer.setVisibility(View.GONE);

        ArrayList<SingleItem> l_items = SingleItem.fromJson(items);

        if (pageno == 1) {
            itemAdapter.setItems(l_items);
        } else {
            if (items.size() > 0)
                itemAdapter.addItems(l_items);
            else {
                OtzLog.d("item loader", "no more data");
                if (scrollLoader.isTheend()) {
                    Util.toastMsg(this.ctx
                            .getString(R.string.items_no_enough_data), this.ctx);
                }

                Message message = handler.obtainMessage(ScrollHandler.UPDATE);
                handler.removeMessages(ScrollHandler.UPDATE);
                handler.sendMessage(message);
            }
        }

        // The ctx parameter is the request's origin, not the stored context. The
        // PullToRefreshListView test compares the exact class, so a subclass isn't matched, while
        // any TabHost subclass is.
        if (ctx != null) {
            if (ctx.getClass() == PullToRefreshListView.class) {
                PullToRefreshListView listView = (PullToRefreshListView) ctx;
                listView.onRefreshComplete();
            } else if (TabHost.class.isInstance(ctx)) {
                TabHost tabHost = (TabHost) ctx;

                tabHost.setEnabled(true);
            }
        }

        if (progressView != null) {
            if (progressView.getVisibility() != View.GONE)
                progressView.setVisibility(View.GONE);

            // pView is read whenever progressView is set; setView sets both together, so pView
            // must not be null then.
            if (pView.getVisibility() != View.GONE)
                pView.setVisibility(View.GONE);
        }

        if (contentView != null) {
            OtzLog.i("contentview", contentView.toString());
            if (contentView.getVisibility() != View.VISIBLE) {
                OtzLog.i("contentview2", contentView.toString());
                contentView.setVisibility(View.VISIBLE);
            }

        }

        // Runs after the views are updated.
        if (snotify != null) {
            snotify.result(items, pageno);
        }
    }

    @Override
    public void fault(int code, Object context, boolean refresh) {
        footer.setVisibility(View.GONE);
        Util.toastMsg(code, this.ctx);

        Message message = handler.obtainMessage(ScrollHandler.UPDATE);
        handler.removeMessages(ScrollHandler.UPDATE);
        handler.sendMessage(message);

        if (context != null) {
            if (context.getClass() == PullToRefreshListView.class) {
                PullToRefreshListView listView = (PullToRefreshListView) context;
                listView.onRefreshComplete();
            } else if (TabHost.class.isInstance(context)) {
                TabHost tabHost = (TabHost) context;
                tabHost.setEnabled(true);
            }
        }
        if (progressView != null
                && progressView.getVisibility() != View.GONE)
            progressView.setVisibility(View.GONE);

        // Retry appears only if content isn't visible yet, so a failed later page keeps the loaded
        // list. contentView must be set whenever retryView is. pView then gets the retry click
        // listener.
        if (retryView != null && retryView.getVisibility() != View.VISIBLE
                && contentView.getVisibility() != View.VISIBLE) {
            retryView.setVisibility(View.VISIBLE);
            pView.setOnClickListener(pviewClick);
        }
    }

    public SuccessNotify getSnotify() {
        return snotify;
    }

    public void setSnotify(SuccessNotify snotify) {
        this.snotify = snotify;
    }
}
