/*
 * Holds one recording session: system id, connected device, start and end date strings and a list
 * of recorded maps. It is Serializable so the activity can pass it as an Intent extra. The list is
 * kept by reference, not copied: add appends to it, addRecordsList replaces it, and getSize and
 * get read it.
 */
package com.brivimex;

import java.io.Serializable;
import java.util.ArrayList;

public class Record implements Serializable
{
	private int systemId;
	private Device connectedDevice;
	private String startDate;
	private String endDate;
	/**
	 * Null makes add, getSize and get throw, so callers need a list here.
	 */
	private ArrayList <RecordedMap> recordsList;

	public Record (int systemId, Device connectedDevice, String startDate, String endDate, ArrayList <RecordedMap> recordsList)
	{
		this.systemId = systemId;
		this.connectedDevice = connectedDevice;
		this.startDate = startDate;
		this.endDate = endDate;
		this.recordsList = recordsList;
	}
	
	public int getSystemId ()
	{
		return systemId;
	}

	public String getStartDate ()
	{
		return startDate;
	}

	public String getEndDate ()
	{
		return endDate;
	}

	public void setEndDate (String endDate)
	{
		this.endDate = endDate;
	}

	public void add (RecordedMap record)
	{
		recordsList.add (record);
	}

	public void addRecordsList (ArrayList <RecordedMap> recordsList)
	{
		this.recordsList = recordsList;
	}
	
	public int getSize ()
	{
		return recordsList.size ();
	}

	public RecordedMap get (int position)
	{
		return recordsList.get (position);
	}

	public Device getConnectedDevice ()
	{
		return connectedDevice;
	}
}
