/*
 * Tests the backup download and the programmer upload by handing frames straight to Backup and
 * Programmer. The test then reads what node 11 of system 160 received over the Bluetooth link
 * opened before each test. Every expectation is awaited by polling the node's received list,
 * because frames reach the node on other threads; sent() filters that list by message id. Block
 * frames built here carry a block id, a CRC and the data, so CRC and numbering can be varied per
 * test.
 */
package com.brivimex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;

import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Backup's resend and abort rule and Programmer's block and end rule, as the robot receives them. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

	private Activity activity;
	private Robot robot;
	private File dir;

	@Before
	public void connect() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		dir = activity.getFilesDir();
		robot = RobotStandIn.network.find(160, 11);
		// Connects through the singleton connection handler and waits until the computer-type
		// query reaches the node, so the link is up before any test sends.
		LelyControlBtConHandler.getInstance(activity).connection(robot.address);
		Await.until(() -> sent(Global.SEND_COMPUTER_TYPE).size() > 0);
	}

	private ArrayList<LFWMessage> sent(int msgID) {
		ArrayList<LFWMessage> found = new ArrayList<LFWMessage>();
		// The node's session thread appends to this list while the test reads it. Iterating a
		// synchronized list needs this lock, and copying the matches lets the asserts run outside
		// it.
		synchronized (robot.received) {
			for (LFWMessage m : robot.received)
				if (m.msgID == msgID)
					found.add(m);
		}
		return found;
	}

	private static LFWMessage message(int msgID, int address, byte... payload) {
		// The sender is 0x300 and the length is the payload length, so a frame built with no
		// payload has length 0.
		LFWMessage message = new LFWMessage(msgID, address, 0x300, payload.length);
		message.pcData = payload;
		return message;
	}

	private static LFWMessage block(int id, byte[] data, int crc) {
		// Layout: bytes 0-1 hold the block id, bytes 2-3 the CRC, then the data; 256 data bytes
		// give a 260-byte payload.
		byte[] payload = new byte[4 + data.length];
		Util.convertToByte16(payload, 0, id);
		Util.convertToByte16(payload, 2, crc);
		System.arraycopy(data, 0, payload, 4, data.length);
		return message(Global.MSG_SWUPD, Global.MB_BACKUP, payload);
	}

	@Test
	public void aBadBlockIsAskedAgainAndFiveSilentSecondsAbortAndDeleteTheFile() throws Exception {
		Backup backup = new Backup(activity, dir.getAbsolutePath(), activity, activity.getWindow().getDecorView());
		backup.setDeviceName("Juno 0011");
		// Announces the backup and confirms the save dialog, after which the first block request
		// goes out.
		backup.m_handleLfwBackupMessage(message(Global.MSG_SVERSION, Global.MB_BACKUP, (byte) 0, (byte) 2, (byte) 0, (byte) 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(() -> sent(Global.MSG_REQBLOCK).size() == 1);

		byte[] data = new byte[256];
		Arrays.fill(data, (byte) 9);
		CRC16 crc = new CRC16();
		crc.update(data, 0, data.length);
		// Flipping the lowest CRC bit makes block 0 fail its check, and the second request asks
		// for block 0 again.
		backup.m_handleLfwBackupMessage(block(0, data, crc.getValue() ^ 1));
		Await.until(() -> sent(Global.MSG_REQBLOCK).size() == 2);
		assertEquals(0, Util.convertToUint32(sent(Global.MSG_REQBLOCK).get(1).pcData, 0));

		// The good block is written to the .bkp file. No further block comes, so the abort is
		// awaited, and after it the file is gone.
		backup.m_handleLfwBackupMessage(block(0, data, crc.getValue()));
		File[] files = dir.listFiles((d, name) -> name.endsWith(".bkp"));
		assertArrayEquals(data, Files.readAllBytes(files[0].toPath()));
		Await.until(() -> sent(Global.MSG_ABORT_TRANSFER).size() == 1);
		assertFalse(files[0].exists());

		// Frames arriving after the abort must be absorbed without an exception; nothing is
		// asserted about them.
		backup.m_handleLfwBackupMessage(message(Global.MSG_ENDUPD, Global.MB_BACKUP));
		backup.m_handleLfwBackupMessage(block(1, data, crc.getValue()));
		backup.m_handleLfwBackupMessage(message(Global.MSG_ENDUPD, Global.MB_BACKUP));
	}

	/**
	 * Shared start of a download into the given path: announce it, confirm the dialog, then wait
	 * for the first block request.
	 */
	private Backup download(String path) {
		Backup backup = new Backup(activity, path, activity, activity.getWindow().getDecorView());
		backup.setDeviceName("Juno 0011");
		backup.m_handleLfwBackupMessage(message(Global.MSG_SVERSION, Global.MB_BACKUP, (byte) 0, (byte) 8, (byte) 0, (byte) 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Await.until(() -> sent(Global.MSG_REQBLOCK).size() == 1);
		return backup;
	}

	/**
	 * Builds a block whose 256 bytes all equal its id, with a matching CRC; block 3, for example,
	 * is 256 bytes of value 3.
	 */
	private static LFWMessage block(int id) {
		byte[] data = new byte[256];
		Arrays.fill(data, (byte) id);
		CRC16 crc = new CRC16();
		crc.update(data, 0, data.length);
		return block(id, data, crc.getValue());
	}

	@Test
	public void afterEveryFourthBlockTheNextIsAskedAgainIfItDoesNotCome() {
		Backup backup = download(dir.getAbsolutePath());
		for (int id = 0; id < 4; id++)
			backup.m_handleLfwBackupMessage(block(id));
		// After blocks 0 to 3 arrive, the third request on record asks for block 4.
		Await.until(() -> sent(Global.MSG_REQBLOCK).size() == 3);
		assertEquals(4, Util.convertToUint32(sent(Global.MSG_REQBLOCK).get(2).pcData, 0));
		backup.m_handleLfwBackupMessage(message(Global.MSG_ENDUPD, Global.MB_BACKUP));
	}

	@Test
	public void aBlockThatCannotBeSavedEndsTheDownloadAtOnce() {
		// A directory that does not exist makes the first block impossible to write.
		Backup backup = download(new File(dir, "missing").getAbsolutePath());
		backup.m_handleLfwBackupMessage(block(0));
		Await.until(() -> sent(Global.MSG_ABORT_TRANSFER).size() == 1);
		// Waits well past the abort to show that no further block request follows it.
		Await.step(1500);
		assertEquals(1, sent(Global.MSG_REQBLOCK).size());
	}

	@Test
	public void blocksCarryTheirFramesAndCrcAndAPastTheEndRequestEndsTheUpdate() throws Exception {
		// Each byte is i*3 cut to a byte, so any misplaced slice shows up in the array compares.
		byte[] content = new byte[100];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 3);
		FileOutputStream out = new FileOutputStream(new File(dir, "up.bkp"));
		out.write(content);
		out.close();
		Programmer programmer = new Programmer(activity, dir.getAbsolutePath());
		programmer.setFileName("up.bkp");
		// Answers the computer-type query first, then asks for block 1 and block 2 of the 100-byte
		// file.
		programmer.receiveLFWMessage(message(Global.GET_COMPUTER_TYPE, Global.MB_SW, (byte) 100, (byte) 0));
		programmer.receiveLFWMessage(message(Global.MSG_REQBLOCK, Global.MB_SW, (byte) 1, (byte) 0));
		programmer.receiveLFWMessage(message(Global.MSG_REQBLOCK, Global.MB_SW, (byte) 2, (byte) 0));
		Await.until(() -> sent(Global.MSG_ENDUPD).size() > 0);

		assertEquals(0x42, sent(Global.MSG_START).get(0).pcData[0]);
		LFWMessage frame = sent(Global.MSG_SWUPD).get(0);
		assertEquals(0, Util.convertToUint16(frame.pcData, 0));
		// Block 1 covers bytes 64 to 99 of the file. It travels as one frame whose first two bytes
		// are its index within the block (0), followed by those 36 bytes.
		assertArrayEquals(Arrays.copyOfRange(content, 64, 100), Arrays.copyOfRange(frame.pcData, 2, frame.length));
		CRC16 crc = new CRC16();
		crc.update(content, 64, 36);
		// The end-of-block frame carries the CRC of the same 36 bytes.
		assertEquals(crc.getValue(), Util.convertToUint16(sent(Global.MSG_ENDBLOCK).get(0).pcData, 0));
		// The request for block 2 lies past the end, so instead of data the programmer sends the
		// end-of-update frame, carrying the file length 100 and the backup file type.
		LFWMessage end = sent(Global.MSG_ENDUPD).get(0);
		assertEquals(Global.MB_SW, end.address);
		assertEquals(100, Util.convertToUint32(end.pcData, 0));
		assertEquals(Global.BKP_FILE_TYPE, Util.convertToUint16(end.pcData, 4));
		// Only block 1's single frame was sent.
		assertTrue(sent(Global.MSG_SWUPD).size() == 1);
	}
}
