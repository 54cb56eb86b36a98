/*
 * Drives ElinkActivity against the simulated robots. It covers number scaling with decimals, the
 * key and alive timers, menu drawing with the number, text and tone entries, image caching across
 * connects, a refused password and a robot out of range. Screens are opened from a completed
 * search and read through Driver, waiting on screen text because the robot answers off the test
 * thread.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ElinkActivityTest {

	@Test
	public void aNumberWithDecimalsKeepsItsSignAndAllItsDigits() {
		BtActivity bt = Driver.searched();
		Robot robot = RobotStandIn.network.find(160, 11);
		// Two decimals, so the raw limits -50 and 200000000 show as -0.50 and 2000000.
		robot.numberDot = 2;
		robot.numberMin = -50;
		robot.numberMax = 200000000;
		ActivityController<ElinkActivity> controller = Driver.tap(bt, 0);
		ElinkActivity elink = controller.get();
		Driver.awaitScreen(elink, "Restore from phone");
		Driver.press(elink, R.id.keyEnter);
		Await.until(() -> ShadowDialog.getLatestDialog() instanceof NumberInputDialog);
		Dialog number = ShadowDialog.getLatestDialog();
		assertEquals("-0.50 - 2000000", ((android.widget.TextView) number.findViewById(R.id.nid_range)).getText().toString());
		((EditText) number.findViewById(R.id.nid_val)).setText("1234567.89");
		number.findViewById(R.id.nid_ok).performClick();
		Driver.awaitScreen(elink, "Number: 123456789");
		controller.destroy();
	}

	@Test
	public void theKeyAndAliveTimersStopWhenCancelledBeforeTheyRun() throws Exception {
		android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
		KeyTimer key = new KeyTimer(handler);
		AliveTimer alive = new AliveTimer(handler);
		// Both timers are cancelled before they start, so each thread must end by itself within
		// the 3 seconds given to join.
		key.cancel();
		alive.cancel();
		key.start();
		alive.start();
		key.join(3000);
		alive.join(3000);
		assertFalse(key.isAlive() || alive.isAlive());
	}

	@Test
	public void tappingARobotDrawsItsMenuAndTheKeysDriveIt() {
		BtActivity bt = Driver.searched();
		ActivityController<ElinkActivity> controller = Driver.tap(bt, 0);
		ElinkActivity elink = controller.get();
		// The connecting dialog names the robot's address: fourth octet A0 is system 160 and 00:0B
		// is id 11.
		assertTrue(Driver.shown(elink.getString(R.string.connectingto) + ": 00:12:FF:A0:00:0B"));
		Driver.awaitScreen(elink, "Juno 0011\nNumber\nText");
		// The screen text ends with the cursor sign.
		assertTrue(Driver.screen(elink).endsWith(">"));

		Driver.press(elink, R.id.keyEnter);
		Await.until(() -> ShadowDialog.getLatestDialog() instanceof NumberInputDialog);
		Dialog number = ShadowDialog.getLatestDialog();
		EditText value = (EditText) number.findViewById(R.id.nid_val);
		Button ok = (Button) number.findViewById(R.id.nid_ok);
		assertEquals("0 - 100", ((android.widget.TextView) number.findViewById(R.id.nid_range)).getText().toString());
		value.setText("150");
		// 150 is outside the shown 0 - 100 range, so OK is disabled.
		assertFalse(ok.isEnabled());
		value.setText("77");
		ok.performClick();
		Driver.awaitScreen(elink, "Number: 77");

		Driver.press(elink, R.id.keyEscape);
		Driver.awaitScreen(elink, "Restore from phone");
		Driver.press(elink, R.id.keyDown);
		Driver.press(elink, R.id.keyEnter);
		// The text dialog appears in a later looper turn, titled with the robot's menu line.
		Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Text".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(textDialog).getView();
		// The dialog starts out holding the robot's current value, abc.
		assertEquals("abc", input.getText().toString());
		input.setText("hello");
		textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.awaitScreen(elink, "Text: hello");

		Driver.press(elink, R.id.keyEscape);
		Driver.awaitScreen(elink, "Restore from phone");
		Driver.press(elink, R.id.keyDown);
		Driver.press(elink, R.id.keyEnter);
		// This entry makes the robot request a tone, and the wait ends once exactly one has been
		// played.
		Await.until(() -> ShadowToneGenerator.getPlayedTones().size() == 1);
		controller.destroy();
	}

	@Test
	public void imagesAreDownloadedAtTheFirstConnectAndTakenFromTheCacheAfter() {
		BtActivity bt = Driver.searched();
		Robot robot = RobotStandIn.network.find(160, 11);
		ActivityController<ElinkActivity> first = Driver.tap(bt, 0);
		Driver.awaitScreen(first.get(), "Restore from phone");
		// The first connect shows the image download dialog and leaves the images in ImageFactory,
		// here 8 wide and 16 high.
		assertTrue(Driver.shownTitle(first.get().getString(R.string.downloadingimages)));
		assertEquals(8, ImageFactory.getInstance().getImage(1).getWidth());
		assertEquals(16, ImageFactory.getInstance().getImage(2).getHeight());
		first.destroy();

		ActivityController<ElinkActivity> second = Driver.tap(bt, 0);
		Driver.awaitScreen(second.get(), "Restore from phone");
		// The robot counts a single image transfer across both connects, so the second connect
		// used the cache.
		assertEquals(1, robot.imagesSent);
		second.destroy();
	}

	@Test
	public void aPasswordTheRobotRefusesEndsTheScreenAsNotAuthorised() throws Exception {
		// Giving the robot a key makes it refuse the phone's password.
		RobotStandIn.network.find(160, 11).key = Crypto.encrypt("robotkey");
		BtActivity bt = Driver.searched();
		ActivityController<ElinkActivity> controller = Driver.tap(bt, 0);
		Await.until(() -> controller.get().isFinishing());
		assertEquals(1, shadowOf(controller.get()).getResultCode());
		// Feeding result code 1 back to BtActivity brings up the check-your-status alert.
		shadowOf(bt).receiveResult(shadowOf(bt).getNextStartedActivityForResult().intent, 1, null);
		assertEquals(bt.getString(R.string.checkyourstatus), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		controller.destroy();
	}

	@Test
	public void aRobotOutOfRangeGivesConnectionFailed() {
		// The robot is in range only during the search, so it is listed as row 2 but cannot be
		// reached when tapped.
		RobotStandIn.network.find(160, 13).inRange = true;
		BtActivity bt = Driver.searched();
		RobotStandIn.network.find(160, 13).inRange = false;
		ActivityController<ElinkActivity> controller = Driver.tap(bt, 2);
		Await.until(() -> controller.get().isFinishing());
		assertEquals(bt.getString(R.string.connectionfailed), ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}
}
