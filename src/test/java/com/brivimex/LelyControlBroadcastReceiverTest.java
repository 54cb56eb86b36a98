/*
 * Sends LelyControlBroadcastReceiver Bluetooth found and discovery-finished broadcasts and records
 * what it passes to its observers. A system id keeps only matching robots, while system id 0 keeps
 * all of them and also passes on the end of discovery.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class LelyControlBroadcastReceiverTest {

	private final ArrayList<Object> seen = new ArrayList<Object>();

	/**
	 * Builds a receiver for one system id whose observer appends every notification to seen.
	 */
	private LelyControlBroadcastReceiver receiver(int systemId) {
		LelyControlBroadcastReceiver receiver = new LelyControlBroadcastReceiver(RuntimeEnvironment.getApplication().getResources());
		receiver.setSystemId(systemId);
		receiver.addObserver(new Observer() {
			public void update(Observable o, Object data) {
				seen.add(data);
			}
		});
		return receiver;
	}

	private void found(LelyControlBroadcastReceiver receiver, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// Delivers a found broadcast carrying the device with this address straight to the
		// receiver's BroadcastReceiver.
		receiver.getBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void aSystemIdKeepsOnlyItsRobotsAndTheIdComesFromTheLastTwoOctets() {
		LelyControlBroadcastReceiver receiver = receiver(160);
		found(receiver, "00:12:FF:A0:01:2C");
		found(receiver, "00:12:FF:1A:00:15");
		found(receiver, "00:13:FF:A0:00:0B");
		// Only the first address is passed on: its fourth octet A0 is system 160, and 01:2C gives
		// id 300.
		assertEquals(1, seen.size());
		Device device = (Device) seen.get(0);
		assertEquals(300, device.getDeviceID());
		assertEquals(160, device.getSystemId());
		assertEquals("00:12:FF:A0:01:2C", device.getDeviceAddress());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknown), device.getDeviceName());
	}

	@Test
	public void systemIdZeroKeepsEveryRobotAndDiscoveryEndIsPassedOn() {
		LelyControlBroadcastReceiver receiver = receiver(0);
		found(receiver, "00:12:FF:A0:00:0B");
		found(receiver, "00:12:FF:1A:00:15");
		found(receiver, "11:12:FF:1A:00:15");
		receiver.getBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(3, seen.size());
		// The second address has fourth octet 1A, which is system 26.
		assertEquals(26, ((Device) seen.get(1)).getSystemId());
		// The end of discovery reaches observers as the string actionDiscoveryFinished.
		assertTrue("actionDiscoveryFinished".equals(seen.get(2)));
	}
}
