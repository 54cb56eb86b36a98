/*
 * Accumulates timestamped map snapshots for one network into a Record and saves them through
 * MapDAO. The constructor opens the DAO and stamps the start date. addRecord appends a snapshot
 * only if it is the first one or the last stored snapshot reports mapChanged for the new device
 * list. record() stamps the end date and saves.
 */
package com.brivimex;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MapRecorder {
	private static final String DATE_RECORD_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private MapDAO mapDAO;
	private Record record;
	
	public MapRecorder(Context context, int networkID, Device deviceCreator) {
		mapDAO = MapDAO.getInstance(context);
		mapDAO.open();
		record = new Record(networkID, deviceCreator, new SimpleDateFormat(DATE_RECORD_FORMAT).format(new Date()),
				"", new ArrayList<RecordedMap>());
	}
	
	public void addRecord(ArrayList<Device> deviceList, ArrayList<Float> abscissaList, ArrayList<Float> ordinateList) {
		if (record.getSize() == 0 || record.get(record.getSize() - 1).mapChanged(deviceList)) {
			record.add(new RecordedMap(new SimpleDateFormat(DATE_RECORD_FORMAT).format(new Date()),	deviceList, abscissaList, ordinateList));
			LogHelper.e("LELYCONTROL", "addRecord");
		}
	}
	
	public void record() {
		LogHelper.e("LELYCONTROL", "record");
		record.setEndDate(new SimpleDateFormat(DATE_RECORD_FORMAT).format(new Date()));
		mapDAO.saveRecord(record);
	}

}
