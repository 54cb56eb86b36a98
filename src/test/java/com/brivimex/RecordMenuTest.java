/*
 * Drives the record list screen under Robolectric against a database seeded before each test with
 * three records: two of system 160 and one of system 26. Each test reaches the list through the
 * main screen's records button, so the list opens filtered to system 160. Tests then change the
 * system-id field, tick rows or press buttons, and read the rows straight from the list adapter.
 * The database helper is a singleton that outlives every activity, which is why it is cleared
 * first and why a test can count the observers it holds.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordMenuTest {

	/**
	 * Storage permission is granted here because the list loads nothing without it, as the
	 * permission test shows by denying it again. The database is cleared before seeding because
	 * the singleton keeps records between tests. The fourth argument is the node the row later
	 * shows: a record given 12 appears as "Node 12" and "12".
	 */
	@Before
	public void recordsOfTwoSystems() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MapDAO dao = MapDAO.getInstance(RuntimeEnvironment.getApplication());
		dao.open();
		dao.clearDataBase();
		MapStoreTest.record(dao, 160, "2026-12-01 10:00:00", 11);
		MapStoreTest.record(dao, 26, "2026-12-03 10:00:00", 21);
		MapStoreTest.record(dao, 160, "2026-12-02 10:00:00", 12);
	}

	/**
	 * Returns the controller rather than the activity so a test can run the lifecycle down to
	 * destroy. The assert pins the system id the main screen passes on, which is why a fresh list
	 * shows two rows, not three.
	 */
	private static ActivityController<RecordMenuActivity> openRecords() {
		BtActivity bt = Robolectric.buildActivity(BtActivity.class).setup().get();
		bt.findViewById(R.id.mapRecords).performClick();
		Intent intent = shadowOf(bt).getNextStartedActivity();
		assertEquals(160, intent.getIntExtra("SYSTEMID", 0));
		return Robolectric.buildActivity(RecordMenuActivity.class, intent).setup();
	}

	/**
	 * Builds the row with no view to recycle, so every call gives a new detached view. Clicks on
	 * its checkbox still reach the adapter, and a later call shows the tick, so tick state is held
	 * outside the row view.
	 */
	private static View row(RecordMenuActivity menu, int position) {
		ListView list = (ListView) menu.findViewById(R.id.listViewRecords);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int count(RecordMenuActivity menu) {
		return ((ListView) menu.findViewById(R.id.listViewRecords)).getAdapter().getCount();
	}

	/**
	 * Mimics a user edit (focus, typing, then leaving the field), so the list reacts whether it
	 * listens to the text or to the focus change.
	 */
	private static void systemId(RecordMenuActivity menu, String id) {
		TextView field = (TextView) menu.findViewById(R.id.selectedSystemIdEditText);
		field.requestFocus();
		field.setText(id);
		field.clearFocus();
	}

	@Test
	public void theListShowsEachRecordFiltersBySystemAndKeepsItsSorting() {
		ActivityController<RecordMenuActivity> controller = openRecords();
		RecordMenuActivity menu = controller.get();
		// Only the two system-160 records are listed, and the one with the later start comes first
		// under the default date sorting.
		assertEquals(2, count(menu));
		View first = row(menu, 0);
		assertEquals("2026-12-02 10:00:00", text(first, R.id.startRecord));
		assertEquals("23:59:59", text(first, R.id.endRecord));
		assertEquals("Node 12", text(first, R.id.nameConnectedDevice));
		assertEquals("12", text(first, R.id.idConnectedDevice));
		// Sorting by system id is greyed out while a single system is shown.
		assertTrue(!menu.findViewById(R.id.checkboxSortingSystemId).isEnabled());

		// Both an id beyond int range and 0 show the records of every system, three here.
		systemId(menu, "99999999999");
		assertEquals(3, count(menu));
		systemId(menu, "0");
		assertEquals(3, count(menu));
		// With all systems shown and date sorting, the system-26 record leads because its start is
		// the latest.
		assertEquals("26", text(row(menu, 0), R.id.systemIdNumber));
		menu.findViewById(R.id.settingsButton).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutRecordSettings).getVisibility());
		// With system sorting ticked, system 26 comes before 160, and within 160 the later start
		// stays ahead, so the earliest record ends up last at row 2.
		menu.findViewById(R.id.checkboxSortingSystemId).performClick();
		assertEquals("2026-12-03 10:00:00", text(row(menu, 0), R.id.startRecord));
		assertEquals("2026-12-01 10:00:00", text(row(menu, 2), R.id.startRecord));
		// Destroying the activity must remove exactly one observer from the singleton; otherwise
		// each opening would leave one more observer behind.
		int observers = MapDAO.getInstance(menu).countObservers();
		controller.pause().stop().destroy();
		assertEquals(observers - 1, MapDAO.getInstance(menu).countObservers());

		// A new opening starts with date sorting ticked and system sorting off, so the system
		// sorting chosen above is not carried over.
		RecordMenuActivity again = openRecords().get();
		assertTrue(((CheckBox) again.findViewById(R.id.checkboxSortingDate)).isChecked());
		assertTrue(!((CheckBox) again.findViewById(R.id.checkboxSortingSystemId)).isChecked());
	}

	@Test
	public void onlyTheTickedRecordsAreDeleted() {
		RecordMenuActivity menu = openRecords().get();
		// All three rows are shown: row 0 is the system-26 record, and rows 1 and 2 are the
		// system-160 records, latest first.
		systemId(menu, "0");
		// Pressing delete with nothing ticked only brings up a message dialog.
		menu.findViewById(R.id.deletionTextView).performClick();
		assertEquals(menu.getString(R.string.noSelectedRecord), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Ticks the first and last rows; the check that follows is made on a freshly built row, so
		// it proves the adapter kept the tick.
		row(menu, 0).findViewById(R.id.checkboxRecord).performClick();
		row(menu, 2).findViewById(R.id.checkboxRecord).performClick();
		assertTrue(((CheckBox) row(menu, 2).findViewById(R.id.checkboxRecord)).isChecked());
		menu.findViewById(R.id.deletionTextView).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion finishes off the main thread, so the clock is stepped before counting. The
		// middle record then survives both in the list and in the database queried with no filter
		// (0).
		Await.step(10);
		assertEquals(1, count(menu));
		assertEquals("2026-12-02 10:00:00", text(row(menu, 0), R.id.startRecord));
		assertEquals(1, MapDAO.getInstance(menu).getListRecords(0, Global.RECORD_SORTING_NONE).size());
	}

	@Test
	public void deleteAllEmptiesTheListForGood() {
		RecordMenuActivity menu = openRecords().get();
		// One row is ticked, yet the delete-all button empties both systems: the reopened list
		// with filter 0 below has no rows either.
		row(menu, 0).findViewById(R.id.checkboxRecord).performClick();
		menu.findViewById(R.id.deleteRecords).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.step(10);
		assertEquals(0, count(menu));
		// With the list empty, delete again reports that nothing is selected.
		menu.findViewById(R.id.deletionTextView).performClick();
		assertEquals(menu.getString(R.string.noSelectedRecord), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		RecordMenuActivity again = openRecords().get();
		systemId(again, "0");
		assertEquals(0, count(again));
	}

	@Test
	public void theSystemIdCanBeEditedWhileStoragePermissionIsAskedAndTheRecordsFollowTheGrant() {
		// Denying the permission makes the screen ask for it, and the list stays empty even after
		// the id is edited to 0.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		RecordMenuActivity menu = openRecords().get();
		systemId(menu, "0");
		assertEquals(0, count(menu));
		// Feeds the grant with request code 1; the list then loads two rows, the count for system
		// 160, not the three that filter 0 shows in the other tests.
		menu.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		assertEquals(2, count(menu));
	}

	@Test
	public void aRecordReplaysSnapshotBySnapshot() {
		RecordMenuActivity menu = openRecords().get();
		// Row 1 is the earlier system-160 record, and clicking its info area starts the replay
		// screen with it.
		row(menu, 1).findViewById(R.id.recordInfoLayout).performClick();
		Intent replay = shadowOf(menu).getNextStartedActivity();
		MapRecordActivity map = Robolectric.buildActivity(MapRecordActivity.class, replay).setup().get();
		TextView date = (TextView) map.findViewById(R.id.dateMap);
		assertEquals("2026-12-01 10:00:00", date.getText().toString());
		// After stepping, the map shows nodes 11 and 12 joined by two neighbour lines.
		Await.step(100);
		assertEquals("[11, 12]", MapNetworkTest.labels(map));
		assertEquals(2, MapNetworkTest.onMap(map, NeighborLine.class).size());
		TextView node12 = MapNetworkTest.onMap(map, TextView.class).get(1);
		float y = node12.getTranslationY();
		// Next moves to the second snapshot: node 12's label moves down, the date advances 11
		// seconds and the seek bar reaches 1. Previous then returns the date label to the record's
		// start.
		map.findViewById(R.id.nextButton).performClick();
		Await.step(100);
		assertTrue(node12.getTranslationY() > y);
		assertEquals("2026-12-01 10:00:11", date.getText().toString());
		assertEquals(1, ((SeekBar) map.findViewById(R.id.seekBarRecord)).getProgress());
		map.findViewById(R.id.previousButton).performClick();
		assertEquals("2026-12-01 10:00:00", date.getText().toString());
		map.findViewById(R.id.settingsButton).performClick();
		// Auto-placing the devices keeps both node labels on the map.
		map.findViewById(R.id.buttonAutoPlaceDevices).performClick();
		Await.step(100);
		assertEquals("[11, 12]", MapNetworkTest.labels(map));
	}
}
