/*
 * Keeps one recorded map snapshot as three lists that share their index: devices, x fractions and
 * y fractions. Positions are rebuilt as PointF from the two coordinate lists on each call.
 * mapChanged compares a live device list with the snapshot position by position.
 */
package com.brivimex;

import android.graphics.PointF;

import com.ralvetec.noderouteinfo.RouteEntry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One snapshot of a recorded map: its date, the devices with their neighbours and RSSI, and each
 * device's position as a fraction of the map's width and height.
 */
public class RecordedMap implements Serializable {

	private String date;
	/**
	 * Stored as passed, not copied; index i here matches index i in both coordinate lists.
	 */
	private ArrayList<Device> deviceList;
	private ArrayList<Float> abscissaList;
	private ArrayList<Float> ordinateList;

	public RecordedMap(String date, ArrayList<Device> deviceList, ArrayList<Float> abscissaList, ArrayList<Float> ordinateList) {
		this.date = date;
		this.deviceList = deviceList;
		this.abscissaList = abscissaList;
		this.ordinateList = ordinateList;
	}

	public String getDate() {
		return date;
	}

	public int getSize() {
		return deviceList.size();
	}

	public Device getDevice(int index) {
		return deviceList.get(index);
	}

	public PointF getPosition(int index) {
		return new PointF(abscissaList.get(index), ordinateList.get(index));
	}

	public ArrayList<PointF> getDevicePositionList() {
		ArrayList<PointF> positions = new ArrayList<PointF>();
		// The count follows abscissaList, so ordinateList must be at least as long.
		for (int i = 0; i < abscissaList.size(); i++)
			positions.add(getPosition(i));
		return positions;
	}

	/**
	 * True when the devices, their RSSI or their neighbours differ from this snapshot's.
	 */
	public boolean mapChanged(ArrayList<Device> newDeviceList) {
		// The comparison is by position, so the same devices in another order count as a change.
		if (newDeviceList.size() != deviceList.size())
			return true;
		for (int i = 0; i < deviceList.size(); i++) {
			Device device = deviceList.get(i);
			Device newDevice = newDeviceList.get(i);
			// equals compares only ids, so RSSI and neighbour counts are checked separately.
			if (!device.equals(newDevice) || device.getRssi() != newDevice.getRssi()
					|| device.getRoutesNeighbors().size() != newDevice.getRoutesNeighbors().size())
				return true;
			for (int j = 0; j < device.getRoutesNeighbors().size(); j++) {
				RouteEntry neighbor = device.getRoutesNeighbors().get(j);
				// Neighbours are compared in order, each through RouteEntry.routeEquals.
				if (!neighbor.routeEquals(newDevice.getRoutesNeighbors().get(j)))
					return true;
			}
		}
		return false;
	}

	public void setDeviceAbscissaList(ArrayList<Float> abscissaList) {
		this.abscissaList = abscissaList;
	}

	public void setDeviceOrdinateList(ArrayList<Float> ordinateList) {
		this.ordinateList = ordinateList;
	}
}
