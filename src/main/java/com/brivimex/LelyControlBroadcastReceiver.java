/*
 * Turns Bluetooth discovery broadcasts into observer notifications. The receiver built here
 * filters found devices by a MAC prefix derived from the system id, builds a Device for each match
 * and passes it to the observers. When discovery ends, it sends them the string
 * "actionDiscoveryFinished". The system id is read on every broadcast, so setSystemId takes effect
 * from the next event.
 */
package com.brivimex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.util.Observable;

public class LelyControlBroadcastReceiver extends Observable {
	private BluetoothAdapter bluetoothAdapter = null;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * A value of 0 accepts any address starting with 00:12:FF. Any other value must match the
	 * fourth octet in two-digit uppercase hex; for example, 5 gives 00:12:FF:05.
	 */
	private int systemId;

	private Resources resources;
	
	public LelyControlBroadcastReceiver(final Resources resources) {
	    this.resources = resources;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		broadcastReceiver = createBroadcastReceiver();
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	public BroadcastReceiver getBroadcastReceiver() {
		return broadcastReceiver;
	}

	/**
	 * Each call returns a new receiver. The constructor stores one of these, and
	 * getBroadcastReceiver returns that one.
	 */
	public BroadcastReceiver createBroadcastReceiver()
	{
        return new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				try {
					String addressPrefix = "";
					if (LelyControlBroadcastReceiver.this.getSystemId() == 0) {
						addressPrefix = "00:12:FF";
					} else {
						addressPrefix = String.format("00:12:FF:%02X", LelyControlBroadcastReceiver.this.getSystemId());
					}
					LogHelper.e("DBG", "id: " + LelyControlBroadcastReceiver.this.getSystemId() + " -- " + addressPrefix);

					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						
						LogHelper.e(Global.TAG, "Device found "+ device.getAddress()+" -> "+device.getName() + " = "+device.getType());
						
						String address = device.getAddress();
						if(address.startsWith(addressPrefix))
						{
							// Octets sit at fixed offsets. For 00:12:FF:05:01:2C, the fifth and
							// sixth octets give (0x01 << 8) + 0x2C = 300, and the fourth octet
							// gives system id 5.
							int id = (Integer.parseInt(address.substring(12, 14), 16) << 8) + Integer.parseInt(address.substring(15, 17), 16);
                            // Read the system id from the address.
                            int deviceSystemId = Integer.parseInt(address.substring(9, 11), 16);


							// Stays 0 if the decimal text of id cannot be parsed.
							int numericId = 0;
							try {
								numericId = Integer.parseInt(String.valueOf(id).replaceAll("[^\\d.]", ""));
							}
							catch (NumberFormatException e){
							}

							String name = "";
							if(device.getName() == null)
								name += resources.getString(R.string.unknown).trim();
							else
								name += device.getName().trim();
							
							Device lelyDevice = new Device(numericId, name, address, deviceSystemId);

							// setChanged must come first, or Observable delivers nothing.
							setChanged();
							notifyObservers(lelyDevice);
						}
					}
				}
				catch (Exception e) {
					// A failure while handling one device, such as a malformed address, is printed
					// and that device is skipped.
					e.printStackTrace();
				}

				// Checked outside the try, so the end of discovery is reported even if device
				// handling failed.
				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					setChanged();
					notifyObservers("actionDiscoveryFinished");
				}
			}
		};
	}
}
