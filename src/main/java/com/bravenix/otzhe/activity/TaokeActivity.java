/*
 * Shows a product link in a WebView and, when an item id is given, tries to hand the item off to
 * the external app that PackageUtils checks for. With an item id and an installed app at or above
 * the configured version, a 30-second CountDownTimer updates a label every second and then calls
 * safeToTaobao. With an installed app below that version, it hands off at once. Otherwise the page
 * simply stays in the WebView. TaokeWebViewClient intercepts navigations to configured URL
 * prefixes and either hands them to the app or rewrites them. finish cancels the timer so it
 * cannot fire after the activity closes.
 */
package com.bravenix.otzhe.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.applib.utils.PackageUtils;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.stats.Event;
import com.umeng.analytics.MobclickAgent;

public class TaokeActivity extends OtzheActivity {
	private static String TAG = "OTZ-taoke";
	private WebView mWebView;
	private boolean isTaobaoInstalled;
	private boolean isSupportVersion;
	private String taoke_url;
	private String item_id;
	private String taobaoDownloadUrl;
	private CountDownTimer mTimer;
	private TextView mAutoView;
	private String taobaoSubfix;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_taoke);

		// An empty or missing item_id switches the screen to plain browsing mode further down;
		// taoke_link is loaded in every mode.
		item_id = getIntent().getStringExtra("item_id");
		taoke_url = getIntent().getStringExtra("taoke_link");
		OtzLog.d(TAG, taoke_url + " " + item_id);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar_bg));

		isTaobaoInstalled = PackageUtils.isTaobaoAppInstalled(this,
				ServerConfigPrefrence.getInstance(getApplicationContext()));
		int tbVersion = PackageUtils.getTaobaoVersion(this,
				ServerConfigPrefrence.getInstance(getApplicationContext()));
		// The configured float is truncated to int, so a threshold of 3.9 becomes 3 and an
		// installed version 3 counts as supported.
		int spttbVersion = (int) ServerConfigPrefrence.getInstance(getApplicationContext())
				.getFloatKey(ServerConfigPrefrence.TAOBAO_SUPPORT_VERSION,
						ServerConfigPrefrence.DEFAULT_TAOBAO_SUPPORT_VERSION);
		isSupportVersion = tbVersion >= spttbVersion;

		taobaoSubfix = ServerConfigPrefrence.getTaobaoSubfix();
		taobaoDownloadUrl = ServerConfigPrefrence.getTaobaoDownloadUrl();

		mWebView = (WebView) findViewById(R.id.taoke_webview);
		mAutoView = (TextView) findViewById(R.id.loading_seconds);
		WebSettings mSetting = mWebView.getSettings();
		mSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		mSetting.setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new TaokeWebViewClient(this));

		// Downloads are not handled inside the WebView; the URL is passed to any app that accepts
		// ACTION_VIEW.
		mWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// There are three modes: no item id means browse only and take an optional title from the
		// extras; a supported app starts the countdown; an installed but unsupported app hands off
		// immediately.
		if (TextUtils.isEmpty(item_id)) {
			findViewById(R.id.taoke_loading).setVisibility(View.GONE);
			String title = getIntent().getStringExtra("title");
			if (title != null) {
				getSupportActionBar().setTitle(title);
			}
		} else if (isTaobaoInstalled && isSupportVersion) {
			mTimer = new CountDownTimer(30000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Whole seconds are truncated, so 12500 ms remaining shows "12".
					String second = String.valueOf(millisUntilFinished / 1000);
					mAutoView.setText(String.format(getResources().getString(
							R.string.loding_seconds_txt), second));
				}

				@Override
				public void onFinish() {
					safeToTaobao();
				}
			};
			mTimer.start();
		} else {
			if (isTaobaoInstalled) {
				safeToTaobao();
			} else {
				findViewById(R.id.taoke_loading).setVisibility(View.GONE);
			}
		}
		// This runs in every branch, including right after safeToTaobao has called finish.
		mWebView.loadUrl(taoke_url);
	}

	/**
	 * Builds an app URL from item_id and hands it off. If that throws, it stays open and loads the
	 * web URL for the same item instead, hiding the loading overlay.
	 */
	private void safeToTaobao() {
		try {
			Util.startTaobaoByUrl(getApplicationContext(),
					Util.makeAppTaobaoUrlById(item_id));
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
			mWebView.loadUrl(Util.makeTaobaoUrlById(item_id));
			findViewById(R.id.taoke_loading).setVisibility(View.GONE);
		}
	}

	private class TaokeWebViewClient extends WebViewClient {

		private Context mContext;
		private TaokeActivity mActivity;

		public TaokeWebViewClient(TaokeActivity activity) {
			mActivity = activity;
			mContext = activity.getApplicationContext();
		}

		/**
		 * A null result means "hand this URL to the app". A prefixed URL gets that result only
		 * when the app is installed; otherwise recheckUrl may rewrite it. Any other URL is
		 * returned unchanged.
		 */
		public String handleUrlLoad(String url) {
			if (isTaobaoUrl(url)) {
				if (!isTaobaoInstalled) {
					return recheckUrl(url);
				}
				return null;
			}
			return url;
		}

		public String recheckUrl(String url) {
			// A URL containing the configured suffix is replaced by the app download URL; all
			// other URLs pass through unchanged.
			if (url.indexOf(taobaoSubfix) >= 0) {
				return taobaoDownloadUrl;
			}
			return url;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			OtzLog.d(TAG, "overRide " + url);
			String loadUrl = handleUrlLoad(url);
			if (loadUrl == null) {
				try {
					Util.startTaobaoByUrl(mContext, url);
					if (!TextUtils.isEmpty(item_id)) {
						MobclickAgent.onEvent(mContext, Event.EVENT_GOTO_TAOKE);
					}
					mActivity.finish();
				} catch (Exception ex) {
					ex.printStackTrace();
					// If the hand-off throws, the URL goes through the same suffix check used when
					// the app is not installed.
					loadUrl = recheckUrl(url);
				}
			}
			if (loadUrl != null) {
				view.loadUrl(loadUrl);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			OtzLog.d(TAG, "onLoad " + url);
			String loadUrl = handleUrlLoad(url);
			if (loadUrl == null) {
				try {
					Util.startTaobaoByUrl(mContext, url);
					if (!TextUtils.isEmpty(item_id)) {
						MobclickAgent.onEvent(mContext, Event.EVENT_GOTO_TAOKE);
					}
					mActivity.finish();
				} catch (Exception ex) {
					ex.printStackTrace();
					loadUrl = recheckUrl(url);
				}
			}
			if (loadUrl != null) {
				super.onPageStarted(view, loadUrl, favicon);
			}
		}

		private boolean isTaobaoUrl(String url) {
			// The prefixes come as one comma-separated string; "a,b" matches any URL starting with
			// "a" or "b".
			String[] prefixs = ServerConfigPrefrence.getTaokePrefix().split(",");
			for (int i = 0; i < prefixs.length; i++) {
				if (url.startsWith(prefixs[i])) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including home-as-up, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		// mTimer is null unless the countdown branch ran.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.finish();
	}
}
