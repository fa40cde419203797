/*
 * Drives the app from SplashActivity through each guide page into MainActivity against the test
 * server, waits until the index tab has loaded banners and list items, then prints visible texts
 * and renders the window to target/start-screen.png. Robolectric does not start activities itself,
 * so the splash's started intent is read and MainActivity is built from it.
 */
package com.bravenix.otzhe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bravenix.otzhe.activity.MainActivity;
import com.bravenix.otzhe.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a user would, from its launcher activity through the first-run guide
 * into the main screen, against the server stand-in, then prints the screen's texts and saves a
 * picture of it. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void run() throws Exception {
		// Must run before any activity so the app reads this server's address.
		System.out.println("server stand-in at " + StandIn.point().baseUrl());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the looper clock 4 seconds so the splash's delayed messages run and the guide
		// shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ViewPager guide = (ViewPager) splash.findViewById(R.id.splash_ad);
		// Visits every guide page, ending on the last one before the tap.
		for (int page = 0; page < guide.getAdapter().getCount(); page++) {
			guide.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
		}
		tap(guide);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("guide entered " + next.getComponent().getClassName());

		// Built from the guide's intent so MainActivity gets its extras.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final View screen = main.getWindow().getDecorView();
		// Ready once some ViewPager has a non-empty adapter and some list shows more than two
		// rows.
		StandIn.waitUntil("the index tab's banners and items", () -> {
			List<View> views = views(screen);
			boolean banners = false, items = false;
			for (View v : views) {
				banners |= v instanceof ViewPager && ((ViewPager) v).getAdapter() != null && ((ViewPager) v).getAdapter().getCount() > 0;
				items |= v instanceof AbsListView && ((AbsListView) v).getChildCount() > 2;
			}
			return banners && items;
		});
		// Runs messages due within another second before texts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("---- " + main.getClass().getSimpleName() + " shows:");
		for (View v : views(screen)) {
			// Skips hidden and empty texts.
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
				System.out.println(((TextView) v).getText());
			}
		}
		// Measures at the window's current size so the drawing matches the laid-out screen.
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screen saved to " + png);
	}

	/** Taps the page the guide shows. */
	private static void tap(ViewPager guide) {
		for (int i = 0; i < guide.getChildCount(); i++) {
			View page = guide.getChildAt(i);
			// The page in view has its left edge at the scroll offset: with 720 px pages, at item
			// 2 scrollX is 1440. If no child matches, nothing is clicked.
			if (page.getLeft() - guide.getScrollX() == 0) {
				page.performClick();
				return;
			}
		}
	}

	/**
	 * Breadth-first: the list grows as children are appended, and the index loop reaches them too.
	 * The root comes first.
	 */
	private static List<View> views(View root) {
		List<View> all = new ArrayList<View>();
		all.add(root);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) all.get(i);
				for (int c = 0; c < g.getChildCount(); c++) {
					all.add(g.getChildAt(c));
				}
			}
		}
		return all;
	}
}
