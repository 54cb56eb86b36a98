/*
 * Holds one robot node's id, name, Bluetooth address, system id, signal strength and the neighbour
 * routes it reported, and turns the id and name into a list label or TextView. Equality and
 * hashing use only the id, so copies with other names, RSSI or neighbours count as the same device
 * in sets, maps and RecordedMap.mapChanged. clone gives the copy its own neighbour list, so
 * changing one device's neighbours leaves the other's untouched.
 */
package com.brivimex;

import android.content.Context;
import android.widget.TextView;

import com.ralvetec.noderouteinfo.RouteEntry;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A robot node: its id (0 = no device), name, Bluetooth address ("" = cannot connect), system id,
 * RSSI (1 = the connected device, -101 = unknown) and the neighbours it reported. Two devices are
 * equal when their ids are.
 */
public class Device implements Serializable, Cloneable {

	private int deviceID;
	private String deviceName;
	private String deviceAddress;
	private int systemId;
	/**
	 * Stays -101 until setRssi is called with a measured value or 1.
	 */
	private int rssi = -101;
	private LinkedList<RouteEntry> routesNeighbors = new LinkedList<RouteEntry>();

	public Device(int id, String name, String address, int systemId) {
		this.deviceID = id;
		this.deviceName = name;
		this.deviceAddress = address;
		this.systemId = systemId;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDevice(String name, String address) {
		this.deviceName = name;
		this.deviceAddress = address;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/**
	 * Returns the live list rather than a copy, so callers that add or clear entries change this
	 * device.
	 */
	public LinkedList<RouteEntry> getRoutesNeighbors() {
		return routesNeighbors;
	}

	public void addNeighbor(RouteEntry routeEntry) {
		routesNeighbors.add(routeEntry);
	}

	public void clearNeighborList() {
		routesNeighbors.clear();
	}

	/**
	 * The label flags of Global.DEVICE_LABEL_*: the id, the name, both, or nothing.
	 */
	public String getTextDevice(int label) {
		switch (label) {
			case Global.DEVICE_LABEL_ID:
				return "" + deviceID;
			case Global.DEVICE_LABEL_NAME:
				return deviceName;
			case Global.DEVICE_LABEL_ID_NAME:
				// For example, id 12 and name "Barn" give "12 Barn".
				return deviceID + " " + deviceName;
		}
		// Any label value outside the three flags falls through to an empty label.
		return "";
	}

	public TextView getTextViewDevice(Context context, int label) {
		TextView textView = new TextView(context);
		textView.setText(getTextDevice(label));
		textView.setPadding(10, 10, 10, 10);
		return textView;
	}

	public int idImage() {
		return R.drawable.lelycontrol;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && ((Device) o).deviceID == deviceID;
	}

	@Override
	public int hashCode() {
		// Returning the id keeps hashCode consistent with equals, which compares ids only.
		return deviceID;
	}

	@Override
	public Device clone() {
		Device device = null;
		try {
			device = (Device) super.clone();
			// super.clone copies only the list reference, so without a new list both devices would
			// share one neighbour list; each entry is cloned into the new list.
			device.routesNeighbors = new LinkedList<RouteEntry>();
			for (RouteEntry routeEntry : routesNeighbors)
				device.routesNeighbors.add(routeEntry.clone());
		} catch (CloneNotSupportedException e) {
			// Device implements Cloneable, so super.clone does not throw here; if it did, null
			// would be returned.
			e.printStackTrace();
		}
		return device;
	}
}
