package com.brivimex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the robots' radio network, devices that can't be had here. As a Robolectric shadow
 * of BluetoothDevice it hands BtCon a socket to the robot with the device's address, or one that
 * refuses to connect when that robot is out of range. The network: nodes 11, 12 and 13 of system
 * 160 (13 out of the phone's range) and node 21 of system 26.
 */
@Implements(BluetoothDevice.class)
public class RobotStandIn extends ShadowBluetoothDevice {

	public static Network network = new Network();

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
		Robot robot = network.find(device.getAddress());
		if (robot == null)
			throw new IOException("no robot at " + device.getAddress());
		return robot.openSocket();
	}

	/** A new network for each run of the app; PhoneStandIn calls it at the application's start. */
	public static void reset() {
		network = new Network();
	}

	/** The robots, their links and the RSSI at which each hears the others. */
	public static class Network {
		public final ArrayList<Robot> nodes = new ArrayList<Robot>();

		Network() {
			Robot r11 = add(11, "Juno 0011", 160);
			Robot r12 = add(12, "Juno 0012", 160);
			Robot r13 = add(13, "Vector 0013", 160);
			add(21, "Discovery 0021", 26);
			r13.inRange = false;
			r13.machineCode = Global.MACHINECODE_VECTOR_MFR;
			link(r11, r12, 6, 5, -10);
			link(r11, r13, 6, 5, -18);
			link(r12, r13, 5, 6, -25);
			r11.routes.put(13, new int[] {13, 1});
			r12.routes.put(13, new int[] {11, 2});
			r13.routes.put(12, new int[] {11, 2});
			r11.rssi.put(12, -60);
			r11.rssi.put(13, -78);
			r12.rssi.put(11, -62);
			r12.rssi.put(13, -90);
			r13.rssi.put(11, -79);
		}

		private Robot add(int id, String name, int systemId) {
			Robot robot = new Robot(this, id, name, systemId);
			nodes.add(robot);
			return robot;
		}

		private void link(Robot a, Robot b, int masterA, int masterB, int lqi) {
			a.neighbours.put(b.id, new int[] {masterB, lqi});
			b.neighbours.put(a.id, new int[] {masterA, lqi});
		}

		public Robot find(int systemId, int id) {
			for (Robot robot : nodes)
				if (robot.systemId == systemId && robot.id == id)
					return robot;
			return null;
		}

		public Robot find(String address) {
			for (Robot robot : nodes)
				if (robot.address.equalsIgnoreCase(address))
					return robot;
			return null;
		}
	}
}
