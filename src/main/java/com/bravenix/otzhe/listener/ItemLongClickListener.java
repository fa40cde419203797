/*
 * Shows a full-screen share popup when a grid or list item is long-pressed, and passes taps on its
 * entries to the Share helpers. onLongClick reads the item from the pressed view's adapter tag. It
 * builds the popup view and PopupWindow once and reuses them afterwards, retagging the four share
 * entries with the current item each time. onClick reads that item back from the tapped entry's
 * tag, so the entries always act on the item pressed last. The width and height measured on the
 * first long press go to every share call.
 */
package com.bravenix.otzhe.listener;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.ItemListAdapter;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.utils.Item;
import com.bravenix.otzhe.utils.Share;
import com.bravenix.otzhe.utils.SingleItem;

public class ItemLongClickListener implements View.OnLongClickListener, View.OnClickListener {
	public enum Type {
		GRID,
		LIST
	}
	/**
	 * Used both as view ids for the entries built in addShareEntry and as switch cases in onClick,
	 * so they must not collide with ids inside the popup layout.
	 */
	private static final int SHARE_WEIXIN = 1001;
	private static final int SHARE_MOMENTS = 1002;
	private static final int SHARE_WEIBO = 1003;
	private static final int SHARE_QQ = 1004;
	private View popView;
	private PopupWindow popupWindow;
	/**
	 * Decides which adapter's ItemTag the pressed view's tag is cast to, and which Item width
	 * helper measures the share image.
	 */
	private Type typ = Type.GRID;
	/**
	 * Zero means not measured yet; it is set on the first long press and kept for the life of this
	 * listener.
	 */
	private int width = 0;
	private int height = 0; 

	public ItemLongClickListener(Type typ) {
		this.typ = typ;
	}
	@Override
	public boolean onLongClick(View v) {
		OtzLog.i("on long click", v.getContext().toString());
		// Measured only once and then cached. Height is always set equal to width, so the shared
		// image size is square.
		if(width == 0) {
			if(typ == Type.GRID) {
				width = Item.getGridItemWidth(v.getContext());
				height = width;
			} else {
				width = Item.getListItemWidth(v.getContext());
				height = width;
			}
		}

		SingleItem t;
		// The view's tag must be the ItemTag of the adapter matching this type, or the cast
		// throws.
		if(typ == Type.GRID) {
			ItemListGridAdapter.ItemTag tag = (ItemListGridAdapter.ItemTag) v.getTag();
			t = tag.tag;
		} else {
			ItemListAdapter.ItemTag tag = (ItemListAdapter.ItemTag) v.getTag();
			t = tag.tag;
		}
		
		LayoutInflater inflater = LayoutInflater.from(v.getContext());
		// The first press inflates the popup and creates the entries; later presses only retag the
		// existing entries with the newly pressed item.
		if(popView == null) {
			popView = getPopView(inflater, t);
		} else {
			setMenuTags(popView, t, false);
		}
		if(popupWindow == null) {
			// Full-screen, focusable and outside-touchable, so the popup covers the list and takes
			// taps and key events; it is created once around the first popView.
			popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.color.transparent));
			popupWindow.update();
		}
		// Keeps a repeated long press from showing a window that is already visible.
		if(!popupWindow.isShowing()) {
			popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}
	
	/**
	 * Appends one share entry to a row: a TextView with its icon drawn above the label, sized from
	 * dimension resources, given a fixed id and this listener as click handler. The row must be a
	 * LinearLayout.
	 */
	private void addShareEntry(View row, String name, int resourceId, boolean isleft, boolean isright, int id) {
		TextView v = new TextView(row.getContext());
		v.setText(name);
		Drawable imgicon = row.getContext().getResources().getDrawable(resourceId);
		int icon_size = row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_icon_size);
        imgicon.setBounds( 0, 0, icon_size, icon_size);
        v.setCompoundDrawables(null, imgicon, null, null);
        
		int screen_width = row.getContext().getResources().getDisplayMetrics().widthPixels;
		// Gap between three icons across the screen: width minus both outer margins and three icon
		// widths, split into two gaps. For example, 1080 px wide with 40 px margins and 120 px
		// icons gives (1080 - 80 - 360) / 2 = 320 px.
		int interval = (screen_width - row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_icon_margin) * 2 - row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_icon_size) * 3) / 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margintop = row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_margin_top);
		int bottom = row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_margin_bottom);
		int left = isleft ? row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_icon_margin) : 0;
		// A leftmost entry gets the outer margin on its left and a rightmost entry gets it on its
		// right; any other entry gets the interval on its right. A three-entry row therefore spans
		// the screen, and the lone entry in line2 lines up under the first column.
		params.setMargins(left, margintop, isright ? row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_icon_margin) : interval, bottom);
		int paddingpixel = row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_icon_padding);
		v.setCompoundDrawablePadding(paddingpixel);
		v.setGravity(Gravity.CENTER_HORIZONTAL);
		v.setBackgroundResource(R.drawable.label_selector);
		int pixel = row.getContext().getResources().getDimensionPixelSize(R.dimen.itemshare_item_size);
		// The pixel dimension is turned into sp and then set with the sp unit, so the label ends
		// up at about that pixel size.
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.px2sp(row.getContext(), pixel));
		v.setTextColor(row.getContext().getResources().getColor(R.color.itemshare_item_font_color));
		v.setId(id);
		v.setOnClickListener(this);
		((LinearLayout)row).addView(v, params);
	}
	
	/**
	 * With init true it also dims the background, builds both rows and sets click handling on the
	 * root and content. It must run once with init true before any call with init false, because
	 * the lookups by share id below need the entries to exist.
	 */
	private void setMenuTags(View v, SingleItem t, boolean init) {
		if(init) {
			// Alpha 153 out of 255 leaves the popup background about 60% opaque.
			v.getBackground().setAlpha(153);
			LinearLayout line1 = (LinearLayout)v.findViewById(R.id.itemshare_icon_line1);
			LinearLayout line2 = (LinearLayout)v.findViewById(R.id.itemshare_icon_line2);
//		    手机微信好友 ，手机朋友圈，微博，QQ
			addShareEntry(line1, v.getContext().getString(R.string.share_to_weixin_friends), R.drawable.invite_friend5, true, false, SHARE_WEIXIN);
			addShareEntry(line1, v.getContext().getString(R.string.share_to_weixin_moments), R.drawable.invite_friend1, false, false, SHARE_MOMENTS);
			addShareEntry(line1, v.getContext().getString(R.string.share_to_weibo), R.drawable.invite_friend3, false, true, SHARE_WEIBO);
			addShareEntry(line2, v.getContext().getString(R.string.share_to_qq), R.drawable.invite_friend4, true, false, SHARE_QQ);

		    // The root takes taps outside the content; the content has its own listener, so taps
		    // on it are consumed there and do not reach the root.
		    v.setOnClickListener(this);
		    View view = v.findViewById(R.id.itemshare_content);
		    view.setOnClickListener(this);
		}
	    TextView shareToWeixin = (TextView)v.findViewById(SHARE_WEIXIN);
	    TextView shareToMoments = (TextView)v.findViewById(SHARE_MOMENTS);
	    TextView shareToQQ = (TextView)v.findViewById(SHARE_QQ);
	    TextView shareToWeibo = (TextView)v.findViewById(SHARE_WEIBO);
	    // onClick reads the shared item from these tags, so they are reset on every long press.
	    shareToWeixin.setTag(t);
	    shareToMoments.setTag(t);
	    shareToQQ.setTag(t);
	    shareToWeibo.setTag(t);
	}
	private View getPopView(LayoutInflater inflater, SingleItem t) {
		View v = inflater.inflate(R.layout.item_share_popwindow, null);
		setMenuTags(v, t, true);
		return v;
	}
	@Override
	public void onClick(View v) {
		SingleItem t = (SingleItem) v.getTag();
		switch(v.getId()) {
		// A tap on the view with this id closes the popup without sharing.
		case R.id.itemshare_pop_main:
			OtzLog.i("share", "main");
			popupWindow.dismiss();
			break;
		// Only logged, so a tap inside the content area leaves the popup open.
		case R.id.itemshare_content:
			OtzLog.i("share", "content");
			break;
		case SHARE_WEIXIN:
			OtzLog.i("share", "weixin");
			// A result of 1 shows the not-installed toast; the popup is dismissed either way.
			if(1 == Share.shareToWeixin(v.getContext(), t, "Wechat", width, height, typ == Type.GRID))
				Util.toastMsg(v.getContext().getString(R.string.weixin_not_installed), v.getContext());
			popupWindow.dismiss();
			break;
		case SHARE_MOMENTS:
			OtzLog.i("share", "moments");
			if(1 == Share.shareToWeixin(v.getContext(), t, "WechatMoments", width, height, typ == Type.GRID))
				Util.toastMsg(v.getContext().getString(R.string.weixin_not_installed), v.getContext());
			popupWindow.dismiss();
			break;
		case SHARE_WEIBO:
			if(1 == Share.shareToWeibo(v.getContext(), t, width, height, typ == Type.GRID))
				Util.toastMsg(v.getContext().getString(R.string.weibo_not_installed), v.getContext());
			OtzLog.i("share", "weibo");
			popupWindow.dismiss();
			break;
		case SHARE_QQ:
			OtzLog.i("share", "qq");
			// The entry's context must be an Activity here, or the cast throws.
			if(1 == Share.shareToQQ((Activity) v.getContext(), t, width, height, typ == Type.GRID))
				Util.toastMsg(v.getContext().getString(R.string.qq_not_installed), v.getContext());
			popupWindow.dismiss();
			break;
		}
	}
}
