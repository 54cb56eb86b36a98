package com.brivimex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the phone's Bluetooth radio as the robots see it: the adapter is on, and a
 * discovery finds the robots of RobotStandIn's network that are in range (ACTION_FOUND after
 * 100 ms each), then ends with ACTION_DISCOVERY_FINISHED after a second.
 */
@Implements(BluetoothAdapter.class)
public class RobotAdapterStandIn extends ShadowBluetoothAdapter {

	@Implementation
	protected boolean isEnabled() {
		return true;
	}

	@Implementation
	protected boolean startDiscovery() {
		super.startDiscovery();
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Robot robot : RobotStandIn.network.nodes) {
			if (!robot.inRange)
				continue;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(robot.address);
					((ShadowBluetoothDevice) Shadow.extract(device)).setName(robot.name);
					RuntimeEnvironment.getApplication().sendBroadcast(
							new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
				}
			}, 100);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RobotAdapterStandIn.super.cancelDiscovery();
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
		}, 1000);
		return true;
	}
}
