package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MapNetworkTest {

	static <T extends View> ArrayList<T> onMap(Activity map, Class<T> type) {
		ArrayList<T> views = new ArrayList<T>();
		Map view = (Map) map.findViewById(R.id.map);
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i).getClass() == type)
				views.add(type.cast(view.getChildAt(i)));
		return views;
	}

	static String labels(Activity map) {
		TreeSet<String> labels = new TreeSet<String>();
		for (TextView label : onMap(map, TextView.class))
			if (label.getText().toString().trim().length() > 0 && label.getPaddingLeft() == 10)
				labels.add(label.getText().toString());
		return labels.toString();
	}

	/** Opens the map from BtActivity with system id 0 and enters the system id in its dialog. */
	static ActivityController<MapNetworkActivity> mapFromStart(String systemId) {
		BtActivity bt = Driver.searched();
		bt.findViewById(R.id.systemsettings).performClick();
		shadowOf(bt).receiveResult(shadowOf(bt).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("SYSTEMID", 0).putExtra("PASSWORD", "phone1").putExtra("CLEARLIST", Global.NOT_CLEAR_LIST));
		bt.findViewById(R.id.switchMap).performClick();
		Intent intent = shadowOf(bt).getNextStartedActivity();
		ActivityController<MapNetworkActivity> controller = Robolectric.buildActivity(MapNetworkActivity.class, intent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bt.getString(R.string.selectSystemId), shadowOf(dialog).getTitle().toString());
		((AutoCompleteTextView) shadowOf(dialog).getView()).setText(systemId);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.step(10);
		return controller;
	}

	/** Selects a reachable node in the list and taps connect. */
	static void connect(MapNetworkActivity map, int id) {
		ExpandableListView list = (ExpandableListView) map.findViewById(R.id.mapList);
		map.findViewById(R.id.listDevices).performClick();
		list.expandGroup(1);
		int index = 0;
		while (((Device) list.getExpandableListAdapter().getChild(1, index)).getDeviceID() != id)
			index++;
		list.performItemClick(null, 2 + index, 0);
		Await.until(() -> map.findViewById(R.id.btnConnectionDevice).isEnabled()
				&& map.findViewById(R.id.btnConnectionDevice).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.btnConnectionDevice).performClick();
	}

	@Test
	public void theMapFindsTheSystemsNodesAndDrawsTheirLinksAfterConnecting() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MapNetworkActivity> controller = mapFromStart("160");
		MapNetworkActivity map = controller.get();
		assertEquals(map.getString(R.string.Network) + " 160", ((TextView) map.findViewById(R.id.screenTitle)).getText().toString());
		Await.until(() -> labels(map).equals("[11, 12]"));

		connect(map, 11);
		Await.until(() -> onMap(map, NeighborLine.class).size() == 6);
		assertEquals("[11, 12, 13]", labels(map));
		TreeSet<Integer> lqi = new TreeSet<Integer>();
		for (NeighborLine line : onMap(map, NeighborLine.class))
			lqi.add(line.getLqi());
		assertEquals("[-25, -18, -10]", lqi.toString());

		map.findViewById(R.id.radioButtonRssi).performClick();
		assertEquals(0, onMap(map, NeighborLine.class).size());
		assertEquals(2, onMap(map, RssiLine.class).size());

		ExpandableListView list = (ExpandableListView) map.findViewById(R.id.mapList);
		assertEquals(11, ((Device) list.getExpandableListAdapter().getChild(0, 0)).getDeviceID());
		assertEquals(13, ((Device) list.getExpandableListAdapter().getChild(2, 0)).getDeviceID());
		assertTrue(list.getExpandableListAdapter().getChildrenCount(1) >= 1);
		controller.pause().stop().destroy();
	}

	@Test
	public void cancellingTheSystemIdDialogClosesTheMap() {
		BtActivity bt = Driver.searched();
		bt.findViewById(R.id.systemsettings).performClick();
		shadowOf(bt).receiveResult(shadowOf(bt).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("SYSTEMID", 0).putExtra("PASSWORD", "phone1").putExtra("CLEARLIST", Global.NOT_CLEAR_LIST));
		bt.findViewById(R.id.switchMap).performClick();
		ActivityController<MapNetworkActivity> controller = Robolectric.buildActivity(MapNetworkActivity.class, shadowOf(bt).getNextStartedActivity()).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Await.step(10);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}
}
