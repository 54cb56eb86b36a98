package com.brivimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralvetec.lfw.LFWMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NodeToolsTest {

	private Robot robot;
	/**
	 * The remote screen opened by options, destroyed by each test when it is done.
	 */
	private ActivityController<ElinkActivity> elink;

	/** Connects to robot 11 from the app's start and opens the options menu with the given level. */
	private OptionMenuActivity options(int level) {
		BtActivity bt = Driver.searched();
		robot = RobotStandIn.network.find(160, 11);
		elink = Driver.tap(bt, 0);
		Driver.awaitScreen(elink.get(), "Restore from phone");
		elink.get().findViewById(R.id.menuButton).performClick();
		// Menu item 0 leads to the options menu. Its intent must carry level 0, and it is then
		// given the requested level instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent intent = shadowOf(elink.get()).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("AUTHORIZATION", -1));
		return Robolectric.buildActivity(OptionMenuActivity.class, intent.putExtra("AUTHORIZATION", level)).setup().get();
	}

	private <T extends Activity> T open(OptionMenuActivity options, int entry, Class<T> type) {
		options.findViewById(entry).performClick();
		// Builds the screen from the intent that the tapped entry tried to start.
		return Robolectric.buildActivity(type, shadowOf(options).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void nodeSettingsShowTheRobotAndLevelOneSavesNewOnes() {
		OptionMenuActivity farmer = options(0);
		NodeSettingsActivity settings = open(farmer, R.id.nodesettings, NodeSettingsActivity.class);
		assertEquals("Juno 0011", text(settings, R.id.robotname));
		assertEquals("11", text(settings, R.id.robotldnaddress));
		assertEquals("160", text(settings, R.id.robotsystemid));
		assertEquals("V3.1.45", text(settings, R.id.softwareversion));
		settings.findViewById(R.id.saveButton).performClick();
		// At level 0, save is refused with the not-authorized toast.
		assertEquals(settings.getString(R.string.notauthorized), ShadowToast.getTextOfLatestToast());

		// A level 1 menu built from a plain intent opens the settings screen again, and its save
		// still reaches robot 11.
		OptionMenuActivity tech = Robolectric.buildActivity(OptionMenuActivity.class,
				new Intent().putExtra("AUTHORIZATION", 1)).setup().get();
		settings = open(tech, R.id.nodesettings, NodeSettingsActivity.class);
		((EditText) settings.findViewById(R.id.robotname)).setText("Juno North");
		((EditText) settings.findViewById(R.id.robotldnaddress)).setText("15");
		settings.findViewById(R.id.saveButton).performClick();
		assertTrue(settings.isFinishing());
		Await.until(() -> robot.name.equals("Juno North"));
		assertEquals(15, robot.ldn);
		// Asking the node for its settings again must fill NodeSettings with the saved name and
		// address.
		LelyControlBtConHandler.getInstance(elink.get()).sendGetNodeSetting();
		Await.until(() -> NodeSettings.getInstance().name.equals("Juno North"));
		assertEquals(15, NodeSettings.getInstance().ldnID);
		elink.destroy();
	}

	@Test
	public void aNewNodeKeyIsTheOnlyPasswordTheRobotGrantsAfter() throws Exception {
		OptionMenuActivity tech = options(1);
		PasswordActivity password = open(tech, R.id.password, PasswordActivity.class);
		((EditText) password.findViewById(R.id.passwordvalue)).setText("newkey1");
		password.findViewById(R.id.saveButton).performClick();
		// The robot keeps the encrypted key bytes, and the screen returns them as a String in its
		// PASSWORD extra.
		Await.until(() -> robot.key != null);
		assertArrayEquals(Crypto.encrypt("newkey1"), robot.key);
		Await.until(() -> password.isFinishing());
		assertEquals(new String(Crypto.encrypt("newkey1")), shadowOf(password).getResultIntent().getStringExtra("PASSWORD"));
		elink.destroy();

		BtActivity bt = Driver.searched();
		// Afterwards only the new key opens the remote screen; the old one makes it finish with
		// result code 1.
		Driver.settings(bt, 160, "newkey1");
		ActivityController<ElinkActivity> granted = Driver.tap(bt, 0);
		Driver.awaitScreen(granted.get(), "Restore from phone");
		granted.destroy();
		Driver.settings(bt, 160, "oldkey1");
		ActivityController<ElinkActivity> refused = Driver.tap(bt, 0);
		Await.until(() -> refused.get().isFinishing());
		assertEquals(1, shadowOf(refused.get()).getResultCode());
		refused.destroy();
	}

	@Test
	public void pingAnswersForANodeOfTheNetworkAndTimesOutOtherwise() {
		OptionMenuActivity farmer = options(0);
		PingActivity ping = open(farmer, R.id.ping, PingActivity.class);
		assertEquals("11 Juno 0011", text(ping, R.id.fromrobot));
		((EditText) ping.findViewById(R.id.torobot)).setText("12");
		ping.findViewById(R.id.pingButton).performClick();
		// Node 12 is in the network and answers.
		Await.until(() -> text(ping, R.id.pingstatus).equals(ping.getString(R.string.okPingMessage) + "12"));

		((EditText) ping.findViewById(R.id.torobot)).setText("99");
		ping.findViewById(R.id.pingButton).performClick();
		// Node 99 is not in the network, so the status shows only the sending text.
		assertEquals(ping.getString(R.string.sendingPingMessage) + " 99", text(ping, R.id.pingstatus));
		((EditText) ping.findViewById(R.id.torobot)).setText("12");
		ping.findViewById(R.id.pingButton).performClick();
		Await.until(() -> text(ping, R.id.pingstatus).equals(ping.getString(R.string.okPingMessage) + "12"));
		// Eleven seconds after 12's reply the status still shows it; the unanswered ping to 99
		// sent before it does not overwrite it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(ping.getString(R.string.okPingMessage) + "12", text(ping, R.id.pingstatus));

		((EditText) ping.findViewById(R.id.torobot)).setText("99");
		ping.findViewById(R.id.pingButton).performClick();
		// With no newer ping, 11 s without an answer leads to the no-response text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(ping.getString(R.string.nopingresponse), text(ping, R.id.pingstatus));
		elink.destroy();
	}

	@Test
	public void signalStrengthShowsTheAddressAndColouredLqi() {
		OptionMenuActivity farmer = options(0);
		farmer.findViewById(R.id.signalstrength).performClick();
		ActivityController<NodeLqiActivity> screen = Robolectric.buildActivity(NodeLqiActivity.class, shadowOf(farmer).getNextStartedActivity()).setup();
		NodeLqiActivity lqi = screen.get();
		Await.until(() -> text(lqi, R.id.robotlqi).equals("-12"));
		assertEquals("11", text(lqi, R.id.robotldnaddress));
		// An LQI of -12 must be drawn in the LimeGreen colour.
		assertEquals(lqi.getResources().getColor(R.color.LimeGreen), ((EditText) lqi.findViewById(R.id.robotlqi)).getCurrentTextColor());
		screen.pause().stop();
		elink.destroy();
	}

	@Test
	public void routeInfoListsEveryNeighbourAndRoutePerNode() {
		OptionMenuActivity farmer = options(0);
		NodeRouteInfoActivity routes = open(farmer, R.id.noderouteinfo, NodeRouteInfoActivity.class);
		ExpandableListAdapter adapter = ((ExpandableListView) routes.findViewById(R.id.nodinfolist)).getExpandableListAdapter();
		// Six groups are expected, and for node 11 its neighbours group comes first and its routes
		// group second.
		Await.until(() -> adapter.getGroupCount() == 6);
		assertEquals("Node 11: Neighbours", adapter.getGroup(0).toString());
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals("Id: 13, isMaster: Slave, lqi: -18", adapter.getChild(0, 1).toString());
		assertEquals("Node 11: Routes", adapter.getGroup(1).toString());
		assertEquals("HopId: 13, NexHopId: 13, Hops: 1", adapter.getChild(1, 0).toString());
		elink.destroy();
	}

	@Test
	public void nodeSettingsKeysAndPingTargetsAreRefusedWithTheirToasts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LelyControlBtConHandler handler = LelyControlBtConHandler.getInstance(activity);
		// Each row holds a system id, an address and a name, followed by the resource name of the
		// toast expected for that input.
		String[][] refused = {{"300", "15", "Juno", "wrongsystemidrange"}, {"160", "1", "Juno", "wrongldnidrange"},
				{"160", "15", " ", "wrongname"}, {"160", "15", "A name of over twenty chars", "wrongnamelenght"},
				{"", "15", "Juno", "wrongsytemid"}};
		for (String[] values : refused) {
			assertNull(handler.messageNodeSettings(values[0], values[1], values[2]));
			// The toast text is mapped back to a resource id, so the expected resource name can be
			// compared.
			assertEquals(values[3], activity.getResources().getResourceEntryName(
					stringId(activity, ShadowToast.getTextOfLatestToast())));
		}
		// Valid input gives an 8-byte message whose first byte is the address argument; input is
		// trimmed first, so " 15 " gives 15.
		assertEquals(4 + 4, handler.messageNodeSettings("160", "15", "Juno").length);
		assertEquals(15, handler.messageNodeSettings(" 160 ", " 15 ", "Juno")[0]);

		// Keys of 3 and 17 characters are refused as too short and too long.
		assertNull(handler.messageNodeKey("abc"));
		assertEquals(activity.getString(R.string.passwordtooshort), ShadowToast.getTextOfLatestToast());
		assertNull(handler.messageNodeKey("seventeen-chars-x"));
		assertEquals(activity.getString(R.string.passwordtoolong), ShadowToast.getTextOfLatestToast());

		// checkPingId returns false with a toast for an empty target and for a target equal to the
		// source, and true for 11 to 12.
		assertTrue(!handler.checkPingId("11", "", true));
		assertEquals(activity.getString(R.string.wrongtomodule), ShadowToast.getTextOfLatestToast());
		assertTrue(!handler.checkPingId("11", "11", true));
		assertEquals(activity.getString(R.string.pingToItself), ShadowToast.getTextOfLatestToast());
		assertTrue(handler.checkPingId("11", "12", true));
	}

	/**
	 * Finds which of the five refusal strings has exactly this text, or returns 0 if none does.
	 */
	private static int stringId(Activity activity, String text) {
		for (String name : new String[] {"wrongsystemidrange", "wrongldnidrange", "wrongname", "wrongnamelenght", "wrongsytemid"}) {
			int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
			if (activity.getString(id).equals(text))
				return id;
		}
		return 0;
	}

	@Test
	public void shortRouteAndRssiMessagesGiveNoData() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LelyControlBtConHandler handler = LelyControlBtConHandler.getInstance(activity);
		// In each message the last constructor argument equals the byte count of the payload set
		// next, 12 and 6, and the handler must return null for both.
		LFWMessage routes = new LFWMessage(Global.GET_ROUTE_INFO, 57, 57, 12);
		routes.pcData = new byte[] {11, 0, 1, 0, 1, 0, 12, 0, 6, 0, (byte) 0xF6, (byte) 0xFF};
		assertNull(handler.gotRouteInfo(routes));
		LFWMessage rssi = new LFWMessage(Global.GET_RSSI_INFO, 57, 57, 6);
		rssi.pcData = new byte[] {2, 0, 12, 0, (byte) 0xC4, 0};
		assertNull(handler.gotRssiInfo(rssi));
	}
}
