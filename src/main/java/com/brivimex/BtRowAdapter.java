/*
 * Shows each Device of a list as one row built from the btrow layout, with its ID, name and image;
 * the hosting BtActivity decides whether the device's system ID is shown as well.
 */
package com.brivimex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BtRowAdapter extends ArrayAdapter<Device> {
	public BtRowAdapter(BtActivity ba, List<Device> objects) {
		super(ba, 0, objects);
	}
	
	@Override  
	  public View getView(int position, View convertView, ViewGroup parent) {
	    BtActivity ba = (BtActivity) getContext();  
	    LayoutInflater btInflater = ba.getLayoutInflater();  

	    // A new row is inflated on every call, and convertView is never reused.
	    View rowView= btInflater.inflate(R.layout.btrow, null);
		Device item = getItem(position);
		
		TextView textView = (TextView) rowView.findViewById(R.id.text);
		// When the activity's system ID is 0, the device's own system ID follows in brackets, e.g.
		// device 5 of system 12 named Pump gives "5 (12) Pump"; otherwise it gives "5 Pump".
		textView.setText((ba.getSystemId() == 0 ? "" + item.getDeviceID() + " (" + item.getSystemId() + ")" : "" + item.getDeviceID()) + " " + item.getDeviceName());
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView1);
		imageView.setImageResource(item.idImage());
		
	    return rowView;  
	  }

}
