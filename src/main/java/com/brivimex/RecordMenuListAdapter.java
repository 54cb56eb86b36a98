/*
 * Fills one list row per Record for the record menu and sends each row's clicks to the activity
 * through the Observer pattern. Every row gets two fresh Observable click listeners bound to its
 * position, with the activity registered as observer. A tap on the info area sends the Integer
 * position, and the checkbox sends a MessageRecordDeleteClickListener carrying the new ticked
 * state. displaySystemId, set by the activity, shows or hides the system id column.
 */
package com.brivimex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Observable;

public class RecordMenuListAdapter extends ArrayAdapter <Record>
{
	private RecordMenuActivity activity;
	private boolean displaySystemId;
	
	public RecordMenuListAdapter (RecordMenuActivity activity, List <Record> listMessage)
	{
		super (activity, 0, listMessage);
		displaySystemId = true;
		this.activity = activity;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored and a new row is inflated on every call, so the listeners and
		// checkbox state always match this position.
		convertView = activity.getLayoutInflater ().inflate (R.layout.record_menu_list, null);
		Record record = getItem (position);
		
		RecordInfoClickListener recordInfoClickListener = new RecordInfoClickListener (position);
		recordInfoClickListener.addObserver (activity);
		convertView.findViewById (R.id.recordInfoLayout).setOnClickListener (recordInfoClickListener);
		
		RecordDeleteClickListener recordDeleteClickListener = new RecordDeleteClickListener (position);
		recordDeleteClickListener.addObserver (activity);
		convertView.findViewById (R.id.checkboxRecord).setOnClickListener (recordDeleteClickListener);
		// A re-inflated row shows the selection the activity still holds.
		((CheckBox) convertView.findViewById (R.id.checkboxRecord)).setChecked (activity.isForDeletion (record));

		TextView startRecord = (TextView) convertView.findViewById (R.id.startRecord);
		startRecord.setText (record.getStartDate ().trim ());
		TextView endRecord = (TextView) convertView.findViewById (R.id.endRecord);
		// The first ten characters are taken as the day. When both days match, the end shows only
		// the text after index 11, skipping the separator at index 10. Both strings need at least
		// eleven characters.
		if (record.getStartDate ().trim ().substring (0, 10).equals (record.getEndDate ().trim ().substring (0, 10)))
		{
			endRecord.setText (record.getEndDate ().trim ().substring (11));
		}
		else endRecord.setText (record.getEndDate ().trim ());
		TextView systemIdNumber = (TextView) convertView.findViewById (R.id.systemIdNumber);
		systemIdNumber.setText (record.getSystemId () + "");
		if (displaySystemId) systemIdNumber.setVisibility (View.VISIBLE);
		else systemIdNumber.setVisibility (View.GONE);
		TextView nameConnectedDevice = (TextView) convertView.findViewById (R.id.nameConnectedDevice);
		nameConnectedDevice.setText (record.getConnectedDevice ().getDeviceName ());
		TextView idConnectedDevice = (TextView) convertView.findViewById (R.id.idConnectedDevice);
		idConnectedDevice.setText (record.getConnectedDevice ().getDeviceID () + "");
		return convertView;
	}

	public void setDisplaySystemId (boolean displaySystemId)
	{
		this.displaySystemId = displaySystemId;
	}
	
	/**
	 * Reports the row's position, fixed when the row was built, to the activity's update.
	 */
	private class RecordInfoClickListener extends Observable implements View.OnClickListener
	{
		private int position;

		public RecordInfoClickListener (int position)
		{
			this.position = position;
		}
		
		@Override
		public void onClick (View v)
		{
			setChanged ();
			notifyObservers (position);
		}
	}

	private class RecordDeleteClickListener extends Observable implements View.OnClickListener
	{
		private int position;

		public RecordDeleteClickListener (int position)
		{
			this.position = position;
		}
		
		@Override
		public void onClick (View v)
		{
			MessageRecordDeleteClickListener mRDCL;
			// Reads the checkbox after the click has toggled it, so true means the row was just
			// ticked.
			if (((CheckBox) v).isChecked ())  mRDCL = new MessageRecordDeleteClickListener (true, position);
			else mRDCL = new MessageRecordDeleteClickListener (false, position);
			setChanged ();
			notifyObservers (mRDCL);
		}
	}
	
	/**
	 * Carries a tick change from a row to the activity, which reads the position against its own
	 * record list.
	 */
	public class MessageRecordDeleteClickListener
	{
		private boolean forDeletion;
		private int position;
		
		public MessageRecordDeleteClickListener (boolean forDeletion, int position)
		{
			this.forDeletion = forDeletion;
			this.position = position;
		}
		
		public boolean isForDeletion ()
		{
			return forDeletion;
		}
		
		public int getPosition ()
		{
			return position;
		}
	}
}
