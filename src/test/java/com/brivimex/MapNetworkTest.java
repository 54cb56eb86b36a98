/*
 * Drives the network map screen end to end under Robolectric, against the simulated robot network
 * held in RobotStandIn. The map is started the way the app starts it, from BtActivity or from the
 * remote screen. The static helpers read the map's state from its views: onMap and labels scan the
 * Map view's children, and reachable and connectedId read the grouped device list. connect,
 * mapFromStart and connectedMap chain the clicks needed to reach a connected map. Results that
 * arrive later are polled with Await.until, and each test that opens the map ends with close or a
 * controller destroy.
 */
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MapNetworkTest {

	/**
	 * Collects the Map view's children whose class is exactly type; subclasses of type are not
	 * matched, because the check compares classes with == rather than using instanceof.
	 */
	static <T extends View> ArrayList<T> onMap(Activity map, Class<T> type) {
		ArrayList<T> views = new ArrayList<T>();
		Map view = (Map) map.findViewById(R.id.map);
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i).getClass() == type)
				views.add(type.cast(view.getChildAt(i)));
		return views;
	}

	/**
	 * Returns the node labels rendered by a TreeSet, such as "[11, 12]", so the texts come out
	 * sorted as strings and with duplicates dropped. Only non-blank TextViews with a left padding
	 * of 10 count, which keeps out the state and LQI labels at padding 9 and 15.
	 */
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
		Driver.settings(bt, 0, "phone1");
		bt.findViewById(R.id.switchMap).performClick();
		// Robolectric records the intent BtActivity tried to start instead of launching it, so the
		// map is built from that intent.
		Intent intent = shadowOf(bt).getNextStartedActivity();
		ActivityController<MapNetworkActivity> controller = Robolectric.buildActivity(MapNetworkActivity.class, intent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails early if the latest dialog is not the system id prompt, so the id is never typed
		// into another dialog.
		assertEquals(bt.getString(R.string.selectSystemId), shadowOf(dialog).getTitle().toString());
		((AutoCompleteTextView) shadowOf(dialog).getView()).setText(systemId);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.step(10);
		return controller;
	}

	/**
	 * Returns the child index of the device with this id inside group 1, the reachable devices, or
	 * -1 while it is not listed yet; connect polls this until the node appears.
	 */
	static int reachable(ExpandableListView list, int id) {
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(1); i++)
			if (((Device) list.getExpandableListAdapter().getChild(1, i)).getDeviceID() == id)
				return i;
		return -1;
	}

	/** Leaves the map with its back button. */
	static void close(ActivityController<MapNetworkActivity> controller) {
		// The screen's own back button runs first, and only then does the controller take the
		// activity through pause, stop and destroy.
		controller.get().findViewById(R.id.backButton).performClick();
		controller.pause().stop().destroy();
	}

	/** Selects a reachable node in the list and taps connect. */
	static void connect(MapNetworkActivity map, int id) {
		ExpandableListView list = (ExpandableListView) map.findViewById(R.id.mapList);
		map.findViewById(R.id.listDevices).performClick();
		// Expanding group 1 gives its children flat list positions that performItemClick can
		// address.
		list.expandGroup(1);
		Await.until(() -> reachable(list, id) >= 0);
		// Flat positions count group headers. With group 0 collapsed, its header is 0, group 1's
		// header is 1 and its children start at 2, so a node at child index 0 is clicked at
		// position 2.
		list.performItemClick(null, 2 + reachable(list, id), 0);
		// The connect button is pressed only once it is both enabled and visible after the
		// selection.
		Await.until(() -> map.findViewById(R.id.btnConnectionDevice).isEnabled()
				&& map.findViewById(R.id.btnConnectionDevice).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.btnConnectionDevice).performClick();
	}

	@Test
	public void theMapFindsTheSystemsNodesAndDrawsTheirLinksAfterConnecting() {
		// Location is granted up front, so the map searches without asking for permission; the
		// denied case has its own test.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MapNetworkActivity> controller = mapFromStart("160");
		MapNetworkActivity map = controller.get();
		assertEquals(map.getString(R.string.Network) + " 160", ((TextView) map.findViewById(R.id.screenTitle)).getText().toString());
		// Before connecting, only nodes 11 and 12 are found.
		Await.until(() -> labels(map).equals("[11, 12]"));

		connect(map, 11);
		// After connecting, six neighbour lines are drawn and node 13 joins the labels. The set
		// keeps their distinct LQIs, which must be exactly three values.
		Await.until(() -> onMap(map, NeighborLine.class).size() == 6);
		assertEquals("[11, 12, 13]", labels(map));
		TreeSet<Integer> lqi = new TreeSet<Integer>();
		for (NeighborLine line : onMap(map, NeighborLine.class))
			lqi.add(line.getLqi());
		assertEquals("[-25, -18, -10]", lqi.toString());

		// Switching to RSSI mode removes every neighbour line and draws two RSSI lines instead.
		map.findViewById(R.id.radioButtonRssi).performClick();
		assertEquals(0, onMap(map, NeighborLine.class).size());
		assertEquals(2, onMap(map, RssiLine.class).size());

		ExpandableListView list = (ExpandableListView) map.findViewById(R.id.mapList);
		// Group 0 holds the connected node 11, group 2 holds node 13, and group 1 lists at least
		// one reachable node.
		assertEquals(11, ((Device) list.getExpandableListAdapter().getChild(0, 0)).getDeviceID());
		assertEquals(13, ((Device) list.getExpandableListAdapter().getChild(2, 0)).getDeviceID());
		assertTrue(list.getExpandableListAdapter().getChildrenCount(1) >= 1);
		close(controller);
		// The adapter still answers after the activity is destroyed, and reports id 0 for child
		// (0, 0).
		assertEquals(0, list.getExpandableListAdapter().getChildId(0, 0));
	}

	/**
	 * Returns every map label with this left padding, blank ones included; the tests use 9 for
	 * state labels and 15 for LQI labels.
	 */
	static ArrayList<TextView> lineLabels(Activity map, int padding) {
		ArrayList<TextView> labels = new ArrayList<TextView>();
		for (TextView label : onMap(map, TextView.class))
			if (label.getPaddingLeft() == padding)
				labels.add(label);
		return labels;
	}

	@Test
	public void aStateShowsOnTheFirstTapAndShownLqisStayShownWhenTheLinesAreRedrawn() {
		ActivityController<MapNetworkActivity> controller = connectedMap(0);
		MapNetworkActivity map = controller.get();
		// A single tap on the first state label must give it text.
		TextView state = lineLabels(map, 9).get(0);
		state.performClick();
		assertTrue(state.getText().toString().trim().length() > 0);

		map.findViewById(R.id.settingsButton).performClick();
		// LQI labels are switched on and the map is refreshed. Each of the six redrawn lines must
		// then carry a label holding a negative whole number.
		map.findViewById(R.id.lqiCheckBox).performClick();
		Await.until(() -> map.findViewById(R.id.refresh).isClickable());
		map.findViewById(R.id.refresh).performClick();
		Await.until(() -> onMap(map, NeighborLine.class).size() == 6 && lineLabels(map, 15).size() == 6);
		for (TextView lqi : lineLabels(map, 15))
			assertTrue(lqi.getText().toString(), lqi.getText().toString().matches("-\\d+"));
		close(controller);
	}

	@Test
	public void aLostLinkLeavesTheMapWithoutAConnectedNodeAndADestroyedMapStopsListening() {
		ActivityController<MapNetworkActivity> controller = connectedMap(0);
		MapNetworkActivity map = controller.get();
		assertEquals(View.VISIBLE, map.findViewById(R.id.checkboxSaveRecord).getVisibility());
		// Taking node 11 out of range makes the next refresh fail with the impossible-connection
		// toast, after which the record option is hidden.
		RobotStandIn.network.find(160, 11).inRange = false;
		Await.until(() -> map.findViewById(R.id.refresh).isClickable());
		map.findViewById(R.id.refresh).performClick();
		Await.until(() -> map.getString(R.string.impossibleConnection).equals(ShadowToast.getTextOfLatestToast()));
		Await.until(() -> map.findViewById(R.id.checkboxSaveRecord).getVisibility() == View.GONE);

		LelyControlBtConHandler handler = LelyControlBtConHandler.getInstance(map);
		// The handler's observers are counted before destroy, and destroying the map must remove
		// exactly one of them.
		int observers = handler.countObservers();
		controller.pause().stop().destroy();
		assertEquals(observers - 1, handler.countObservers());
	}

	@Test
	public void grantingTheLocationRequestStartsTheMapsSearch() {
		BtActivity bt = Driver.searched();
		// With location denied, the map asks for it when it starts.
		shadowOf(bt.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		bt.findViewById(R.id.switchMap).performClick();
		ActivityController<MapNetworkActivity> controller = Robolectric.buildActivity(MapNetworkActivity.class, shadowOf(bt).getNextStartedActivity()).setup();
		MapNetworkActivity map = controller.get();
		String[] asked = shadowOf(map).getLastRequestedPermission().requestedPermissions;
		// The map's own permission array is answered on request code 0 with two zeros, the value
		// of PERMISSION_GRANTED, one for each permission.
		map.onRequestPermissionsResult(0, asked, new int[] {0, 0});
		Await.until(() -> labels(map).equals("[11, 12]"));
		close(controller);
	}

	@Test
	public void cancellingTheSystemIdDialogClosesTheMap() {
		BtActivity bt = Driver.searched();
		Driver.settings(bt, 0, "phone1");
		bt.findViewById(R.id.switchMap).performClick();
		ActivityController<MapNetworkActivity> controller = Robolectric.buildActivity(MapNetworkActivity.class, shadowOf(bt).getNextStartedActivity()).setup();
		// Cancelling the system id prompt, which appears because system id 0 is set, must finish
		// the map.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Await.step(10);
		assertTrue(controller.get().isFinishing());
		close(controller);
	}

	/** The map as BtActivity starts it for system 160 with the given access level, connected to node 11. */
	static ActivityController<MapNetworkActivity> connectedMap(int level) {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		BtActivity bt = Driver.searched();
		bt.findViewById(R.id.switchMap).performClick();
		// AUTHORIZATION is overwritten on the started intent, so level sets the access of the map
		// under test.
		Intent intent = shadowOf(bt).getNextStartedActivity().putExtra("AUTHORIZATION", level);
		ActivityController<MapNetworkActivity> controller = Robolectric.buildActivity(MapNetworkActivity.class, intent).setup();
		MapNetworkActivity map = controller.get();
		// No settings call is made here, so no system id prompt is handled and the search must
		// find 11 and 12 directly.
		Await.until(() -> labels(map).equals("[11, 12]"));
		connect(map, 11);
		Await.until(() -> onMap(map, NeighborLine.class).size() == 6);
		return controller;
	}

	static int connectedId(MapNetworkActivity map) {
		// Child 0 of group 0 in the device list is the connected node.
		return ((Device) ((ExpandableListView) map.findViewById(R.id.mapList)).getExpandableListAdapter().getChild(0, 0)).getDeviceID();
	}

	@Test
	public void connectingToAnotherNodeRedrawsFromItAndAnUnreachableOneIsImpossible() {
		ActivityController<MapNetworkActivity> controller = connectedMap(0);
		MapNetworkActivity map = controller.get();
		Robot r12 = RobotStandIn.network.find(160, 12);
		connect(map, 12);
		Await.until(() -> connectedId(map) == 12 && onMap(map, NeighborLine.class).size() == 6);
		// The list is read while holding its monitor, so its size and the failure text describe
		// the same contents.
		synchronized (r12.received) {
			assertTrue(r12.received.toString(), r12.received.size() > 0);
		}
		// With both nodes out of range, connecting back to 11, which is still listed from before,
		// must end in the impossible-connection toast.
		r12.inRange = false;
		RobotStandIn.network.find(160, 11).inRange = false;
		connect(map, 11);
		Await.until(() -> map.getString(R.string.impossibleConnection).equals(ShadowToast.getTextOfLatestToast()));
		close(controller);
	}

	@Test
	public void nodeInfoShowsTheConnectedNodePingsAndSavesWithLevelOne() {
		// Level 1 is the access level under which the node info save is expected to reach the
		// robot.
		ActivityController<MapNetworkActivity> controller = connectedMap(1);
		MapNetworkActivity map = controller.get();
		Await.until(() -> map.findViewById(R.id.btnInfoDevice).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.btnInfoDevice).performClick();
		NodeInfo info = (NodeInfo) map.findViewById(R.id.layoutInfo);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("Juno 0011", ((TextView) info.findViewById(R.id.editTextName)).getText().toString());
		assertEquals("11", ((TextView) info.findViewById(R.id.editTextAdress)).getText().toString());
		assertEquals("160", ((TextView) info.findViewById(R.id.editTextSystemId)).getText().toString());
		assertEquals("V3.1.45", ((TextView) info.findViewById(R.id.editTextSoftVersion)).getText().toString());
		// Signal strength is polled rather than asserted at once, unlike the fields above.
		Await.until(() -> ((TextView) info.findViewById(R.id.editTextSignalStrength)).getText().toString().contains("-12"));

		((TextView) info.findViewById(R.id.editTextPing)).setText("12");
		info.findViewById(R.id.buttonPing).performClick();
		Await.until(() -> ((TextView) info.findViewById(R.id.pingStatus)).getText().toString().equals(map.getString(R.string.okPingMessage) + "12"));

		TextView name = (TextView) info.findViewById(R.id.editTextName);
		TextView address = (TextView) info.findViewById(R.id.editTextAdress);
		// Each undo tap reverts one field, latest change first: the first tap restores the address
		// to 11 and the second restores the name.
		name.setText("11");
		address.setText("12");
		info.findViewById(R.id.buttonUndo).performClick();
		assertEquals("11", address.getText().toString());
		info.findViewById(R.id.buttonUndo).performClick();
		assertEquals("Juno 0011", name.getText().toString());

		name.setText("Juno East");
		info.findViewById(R.id.buttonSave).performClick();
		Await.until(() -> RobotStandIn.network.find(160, 11).name.equals("Juno East"));
		close(controller);
	}

	@Test
	public void withSaveAllAChangeStaysPendingWhenAnotherFieldIsReverted() {
		RobotStandIn.network.find(160, 11).mtu = 200;
		ActivityController<MapNetworkActivity> controller = connectedMap(1);
		MapNetworkActivity map = controller.get();
		Await.until(() -> map.findViewById(R.id.btnInfoDevice).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.btnInfoDevice).performClick();
		NodeInfo info = (NodeInfo) map.findViewById(R.id.layoutInfo);
		TextView name = (TextView) info.findViewById(R.id.editTextName);
		TextView password = (TextView) info.findViewById(R.id.passwordvalue);
		View buttons = info.findViewById(R.id.buttonLayout);
		// stored is the password as the panel first shows it; the edits below change it and then
		// restore it.
		String stored = password.getText().toString();
		name.setText("Juno East");
		password.setText(stored + "1");
		password.setText(stored);
		// The button row shows while any field differs from what was loaded. The changed name
		// alone keeps it visible once the password is back to stored, and restoring the name hides
		// it.
		assertEquals(View.VISIBLE, buttons.getVisibility());
		name.setText("Juno 0011");
		assertEquals(View.GONE, buttons.getVisibility());

		password.setText(stored + "1");
		name.setText("Juno East");
		name.setText("Juno 0011");
		// Here the password still differs when the name is restored, so the row must stay visible.
		assertEquals(View.VISIBLE, buttons.getVisibility());
		close(controller);
	}

	@Test
	public void labelsAndRefreshDelayAreKeptForTheNextStart() {
		ActivityController<MapNetworkActivity> controller = connectedMap(0);
		MapNetworkActivity map = controller.get();
		map.findViewById(R.id.settingsButton).performClick();
		map.findViewById(R.id.checkboxDeviceLabelName).performClick();
		// With name labels on, each node label reads its id, a space and its name; node 13 has an
		// empty name, which gives "13 ".
		assertEquals("[11 Juno 0011, 12 Juno 0012, 13 ]", labels(map));
		TextView node = null;
		for (TextView label : onMap(map, TextView.class))
			if (label.getText().toString().startsWith("11 "))
				node = label;
		// x and y are the label's centre in its parent, with its translation included.
		float x = node.getLeft() + node.getTranslationX() + node.getWidth() / 2;
		float y = node.getTop() + node.getTranslationY() + node.getHeight() / 2;
		View zoom = map.findViewById(R.id.zoomLayout);
		// The events are stamped a second past the current uptime, with the move 300 ms after the
		// down and the up 100 ms later.
		long t = android.os.SystemClock.uptimeMillis() + 1000;
		float before = node.getTranslationX();
		zoom.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		zoom.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_MOVE, x + 30, y + 20, 0));
		zoom.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x + 30, y + 20, 0));
		// A drag of 30 px to the right must move the node by 30 px, within 1 px.
		assertEquals(before + 30, node.getTranslationX(), 1f);
		map.findViewById(R.id.buttonAutoPlaceDevicesRefresh).performClick();
		Await.until(() -> map.findViewById(R.id.buttonAutoPlaceDevicesRefresh).isClickable());
		TextView delay = (TextView) map.findViewById(R.id.editTextDelayRefresh);
		delay.requestFocus();
		delay.setText("99999999999");
		delay.clearFocus();
		// An out-of-range delay is replaced by 25 when the field loses focus.
		assertEquals("25", delay.getText().toString());
		delay.requestFocus();
		delay.setText("15");
		delay.clearFocus();
		close(controller);

		// The second map starts from a fresh BtActivity, so the label option and the delay of 15
		// can only come from what the first map kept.
		ActivityController<MapNetworkActivity> again = connectedMapAgain();
		MapNetworkActivity second = again.get();
		assertTrue(((android.widget.CheckBox) second.findViewById(R.id.checkboxDeviceLabelName)).isChecked());
		assertEquals("15", ((TextView) second.findViewById(R.id.editTextDelayRefresh)).getText().toString());
		close(again);
	}

	private static ActivityController<MapNetworkActivity> connectedMapAgain() {
		BtActivity bt = Robolectric.buildActivity(BtActivity.class).setup().get();
		bt.findViewById(R.id.switchMap).performClick();
		return Robolectric.buildActivity(MapNetworkActivity.class, shadowOf(bt).getNextStartedActivity()).setup();
	}

	@Test
	public void fromTheRemoteScreenTheMapStartsConnectedAndHandsBackTheNodeItConnectsTo() {
		BtActivity bt = Driver.searched();
		Driver.settings(bt, 0, "phone1");
		// The remote screen for the first robot is opened, and its menu item 1 starts the map
		// already connected to node 11.
		ActivityController<ElinkActivity> elink = Driver.tap(bt, 0);
		Driver.awaitScreen(elink.get(), "Restore from phone");
		elink.get().findViewById(R.id.menuButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent intent = shadowOf(elink.get()).getNextStartedActivity();
		ActivityController<MapNetworkActivity> controller = Robolectric.buildActivity(MapNetworkActivity.class, intent).setup();
		MapNetworkActivity map = controller.get();
		assertEquals(map.getString(R.string.Network) + " 160", ((TextView) map.findViewById(R.id.screenTitle)).getText().toString());
		assertEquals(11, connectedId(map));
		Await.until(() -> onMap(map, NeighborLine.class).size() == 6);

		connect(map, 12);
		Await.until(() -> connectedId(map) == 12);
		close(controller);
		// The map's result code and intent are handed back to the remote screen, which must then
		// show node 12's name.
		shadowOf(elink.get()).receiveResult(intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		elink.resume();
		Driver.awaitScreen(elink.get(), "Juno 0012");
		elink.destroy();
	}

	@Test
	public void recordingStoresTheRefreshedMapsWhenTheScreenIsLeft() {
		ActivityController<MapNetworkActivity> controller = connectedMap(0);
		MapNetworkActivity map = controller.get();
		map.findViewById(R.id.settingsButton).performClick();
		map.findViewById(R.id.checkboxSaveRecord).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
		// Turning on recording asks for external storage, and the grant is delivered on request
		// code 1.
		map.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		RobotStandIn.network.find(160, 11).rssi.put(12, -85);
		for (int i = 0; i < 2; i++) {
			// Three seconds of main-looper time pass before each of the two refreshes.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			map.findViewById(R.id.refresh).performClick();
			Await.until(() -> onMap(map, NeighborLine.class).size() == 6);
		}
		close(controller);

		// After leaving the map there must be one record for system 160, taken with node 11
		// connected and holding at least two maps. The database file must also exist under
		// external storage.
		MapDAO dao = MapDAO.getInstance(map);
		dao.open();
		java.util.ArrayList<Record> records = dao.getListRecords(160, Global.RECORD_SORTING_DATE);
		assertEquals(1, records.size());
		assertEquals(11, records.get(0).getConnectedDevice().getDeviceID());
		assertTrue(dao.getRecordedMapList(records.get(0)).size() >= 2);
		assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "LelyControl/mapDatabase.db").exists());
	}
}
