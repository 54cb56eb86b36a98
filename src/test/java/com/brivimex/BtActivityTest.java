/*
 * Checks BtActivity's robot search against the simulated robot network. A search with location
 * access lists the system's robots and stores them, and a fresh activity shows them again. An
 * empty network ends the search with a no-device toast.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BtActivityTest {

	/**
	 * Builds the row's view through the adapter and reads its text child, as the list would draw
	 * it.
	 */
	static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void searchListsTheRobotsOfTheSystemAndKeepsThemForTheNextStart() {
		final BtActivity activity = Robolectric.buildActivity(BtActivity.class).setup().get();
		final TextView label = (TextView) activity.findViewById(R.id.textView_search);
		activity.findViewById(R.id.layout_research).performClick();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// Grants both requested permissions with request code 0; the label switches to searching
		// straight away.
		activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(activity.getString(R.string.searching), label.getText().toString());

		// The search runs in the background; the label returning to its search text marks the end.
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				return label.getText().toString().equals(activity.getString(R.string.search));
			}
		});
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		// Each row shows the robot's id followed by its name.
		assertEquals("11 Juno 0011", rowText(list, 0));
		assertEquals("12 Juno 0012", rowText(list, 1));
		// The found robots are saved to devices.dat in the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "devices.dat").exists());

		// A second activity lists the same two robots without any search being run.
		ActivityController<BtActivity> again = Robolectric.buildActivity(BtActivity.class).setup();
		ListView listAgain = (ListView) again.get().findViewById(R.id.listView1);
		assertEquals(2, listAgain.getAdapter().getCount());
		assertEquals("12 Juno 0012", rowText(listAgain, 1));
	}

	@Test
	public void noRobotOfTheSystemShowsNoDeviceFound() throws Exception {
		// Empties the shared network, so the search finds nothing.
		RobotStandIn.network.nodes.clear();
		final BtActivity activity = Robolectric.buildActivity(BtActivity.class).setup().get();
		// Permissions are granted up front, so the click starts the search without a request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity.findViewById(R.id.layout_research).performClick();
		Await.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(activity.getString(R.string.nodevicefound), ShadowToast.getTextOfLatestToast());
	}
}
