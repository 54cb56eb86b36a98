/*
 * Answers each frame the app sends, on a per-connection thread over a Robolectric shadow Bluetooth
 * socket, with replies built only from this object's fields and the frames it received, not from
 * any device.
 */
package com.brivimex;

import android.bluetooth.BluetoothSocket;

import com.ralvetec.lfw.LFWCanMsg;
import com.ralvetec.lfw.LFWMessage;
import com.ralvetec.lfw.LFWParser;
import com.ralvetec.lfw.Util;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;

/**
 * Stand-in for a robot node, a device that can't be had here: it answers the app over the
 * Bluetooth socket that Robolectric gives BtCon, from its own state and what the app sends. It
 * holds its settings, key, machine code, neighbours, routes, the RSSI at which it hears the other
 * nodes, its backup data and a small menu screen that the app drives remotely.
 */
public class Robot {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final String[] MENU = {"Number", "Text", "Beep", "Backup", "Save to phone", "Restore from phone"};

	final int id;
	final String address;
	final RobotStandIn.Network network;
	String name;
	int ldn;
	int systemId;
	String version = "V3.1.45";
	String machineCode = Global.MACHINECODE_JUNO150;
	byte[] key;
	/** Out of range, a node refuses new links and drops the one it has. */
	volatile boolean inRange = true;
	int lqi = -12;
	/** neighbour id -> {master, lqi} */
	final LinkedHashMap<Integer, int[]> neighbours = new LinkedHashMap<Integer, int[]>();
	/** destination id -> {next hop, distance} */
	final LinkedHashMap<Integer, int[]> routes = new LinkedHashMap<Integer, int[]>();
	/** node id -> RSSI at which this node hears it */
	final LinkedHashMap<Integer, Integer> rssi = new LinkedHashMap<Integer, Integer>();
	byte[] data;
	byte[] screenVersion = {1, 2, 0, 0, 0, 0, 0, 0, 2};
	int mtu = 64;
	int number = 42;
	int numberDot;
	int numberMin;
	int numberMax = 100;
	String text = "abc";
	int imagesSent;
	/** Every frame the app sent this robot, in order. */
	final List<LFWMessage> received = Collections.synchronizedList(new ArrayList<LFWMessage>());

	Robot(RobotStandIn.Network network, int id, String name, int systemId) {
		this.network = network;
		this.id = id;
		this.ldn = id;
		this.name = name;
		this.systemId = systemId;
		address = String.format("00:12:FF:%02X:%02X:%02X", systemId, id >> 8, id & 0xFF);
		data = new byte[700];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 + id);
	}


	/** Opens the socket the app connects through; a node out of range refuses the connect. */
	BluetoothSocket openSocket() throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		if (!inRange) {
			shadow.setConnectException(new IOException("out of range"));
			socket.close();
		} else {
			Session session = new Session(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
			session.setDaemon(true);
			session.start();
		}
		return socket;
	}

	/** One connection: reads the app's frames and answers them. */
	class Session extends Thread {
		private final BluetoothSocket socket;
		private final InputStream fromApp;
		private final OutputStream toApp;
		private final LFWParser parser = new LFWParser();
		private int selection;
		private boolean inMenu;
		private byte[] appVersion = new byte[9];
		private ByteArrayOutputStream textInput = new ByteArrayOutputStream();
		private ByteArrayOutputStream restoreUpload;
		private ByteArrayOutputStream canRestore;
		private int downloadLength;

		Session(BluetoothSocket socket, InputStream fromApp, OutputStream toApp) {
			this.socket = socket;
			this.fromApp = fromApp;
			this.toApp = toApp;
		}

		@Override
		public void run() {
			try {
				long start = System.currentTimeMillis();
				while (!socket.isConnected()) {
					if (System.currentTimeMillis() - start > 10000)
						return;
					Thread.sleep(5);
				}
				byte[] buffer = new byte[1024];
				while (socket.isConnected() && inRange) {
					int available = fromApp.available();
					if (available == 0) {
						Thread.sleep(2);
						continue;
					}
					int count = fromApp.read(buffer, 0, Math.min(available, buffer.length));
					for (int i = 0; i < count; i++) {
						LFWMessage message = parser.add(buffer[i]);
						if (message != null)
							handle(message);
					}
				}
			} catch (IOException e) {
				// the app closed the link
			} catch (InterruptedException e) {
				// stopped
			}
		}

		private void send(LFWMessage message) throws IOException {
			toApp.write(message.toByteArray());
			toApp.flush();
		}

		private LFWMessage message(int msgID, int address, int sender, byte[] payload) {
			LFWMessage message = new LFWMessage(msgID, address, sender, payload.length);
			message.pcData = payload;
			return message;
		}

		private void handle(LFWMessage m) throws IOException {
			received.add(m);
			byte[] p = m.pcData == null ? new byte[0] : m.pcData;
			switch (m.msgID) {
				case Global.SEND_COMPUTER_TYPE:
					if (m.address == 0x300) {
						send(message(Global.GET_COMPUTER_TYPE, Global.MB_SW, 0x300, u16(mtu)));
					} else {
						send(message(Global.GET_COMPUTER_TYPE, Global.MB_CANZIG, 57, u16(200)));
					}
					break;
				case Global.SEND_GET_NODE_KEY:
					byte[] reply = new byte[Global.KEY_LENGTH];
					Arrays.fill(reply, (byte) 0xFF);
					send(message(Global.GET_NODE_KEY, Global.MB_CANZIG, 57, key == null ? reply : key));
					break;
				case Global.SEND_GET_NODE_SETTING:
					byte[] settings = new byte[130];
					System.arraycopy(u16(ldn), 0, settings, 0, 2);
					System.arraycopy(u16(systemId), 0, settings, 2, 2);
					byte[] nameBytes = name.getBytes(UTF8);
					System.arraycopy(nameBytes, 0, settings, 4, nameBytes.length);
					byte[] versionBytes = version.getBytes(UTF8);
					System.arraycopy(versionBytes, 0, settings, 110, versionBytes.length);
					send(message(Global.GET_NODE_SETTING, Global.MB_CANZIG, 57, settings));
					break;
				case Global.MSG_MACHINE_CODE_REQ:
					send(message(Global.MSG_MACHINE_CODE_REPLY, Global.MB_SP_CLT, Global.MB_SP_SRV, (machineCode + "\0").getBytes(UTF8)));
					break;
				case Global.ASK_PERMISSION_TO_CONNECT:
					boolean granted = key == null || Arrays.equals(key, p);
					send(message(Global.PERMISSION_TO_CONNECT, Global.MB_CANZIG, 57, new byte[] {(byte) (granted ? 1 : 0)}));
					break;
				case Global.GET_PERMISSION_TO_CONNECT:
					send(message(Global.PERMISSION_TO_CONNECT, Global.MB_CANZIG, 57, new byte[] {1}));
					break;
				case Global.SEND_SET_NODE_SETTING:
					setSettings(p, 0, p.length);
					break;
				case Global.SEND_SET_NODE_SETTING_KEY:
					int settingsLength = Util.convertToUint16(p, 0);
					setSettings(p, 2, settingsLength);
					key = Arrays.copyOfRange(p, 2 + settingsLength, p.length);
					break;
				case Global.SEND_SET_NODE_KEY:
					key = p.clone();
					break;
				case Global.SEND_PING_MESSAGE:
					int target = Util.convertToUint16(p, 0);
					if (network.find(systemId, target) != null)
						send(message(Global.GET_PING_MESSAGE, Global.MB_CANZIG, 57, u16(target)));
					break;
				case Global.SEND_GET_LQI:
					byte[] lqiReply = new byte[4];
					System.arraycopy(u16(ldn), 0, lqiReply, 0, 2);
					System.arraycopy(u16(lqi), 0, lqiReply, 2, 2);
					send(message(Global.GET_LQI, Global.MB_CANZIG, 57, lqiReply));
					break;
				case Global.SEND_GET_ROUTE_INFO:
					send(message(Global.GET_ROUTE_INFO, Global.MB_CANZIG, 57, routeInfo(Robot.this)));
					for (Robot other : network.nodes)
						if (other != Robot.this && other.systemId == systemId)
							send(message(Global.GET_ROUTE_INFO, Global.MB_CANZIG, 57, routeInfo(other)));
					break;
				case Global.SEND_GET_RSSI_INFO:
					byte[] rssiReply = new byte[2 + 4 * rssi.size()];
					System.arraycopy(u16(rssi.size()), 0, rssiReply, 0, 2);
					int pos = 2;
					for (java.util.Map.Entry<Integer, Integer> entry : rssi.entrySet()) {
						System.arraycopy(u16(entry.getKey()), 0, rssiReply, pos, 2);
						rssiReply[pos + 2] = (byte) (int) entry.getValue();
						pos += 4;
					}
					send(message(Global.GET_RSSI_INFO, Global.MB_CANZIG, 57, rssiReply));
					break;
				case Global.MSG_REQBLOCK:
					serveBackupBlocks(Util.convertToUint32(p, 0));
					break;
				case Global.MSG_START:
					restoreUpload = new ByteArrayOutputStream();
					send(message(Global.MSG_REQBLOCK, Global.MB_SW, 0x300, u16(0)));
					break;
				case Global.MSG_SWUPD:
					if (m.address == Global.MB_SW)
						uploadFrame = Arrays.copyOfRange(p, 2, m.length);
					break;
				case Global.MSG_ENDBLOCK:
					if (restoreUpload == null)
						break;
					CRC16 crc = new CRC16();
					crc.update(uploadFrame, 0, uploadFrame.length);
					if (crc.getValue() == Util.convertToUint16(p, 0)) {
						restoreUpload.write(uploadFrame);
						uploadBlock++;
					}
					send(message(Global.MSG_REQBLOCK, Global.MB_SW, 0x300, u16(uploadBlock)));
					break;
				case Global.MSG_ENDUPD:
					if (m.address == Global.MB_SW && restoreUpload != null) {
						data = Arrays.copyOf(restoreUpload.toByteArray(), Util.convertToUint32(p, 0));
						restoreUpload = null;
						uploadBlock = 0;
						send(message(Global.MSG_ACKENDUPD, Global.MB_SW, 0x300, new byte[0]));
					}
					break;
				case 0x600:
					for (int i = 0; i + 16 <= m.length; i += 16)
						handleSlot(LFWCanMsg.create(p, i));
					break;
			}
		}

		private byte[] uploadFrame = new byte[0];
		private int uploadBlock;

		private void setSettings(byte[] p, int offset, int length) {
			ldn = Util.convertToUint16(p, offset);
			systemId = Util.convertToUint16(p, offset + 2);
			name = new String(p, offset + 4, length - 4, UTF8);
		}

		private void serveBackupBlocks(int block) throws IOException {
			int blocks = (downloadLength + 255) / 256;
			for (int b = block; b < block + 4 && b < blocks; b++) {
				byte[] blockData = Arrays.copyOfRange(data, b * 256, Math.min(downloadLength, (b + 1) * 256));
				byte[] payload = new byte[4 + blockData.length];
				CRC16 crc = new CRC16();
				crc.update(blockData, 0, blockData.length);
				System.arraycopy(u16(b), 0, payload, 0, 2);
				System.arraycopy(u16(crc.getValue()), 0, payload, 2, 2);
				System.arraycopy(blockData, 0, payload, 4, blockData.length);
				send(message(Global.MSG_SWUPD, Global.MB_BACKUP, 0x300, payload));
				if (b == blocks - 1)
					send(message(Global.MSG_ENDUPD, Global.MB_BACKUP, 0x300, new byte[0]));
			}
		}

		// ------------------------------------------------------------ remote screen (CAN slots)

		private void handleSlot(LFWCanMsg slot) throws IOException {
			byte[] d = slot.pcData;
			switch (slot.id) {
				case 0x1fe:
					canBackupStatus(d[0]);
					return;
				case 0x20e:
					if (canRestore != null)
						canRestore.write(d, 0, 8);
					return;
				case 0x10e:
					restoreRequests();
					return;
			}
			if (d[0] == 2 && (d[1] == 2 || d[1] == 6 || d[1] == 1)) {
				Screen s = new Screen();
				s.slot(0x301, 8, 5, 0, 0, 'R', 'O', 'B', '0', '0');
				String identity = String.format("%05d", id);
				s.slot(0x301, 8, 5, 0, 1, identity.charAt(2), identity.charAt(3), identity.charAt(4));
				s.slot(0x301, 4, 3, 0x14, 0, 0);
				s.send();
			} else if (d[0] == 5 && d[1] == 1) {
				System.arraycopy(d, 3, appVersion, d[2] == 0 ? 0 : 5, d[2] == 0 ? 5 : 4);
				if (d[2] == 1) {
					if (Arrays.equals(appVersion, screenVersion)) {
						drawMenu();
					} else {
						new Screen().slot(0x301, 4, 5, 2, 1, screenVersion[8]).send();
					}
				}
			} else if (d[0] == 5 && d[1] == 3) {
				sendImages();
				drawMenu();
			} else if (d[0] == 3 && d[1] == 0x37) {
				number = Util.convertToUint32(d, 2);
				drawResult("Number: " + number);
			} else if (d[0] == 3 && d[1] == ',') {
				for (int i = 2; i < 8; i++) {
					if (d[i] == 0) {
						text = new String(textInput.toByteArray(), UTF8);
						textInput.reset();
						drawResult("Text: " + text);
						return;
					}
					textInput.write(d[i]);
				}
			} else if (slot.length == 4 && Util.convertToUint16(d, 0) == 0) {
				key(Util.convertToUint16(d, 2));
			}
		}

		private void key(int key) throws IOException {
			if (key == ElinkActivity.KEY_ESCAPE) {
				drawMenu();
			} else if (inMenu && key == ElinkActivity.KEY_UP) {
				selection = (selection + MENU.length - 1) % MENU.length;
				drawMenu();
			} else if (inMenu && key == ElinkActivity.KEY_DOWN) {
				selection = (selection + 1) % MENU.length;
				drawMenu();
			} else if (inMenu && key == ElinkActivity.KEY_ENTER) {
				enter();
			}
		}

		private void enter() throws IOException {
			Screen s = new Screen();
			switch (selection) {
				case 0:
					s.slot(0x301, 8, 3, 0x32, numberDot, 0, numberMin, numberMin >> 8, numberMin >> 16, numberMin >> 24);
					s.slot(0x301, 6, 3, 0x33, number, number >> 8, 0, 0);
					s.slot(0x301, 6, 3, 0x34, numberMax, numberMax >> 8, numberMax >> 16, numberMax >> 24);
					s.text(0x35, "Number");
					s.text(0x36, "Enter 0 to 100");
					inMenu = false;
					break;
				case 1:
					s.slot(0x301, 3, 3, 0x28, 10);
					s.text(0x29, "Text");
					s.text(0x2a, "At most 10 characters");
					s.text(0x2b, text);
					inMenu = false;
					break;
				case 2:
					s.slot(0x301, 2, 3, 0x0b);
					break;
				case 3:
					downloadLength = data.length;
					send(message(Global.MSG_SVERSION, Global.MB_BACKUP, 0x300, u32(downloadLength)));
					break;
				case 4:
					s.slot(0x101, 1, ElinkCan.BKP_START);
					s.slot(0x201, 8, 0, 0, 0, 0, 0, 0, 0, 0);
					break;
				case 5:
					s.slot(0x101, 1, ElinkCan.BKP_START_RESTORE);
					s.slot(0x201, 8, 0, 0, 0, 0, 0, 0, 0, 0);
					canRestore = new ByteArrayOutputStream();
					break;
			}
			s.send();
		}

		private int savedFrames;

		private void canBackupStatus(int status) throws IOException {
			switch (status) {
				case 1:
					Screen s = new Screen();
					savedFrames = (data.length + 7) / 8;
					for (int i = 0; i < savedFrames; i++) {
						byte[] frame = Arrays.copyOfRange(data, i * 8, i * 8 + 8);
						s.slot(0x201, 8, frame[0], frame[1], frame[2], frame[3], frame[4], frame[5], frame[6], frame[7]);
					}
					int count = savedFrames * 8;
					s.slot(0x101, 6, ElinkCan.BKP_RECEIVE, 0, count, count >> 8, count >> 16, count >> 24);
					s.send();
					break;
				case 10:
					canRestore = null;
					drawResult("No backup on phone");
					break;
				case 11:
					if (canRestore != null) {
						data = Arrays.copyOf(canRestore.toByteArray(), data.length);
						canRestore = null;
						drawResult("Restored: CRC OK");
					} else {
						drawResult("Saved: CRC OK");
					}
					break;
				case 12:
					canRestore = null;
					drawResult("CRC error");
					break;
			}
		}

		private void restoreRequests() throws IOException {
			Screen s = new Screen();
			int requests = (data.length + 7) / 8;
			for (int i = 0; i < requests; i++)
				s.slot(0x101, 1, ElinkCan.BKP_RESTORE);
			int count = requests * 8;
			s.slot(0x101, 6, ElinkCan.BKP_END, 0, count, count >> 8, count >> 16, count >> 24);
			s.send();
		}

		private void sendImages() throws IOException {
			imagesSent++;
			Screen s = new Screen();
			for (int image = 1; image <= screenVersion[8]; image++) {
				int size = 8 * image;
				byte[] file = new byte[2 + size * size / 8];
				file[0] = (byte) size;
				file[1] = (byte) size;
				for (int i = 2; i < file.length; i++)
					file[i] = (byte) (i % 2 == 0 ? 0xFF : 0x81);
				s.slot(0x301, 4, 5, 6, image - 1, image);
				for (int i = 0; i < file.length; i += 6) {
					byte[] f = Arrays.copyOfRange(file, i, i + 6);
					s.slot(0x301, 8, 5, 7, f[0], f[1], f[2], f[3], f[4], f[5]);
				}
			}
			s.slot(0x301, 8, 5, 4, 0, screenVersion[0], screenVersion[1], screenVersion[2], screenVersion[3], screenVersion[4]);
			s.slot(0x301, 7, 5, 4, 1, screenVersion[5], screenVersion[6], screenVersion[7], screenVersion[8]);
			s.send();
		}

		private void drawMenu() throws IOException {
			inMenu = true;
			Screen s = new Screen();
			s.slot(0x301, 2, 3, 0x01);
			s.slot(0x301, 8, 3, 0x21, 0, 0, 127, 239, 0, 1);
			s.textItem(2, 4, 1, name);
			s.slot(0x301, 6, 3, 0x22, 18, 0, 18, 239);
			s.slot(0x301, 5, 3, 0x24, 2, 200, 1);
			for (int i = 0; i < MENU.length; i++)
				s.textItem(22 + 14 * i, 16, 0, MENU[i]);
			s.slot(0x301, 6, 3, 0x20, 22 + 14 * selection, 4, 0, '>');
			s.slot(0x301, 8, 3, 0x23, 124, 0, 124, 239, 0, 50);
			s.send();
		}

		private void drawResult(String result) throws IOException {
			inMenu = false;
			Screen s = new Screen();
			s.slot(0x301, 2, 3, 0x01);
			s.textItem(2, 4, 1, name);
			s.slot(0x301, 7, 3, 0x25, 20, 0, 2, 239, 0);
			s.textItem(40, 4, 0, result);
			s.send();
		}

		/** Slots of one 0x600 message to the app. */
		private class Screen {
			private final ByteArrayOutputStream slots = new ByteArrayOutputStream();

			Screen slot(int canId, int length, int... bytes) {
				byte[] slot = new byte[16];
				Util.convertToByte32(slot, 0, canId);
				for (int i = 0; i < bytes.length; i++)
					slot[4 + i] = (byte) bytes[i];
				slot[12] = (byte) length;
				slots.write(slot, 0, 16);
				return this;
			}

			/** A text run in frames of six bytes, ended by a zero byte. */
			Screen text(int type, String value) {
				byte[] bytes = Arrays.copyOf(value.getBytes(UTF8), value.getBytes(UTF8).length + 1);
				for (int i = 0; i < bytes.length; i += 6) {
					byte[] f = Arrays.copyOfRange(bytes, i, i + 6);
					slot(0x301, 8, 3, type, f[0], f[1], f[2], f[3], f[4], f[5]);
				}
				return this;
			}

			Screen textItem(int y, int x, int font, String value) {
				slot(0x301, 5, 3, 0x1e, y, x, font);
				return text(0x1f, value);
			}

			void send() throws IOException {
				byte[] payload = slots.toByteArray();
				if (payload.length > 0)
					Session.this.send(message(0x600, Global.MB_CANCLT, Global.MB_CANSRV, payload));
			}
		}
	}

	byte[] routeInfo(Robot node) {
		byte[] info = new byte[6 + 6 * node.neighbours.size() + 6 * node.routes.size()];
		System.arraycopy(u16(node.id), 0, info, 0, 2);
		System.arraycopy(u16(node.neighbours.size()), 0, info, 2, 2);
		System.arraycopy(u16(node.routes.size()), 0, info, 4, 2);
		int pos = 6;
		for (java.util.Map.Entry<Integer, int[]> entry : node.neighbours.entrySet()) {
			System.arraycopy(u16(entry.getKey()), 0, info, pos, 2);
			System.arraycopy(u16(entry.getValue()[0]), 0, info, pos + 2, 2);
			System.arraycopy(u16(entry.getValue()[1]), 0, info, pos + 4, 2);
			pos += 6;
		}
		for (java.util.Map.Entry<Integer, int[]> entry : node.routes.entrySet()) {
			System.arraycopy(u16(entry.getKey()), 0, info, pos, 2);
			System.arraycopy(u16(entry.getValue()[0]), 0, info, pos + 2, 2);
			System.arraycopy(u16(entry.getValue()[1]), 0, info, pos + 4, 2);
			pos += 6;
		}
		return info;
	}

	static byte[] u16(int value) {
		byte[] bytes = new byte[2];
		Util.convertToByte16(bytes, 0, value);
		return bytes;
	}

	static byte[] u32(int value) {
		byte[] bytes = new byte[4];
		Util.convertToByte32(bytes, 0, value);
		return bytes;
	}
}
