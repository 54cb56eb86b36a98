/*
 * Runs backup and restore between the phone and the robot at system 160, id 11, through the elink
 * screen. The cases are a download under a name the user accepts, an upload of a picked file, an
 * upload whose file vanished, saves that fail or find nothing, and a full save and restore. Each
 * test opens the screen through open, moves through the robot's menu with key presses, and waits
 * on screen text or robot state, since transfers run off the test thread. Backup files live in the
 * backup folder on external storage.
 */
package com.brivimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * The tests write backup files here and read back the ones the app writes.
	 */
	private final File backupDir = new File(Environment.getExternalStorageDirectory(), Global.LELY_BACKUP);
	private Robot robot;
	private ActivityController<ElinkActivity> controller;
	private ElinkActivity elink;

	private void open() {
		BtActivity bt = Driver.searched();
		// The robot behind row 0, whose data and received messages the tests read and change.
		robot = RobotStandIn.network.find(160, 11);
		controller = Driver.tap(bt, 0);
		elink = controller.get();
		// This text appearing means the robot's menu has been drawn.
		Driver.awaitScreen(elink, "Restore from phone");
	}

	/**
	 * Moves the cursor down entry times and then selects, so entry 0 selects the current line.
	 */
	private void enterMenu(int entry) {
		for (int i = 0; i < entry; i++)
			Driver.press(elink, R.id.keyDown);
		Driver.press(elink, R.id.keyEnter);
	}

	private File pickBackup(String name, byte[] content) throws Exception {
		File file = new File(backupDir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		elink.findViewById(R.id.menuButton).performClick();
		// The third item of the menu button's dialog starts the chooser for backup files.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent choose = shadowOf(elink).getNextStartedActivity();
		assertEquals(Global.BACKUP, choose.getStringExtra("EXTENSION"));
		DialogChooseDirectory chooser = Robolectric.buildActivity(DialogChooseDirectory.class, choose).setup().get();
		// The chooser's first entry is picked; callers then deliver the chosen path to elink
		// themselves.
		shadowOf(chooser.getListView()).performItemClick(0);
		return file;
	}

	@Test
	public void aBackupDownloadSavesTheRobotsDataUnderTheProposedName() throws Exception {
		open();
		enterMenu(3);
		// The fourth menu entry first asks for write access; the request comes in a later looper
		// turn, hence the wait.
		Await.until(() -> shadowOf(elink).getLastRequestedPermission() != null);
		// Answers with request code 1 and write access granted, which opens the name dialog.
		elink.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(elink.getString(R.string.enterfile), shadowOf(nameDialog).getTitle().toString());
		String proposed = "Juno " + new SimpleDateFormat(Global.DATE_FORMATTER_BKP).format(new Date());
		EditText name = (EditText) ((LinearLayout) shadowOf(nameDialog).getView()).getChildAt(0);
		// Only the first 14 characters of the proposed name are compared with the one built here
		// from the current time.
		assertEquals(proposed.substring(0, 14), name.getText().toString().substring(0, 14));
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.step(10);
		assertTrue(Driver.shownTitle(elink.getString(R.string.downloadingfile)));
		final File[] saved = new File[1];
		// Waits until exactly one matching backup exists and has reached the robot's data length,
		// so the file is complete before its bytes are compared.
		Await.until(() -> {
			File[] files = backupDir.listFiles((dir, file) -> file.startsWith("Juno _") && file.endsWith(".bkp"));
			saved[0] = files.length == 1 ? files[0] : null;
			return saved[0] != null && saved[0].length() == robot.data.length;
		});
		assertArrayEquals(robot.data, Files.readAllBytes(saved[0].toPath()));
		Await.until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		controller.destroy();
	}

	@Test
	public void aRestoreUploadLeavesTheRobotHoldingTheFilesBytes() throws Exception {
		open();
		final byte[] content = new byte[300];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (255 - i);
		pickBackup("saved.bkp", content);
		// The chooser's result is delivered by hand, with RESULT_OK and the chosen path.
		shadowOf(elink).receiveResult(shadowOf(elink).getNextStartedActivityForResult().intent, -1,
				new Intent().putExtra("FILENAME", new File(backupDir, "saved.bkp").getAbsolutePath()));
		Await.until(() -> Arrays.equals(content, robot.data));
		assertTrue(Driver.shownTitle(elink.getString(R.string.sendingfile)));
		Await.until(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		controller.destroy();
	}

	@Test
	public void aMissingBackupFileSendsTheAbort() throws Exception {
		open();
		File file = pickBackup("gone.bkp", new byte[10]);
		// Deleting the file after the pick leaves the app a path that no longer exists.
		file.delete();
		shadowOf(elink).receiveResult(shadowOf(elink).getNextStartedActivityForResult().intent, -1,
				new Intent().putExtra("FILENAME", file.getAbsolutePath()));
		Await.until(() -> {
			// The received list is read under its own lock while messages may still be arriving.
			synchronized (robot.received) {
				for (com.ralvetec.lfw.LFWMessage m : robot.received)
					if (m.msgID == Global.MSG_ABORT_TRANSFER)
						return true;
			}
			return false;
		});
		// The robot's data keeps its 700-byte length after the abort.
		assertEquals(700, robot.data.length);
		controller.destroy();
	}

	@Test
	public void aBackupThatCannotBeWrittenFailsAndAnEmptyOneIsNotRestored() throws Exception {
		open();
		File folder = new File(backupDir, "Juno 0011");
		File saved = new File(folder, "junoBackup.bkp");
		folder.mkdirs();
		// On Linux, any write to /dev/full fails for lack of space, so writing through this link
		// fails and the save ends with a CRC error.
		Files.createSymbolicLink(saved.toPath(), new File("/dev/full").toPath());
		enterMenu(4);
		Driver.awaitScreen(elink, "CRC error");

		Driver.press(elink, R.id.keyEscape);
		Driver.awaitScreen(elink, "Restore from phone");
		saved.delete();
		folder.delete();
		// A plain file now sits where the robot's folder was expected.
		folder.createNewFile();
		Driver.press(elink, R.id.keyEnter);
		Driver.awaitScreen(elink, "No backup on phone");

		Driver.press(elink, R.id.keyEscape);
		Driver.awaitScreen(elink, "Restore from phone");
		folder.delete();
		folder.mkdirs();
		// A folder holding an empty backup file is also reported as no backup.
		saved.createNewFile();
		enterMenu(1);
		Driver.awaitScreen(elink, "No backup on phone");
		controller.destroy();
	}

	@Test
	public void theRobotSavesItsBackupIntoThePhoneAndRestoresIt() throws Exception {
		open();
		byte[] original = robot.data.clone();
		enterMenu(4);
		Driver.awaitScreen(elink, "Saved: CRC OK");
		File saved = new File(new File(backupDir, "Juno 0011"), "junoBackup.bkp");
		// The saved file is cut to the data's length before the comparison, so bytes after that
		// are not checked.
		assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(saved.toPath()), original.length));

		// Zeroing the robot's data makes the final equality prove that the restore wrote it.
		robot.data = new byte[original.length];
		Driver.press(elink, R.id.keyEscape);
		Driver.awaitScreen(elink, "Restore from phone");
		Driver.press(elink, R.id.keyDown);
		// Waiting for the cursor sign ensures the moved menu is drawn before selecting.
		Driver.awaitScreen(elink, ">");
		enterMenu(0);
		Driver.awaitScreen(elink, "Restored: CRC OK");
		assertArrayEquals(original, robot.data);
		controller.destroy();
	}
}
