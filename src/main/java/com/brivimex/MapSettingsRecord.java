package com.brivimex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.Observable;
import java.util.Observer;

/**
 * Displays the settings for the map of view record activity.
 * @see MapSettings
 */
public class MapSettingsRecord extends MapSettings implements Observer{
	
	/**
	 * Place devices on the minimum distance range.
	 */
	private Button buttonAutoPlaceDevices;

	/**
	 * Constructor for the parent class.
	 * @param context the application context
	 */
	public MapSettingsRecord(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for the parent class.
	 * @param context the application context
	 */
	public MapSettingsRecord(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Called on inflated (assignation of the value to the designated attributes and 
	 * processed related actions).
	 * @see MapSettings#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		buttonAutoPlaceDevices = (Button) this.findViewById(R.id.buttonAutoPlaceDevices);
		buttonAutoPlaceDevices.setOnClickListener(buttonAutoPlaceDevicesListener);
	}
	
	/**
	 * Initializes this part of the settings.
	 */
	public void initSettingsMapRecordVisualizerActivity() {
		// The button is looked up by id here and made visible for the record viewer.
		findViewById(R.id.buttonAutoPlaceDevices).setVisibility(View.VISIBLE);
		
		this.initSettings();
		
		// The record viewer always uses the display without rssi.
		setMapModeLayoutDisplay(false);
	}
	
	/**
	 * buttonAutoPlaceDevices's OnClickListener gets the minimum distance between two
 	pairs of devices which are linked by a line and places these two pairs of devices
 	to this distance.
	 */
	private OnClickListener buttonAutoPlaceDevicesListener = new OnClickListener() {
		public void onClick(View v) {
			mapMapModel.placeDevices();
			// Lines are rebuilt after the devices move, so they end at the new positions.
			mapMapModel.setAllLines();
		}
	};

	/**
	 * Displays the correct changes according to observable's notifying.
	 * Reduced to the required notifications.
	 * @param observable the object which notifies the observer
	 * @param data the argument which asks a specific comportment from the observer
	 */
	public void update(Observable observable, Object data) {
		// Only display, mode and label keys are handled. Connection, delay and record
		// notifications are ignored here.
		if("lqiDisplay".equals(data)) {
			lqiCheckBox.setChecked(mapMapModel.isAllLqiDisplayed());
		}
		else if("stateDisplay".equals(data)) {
			stateCheckBox.setChecked(mapMapModel.isAllStateDisplayed());
		}
		else if("mapModeChanged".equals(data)) {
			this.mapModeChanged();
		}
		else if("deviceLabelChanged".equals(data)) {
			this.deviceLabelChanged();
		}
	}

}
