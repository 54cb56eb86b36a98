package com.brivimex;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device key (phone and node password) and the licence key.
 * <p>
 * The device key is the password, zero-padded to 16 bytes and enciphered with AES under a key held
 * here: the robot stores and compares these bytes.
 * <p>
 * The licence key (Global.LELYKEY in the app's files folder) is text: lines "name=", "lastname=",
 * "mac=", "date=" (yyyyMMdd), "level=" and any number of "machine=code:level", then a last line
 * with the Base64 ECDSA (SHA256withECDSA) signature of all the lines before it, each ended by
 * "\n". It is checked with the public key below; its private key is not part of this project.
 */
public class Crypto {

	private static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEOOjUOAOLf2g9EZ/mfpq+VcQ4bs0x3ND6U/+k8ce5WIVjKvseu5sUfMfxB4iyIoYkV2Gqfs0RSQoTEJAOIjEwrw==";
	private static final String PREVIOUS_KEY = ".previous";
	private static final String LAST_DATE = "/lastDate.dat";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] DEVICE_KEY = "Lynx-node-key-01".getBytes(UTF8);

	private static int status = Global.STATUS_NOT_AUTHORIZED;
	private static String userName = "";
	private static String userLastName = "";
	private static String date = "";
	private static String level = "0";
	private static Map<String, String> machinesList = new HashMap<String, String>();

	public static byte[] encrypt(String password) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DEVICE_KEY, "AES"));
		return cipher.doFinal(Arrays.copyOf(password.getBytes(UTF8), Global.KEY_LENGTH));
	}

	public static String decryptDeviceKey(byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DEVICE_KEY, "AES"));
		byte[] plain = cipher.doFinal(key);
		int length = 0;
		while (length < plain.length && plain[length] != 0)
			length++;
		return new String(plain, 0, length, UTF8);
	}

	/**
	 * Reads and checks the licence key of this phone. Returns Global.NO_FILE_AVAILABLE without a
	 * key file, Global.DECRYPT_KO for a file that can't be read, isn't signed by the key's issuer
	 * or names another phone, and Global.DECRYPT_OK for a valid key.
	 */
	public static int init(String dir, String mac) {
		clear();
		File file = new File(dir, Global.LELYKEY);
		if (!file.exists())
			return Global.NO_FILE_AVAILABLE;
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, String> machines = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			StringBuilder body = new StringBuilder();
			String signature = reader.readLine();
			String line;
			while ((line = reader.readLine()) != null) {
				String field = signature;
				signature = line;
				body.append(field).append('\n');
				if (field.startsWith("machine=")) {
					String[] machine = field.substring(8).split(":");
					machines.put(machine[0], machine[1]);
				} else {
					fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
				}
			}
			reader.close();
			PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(publicKey);
			verifier.update(body.toString().getBytes(UTF8));
			if (signature == null || !verifier.verify(Base64.decode(signature, Base64.DEFAULT))
					|| !mac.equalsIgnoreCase(fields.get("mac")))
				return Global.DECRYPT_KO;
			Integer.parseInt(fields.get("level"));
			new SimpleDateFormat(Global.DATE_FORMATTER).parse(fields.get("date"));
		} catch (Exception e) {
			e.printStackTrace();
			return Global.DECRYPT_KO;
		}
		userName = fields.get("name");
		userLastName = fields.get("lastname");
		date = fields.get("date");
		level = fields.get("level");
		machinesList = machines;
		String today = new SimpleDateFormat(Global.DATE_FORMATTER).format(new Date());
		String lastDate = readLastDate(dir);
		if (today.compareTo(lastDate) < 0) {
			status = Global.ERROR_DATE_TAMPERED;
		} else {
			writeLastDate(dir, today);
			status = today.compareTo(date) <= 0 ? Global.STATUS_AUTHORIZED : Global.STATUS_NOT_AUTHORIZED;
		}
		return Global.DECRYPT_OK;
	}

	private static void clear() {
		status = Global.STATUS_NOT_AUTHORIZED;
		userName = "";
		userLastName = "";
		date = "";
		level = "0";
		machinesList = new HashMap<String, String>();
	}

	private static String readLastDate(String dir) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(dir + LAST_DATE));
			String lastDate = in.readUTF();
			in.close();
			return lastDate;
		} catch (IOException e) {
			return "";
		}
	}

	private static void writeLastDate(String dir, String lastDate) {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + LAST_DATE));
			out.writeUTF(lastDate);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int getStatus() {
		return status;
	}

	public static String getDate() {
		return date;
	}

	public static String getLevel() {
		return level;
	}

	public static String getUserName() {
		return userName;
	}

	public static String getUserLastName() {
		return userLastName;
	}

	public static Map<String, String> getMachinesList() {
		return machinesList;
	}

	/**
	 * Copies the picked file into place; the key it replaces is kept for restoreKey.
	 */
	public static void saveAuthenticationKey(String dir, String pickedPath) {
		File key = new File(dir, Global.LELYKEY);
		File previous = new File(dir, Global.LELYKEY + PREVIOUS_KEY);
		previous.delete();
		key.renameTo(previous);
		try {
			copy(new FileInputStream(pickedPath), new FileOutputStream(key));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the key that saveAuthenticationKey replaced back; without one, the key is removed.
	 */
	public static void restoreKey(String dir) {
		File key = new File(dir, Global.LELYKEY);
		key.delete();
		new File(dir, Global.LELYKEY + PREVIOUS_KEY).renameTo(key);
	}

	public static void deleteAuthenticationKey(String dir) {
		new File(dir, Global.LELYKEY).delete();
		clear();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
		in.close();
		out.close();
	}
}
