package com.brivimex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Drives the app as a person would: search, tap a robot, press the robot's keys. */
public class Driver {

	public static BtActivity searched() {
		return search(Robolectric.buildActivity(BtActivity.class).setup().get());
	}

	/** Taps the search label, with location allowed, and waits until the search ends. */
	public static BtActivity search(final BtActivity bt) {
		shadowOf(bt.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		bt.findViewById(R.id.layout_research).performClick();
		final TextView label = (TextView) bt.findViewById(R.id.textView_search);
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				return label.getText().toString().equals(bt.getString(R.string.search));
			}
		});
		return bt;
	}

	/** Saves system settings as SystemSettingsActivity returns them to BtActivity. */
	public static void settings(BtActivity bt, int systemId, String password) {
		bt.findViewById(R.id.systemsettings).performClick();
		shadowOf(bt).receiveResult(shadowOf(bt).getNextStartedActivity(), android.app.Activity.RESULT_OK, new android.content.Intent()
				.putExtra("SYSTEMID", systemId).putExtra("PASSWORD", password).putExtra("CLEARLIST", Global.NOT_CLEAR_LIST));
	}

	/** Taps the robot at a row of BtActivity's list and starts the screen it opens. */
	public static ActivityController<ElinkActivity> tap(BtActivity bt, int row) {
		ListView list = (ListView) bt.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(row);
		return Robolectric.buildActivity(ElinkActivity.class, shadowOf(bt).getNextStartedActivity()).setup();
	}

	public static String screen(ElinkActivity elink) {
		ElinkActivity.ScreenView view = (ElinkActivity.ScreenView) ((FrameLayout) elink.findViewById(R.id.screen)).getChildAt(0);
		StringBuilder text = new StringBuilder();
		for (ScreenItem item : view.items)
			text.append(item.type == 9 ? "" + (char) item.c : item.type == 1 ? item.strData + "\n" : "");
		return text.toString();
	}

	public static void awaitScreen(final ElinkActivity elink, final String shown) {
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen(elink).contains(shown);
			}
		});
	}

	/** Whether an alert dialog with this message was shown. */
	public static boolean shown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
				return true;
		return false;
	}

	/** Whether a dialog with this title was shown. */
	public static boolean shownTitle(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (title.equals(String.valueOf(shadowOf(dialog).getTitle())))
				return true;
		return false;
	}

	/** A short press of a robot key, as the key button's touch listener gets it. */
	public static void press(ElinkActivity elink, int keyId) {
		View key = elink.findViewById(keyId);
		long now = SystemClock.uptimeMillis();
		elink.onTouch(key, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		elink.onTouch(key, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}
}
