/*
 * Exercises Crypto's device-key encryption, its handling of key files that are missing, unreadable
 * or not verified, and the save, restore and delete steps for the key file, each test in its own
 * temporary folder.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes text into a file in the temporary folder, replacing any earlier content.
	 */
	private File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	@Test
	public void deviceKeysAreSixteenBytesThatDecryptBack() throws Exception {
		byte[] key = Crypto.encrypt("secret1");
		assertEquals(Global.KEY_LENGTH, key.length);
		assertEquals("secret1", Crypto.decryptDeviceKey(key));
		// A 16-character input, the full key length, also comes back whole.
		assertEquals("sixteen-chars-ok", Crypto.decryptDeviceKey(Crypto.encrypt("sixteen-chars-ok")));
		// Different inputs give different bytes.
		assertFalse(Arrays.equals(key, Crypto.encrypt("secret2")));
	}

	@Test
	public void aMissingUnreadableOrBadlySignedKeyLeavesThePhoneUnauthorised() throws Exception {
		String dir = folder.getRoot().getAbsolutePath();
		// With no key file, init reports that no file is available, and status, date and machine
		// list keep their unauthorised defaults.
		assertEquals(Global.NO_FILE_AVAILABLE, Crypto.init(dir, "3F:8A:61:C2:D9:E0"));
		assertEquals(Global.STATUS_NOT_AUTHORIZED, Crypto.getStatus());
		assertEquals("", Crypto.getDate());
		assertTrue(Crypto.getMachinesList().isEmpty());

		write(Global.LELYKEY, "not a key");
		assertEquals(Global.DECRYPT_KO, Crypto.init(dir, "3F:8A:61:C2:D9:E0"));

		// Readable fields with a signature line that does not verify are refused just like
		// garbage, and no user name is set.
		write(Global.LELYKEY, "name=Ann\nlastname=Smith\nmac=3F:8A:61:C2:D9:E0\ndate=20991231\nlevel=1\n"
				+ "machine=Juno 150:1\nMEUCIQDh8xj0Zq0gq6v1k1Yb0w0X2Jm9GQh6cYlY6pSx1N0+AgIgTq3zj0Yxq0Gm2n0Jk7QpZ3Q0b1X0e7y6m2nZr4c1w8U=\n");
		assertEquals(Global.DECRYPT_KO, Crypto.init(dir, "3F:8A:61:C2:D9:E0"));
		assertEquals(Global.STATUS_NOT_AUTHORIZED, Crypto.getStatus());
		assertEquals("", Crypto.getUserName());
		assertTrue(Crypto.getMachinesList().isEmpty());
	}

	@Test
	public void aSavedKeyCanBePutBackAndDeleted() throws Exception {
		String dir = folder.getRoot().getAbsolutePath();
		write(Global.LELYKEY, "previous key");
		File picked = write("picked.lelykey", "picked key");
		// Saving copies the picked file over the current key, and restoreKey then brings the
		// earlier key back, so save keeps a copy of it.
		Crypto.saveAuthenticationKey(dir, picked.getAbsolutePath());
		File key = new File(dir, Global.LELYKEY);
		assertEquals("picked key", new String(Files.readAllBytes(key.toPath())));
		Crypto.restoreKey(dir);
		assertEquals("previous key", new String(Files.readAllBytes(key.toPath())));
		Crypto.deleteAuthenticationKey(dir);
		assertFalse(key.exists());
	}
}
