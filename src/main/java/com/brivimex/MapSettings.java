/*
 * A settings panel bound to a MapMapModel. onFinishInflate finds the checkboxes and radio buttons
 * and attaches listeners that forward each change to the model, after first clearing focus in the
 * first child's refresh field. In the other direction, initSettings, mapModeChanged and
 * deviceLabelChanged copy the model's state into the controls. setMapMapModel must be called
 * before any click or sync, because every handler dereferences the model.
 */
package com.brivimex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class MapSettings extends LinearLayout {
	
	protected MapMapModel mapMapModel;

	protected CheckBox deviceLabelId;
	protected CheckBox deviceLabelName;
	protected LinearLayout mapModeLayout;
	protected RadioButton radioButtonNeighbors;
	protected RadioButton radioButtonRssi;
	protected LinearLayout neighborsSettingsLayout;
	protected CheckBox stateCheckBox;
	protected CheckBox lqiCheckBox;
	
	private OnClickListener lqiCheckBoxClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			editTextDelayRefreshClearFocus();
			final boolean checked = ((CheckBox) v).isChecked();
			// Forwards the checkbox's new state as the LQI display flag.
			mapMapModel.setLqi(checked);
		}
	};
	
	private OnClickListener stateCheckBoxClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			editTextDelayRefreshClearFocus();
			final boolean checked = ((CheckBox) v).isChecked();
			mapMapModel.setState(checked);
		}
	};
	
	// device label: 0 none, 1 id, 2 name, 3 id and name
	private OnClickListener deviceLabelClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			editTextDelayRefreshClearFocus();
			// Both label checkboxes share this handler, so the label is recomputed from both boxes
			// on every click. For example, ID checked and name unchecked gives DEVICE_LABEL_ID.
			int deviceLabel;
			if (deviceLabelId.isChecked()) {
				if (deviceLabelName.isChecked()) {
					deviceLabel = Global.DEVICE_LABEL_ID_NAME;
				} else {
					deviceLabel = Global.DEVICE_LABEL_ID;
				}
			} else {
				if (deviceLabelName.isChecked()) {
					deviceLabel = Global.DEVICE_LABEL_NAME;
				} else {
					deviceLabel = Global.DEVICE_LABEL_NONE;
				}
			}
			mapMapModel.setDeviceLabel(deviceLabel);
		}
	};
	
	// map mode: 0 neighbors, 1 RSSI
	private OnClickListener radioButtonNeighborsClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			editTextDelayRefreshClearFocus();
			mapMapModel.setMapMode(Global.MAP_MODE_NEIGHBORS);
			// The neighbor-specific options are shown only in neighbors mode and hidden in RSSI
			// mode.
			neighborsSettingsLayout.setVisibility(View.VISIBLE);
		}
	};
	
	private OnClickListener radioButtonRssiClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			editTextDelayRefreshClearFocus();
			mapMapModel.setMapMode(Global.MAP_MODE_RSSI);
			neighborsSettingsLayout.setVisibility(View.GONE);
		}
	};
	
	public MapSettings(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapSettings(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		deviceLabelId = (CheckBox) findViewById(R.id.checkboxDeviceLabelId);
		deviceLabelName = (CheckBox) findViewById(R.id.checkboxDeviceLabelName);
		mapModeLayout = (LinearLayout) findViewById(R.id.mapModeLayout);
		radioButtonNeighbors = (RadioButton) findViewById(R.id.radioButtonNeighbors);
		radioButtonRssi = (RadioButton) findViewById(R.id.radioButtonRssi);
		neighborsSettingsLayout = (LinearLayout) findViewById(R.id.neighborsSettings);
		stateCheckBox = (CheckBox) findViewById(R.id.checkboxDisplayState);
		lqiCheckBox = (CheckBox) findViewById(R.id.lqiCheckBox);
		
		deviceLabelId.setOnClickListener(deviceLabelClickListener);
		deviceLabelName.setOnClickListener(deviceLabelClickListener);
		radioButtonNeighbors.setOnClickListener(radioButtonNeighborsClickListener);
		radioButtonRssi.setOnClickListener(radioButtonRssiClickListener);
		lqiCheckBox.setOnClickListener(lqiCheckBoxClickListener);
		stateCheckBox.setOnClickListener(stateCheckBoxClickListener);
	}
	
	public void setMapMapModel(MapMapModel mapMapModel) {
		this.mapMapModel = mapMapModel;
	}
	
	public void initSettings() {
		deviceLabelChanged();
		lqiCheckBox.setChecked(mapMapModel.isAllLqiDisplayed());
		stateCheckBox.setChecked(mapMapModel.isAllStateDisplayed());
	}
	
	/**
	 * When the mode row is shown, the current mode is set again: neighbors stays neighbors and any
	 * other value becomes RSSI. When the row is hidden, neighbors mode is forced, since RSSI can
	 * no longer be chosen.
	 */
	public void setMapModeLayoutDisplay(boolean display) {
		if (display) {
			mapModeLayout.setVisibility(View.VISIBLE);
			if (mapMapModel.getMapMode() == Global.MAP_MODE_NEIGHBORS) {
				mapMapModel.setMapMode(Global.MAP_MODE_NEIGHBORS);
			} else {
				mapMapModel.setMapMode(Global.MAP_MODE_RSSI);
			}
		} else {
			mapModeLayout.setVisibility(View.GONE);
			mapMapModel.setMapMode(Global.MAP_MODE_NEIGHBORS);
		}
		
	}
	
	/**
	 * A mode that is neither value leaves the controls unchanged.
	 */
	public void mapModeChanged() {
		if (mapMapModel.getMapMode() == Global.MAP_MODE_NEIGHBORS) {
			radioButtonNeighbors.setChecked(true);
			radioButtonRssi.setChecked(false);
			neighborsSettingsLayout.setVisibility(View.VISIBLE);
		} else if (mapMapModel.getMapMode() == Global.MAP_MODE_RSSI) {
			radioButtonNeighbors.setChecked(false);
			radioButtonRssi.setChecked(true);
			neighborsSettingsLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Device names are refreshed first and the checkboxes are synced afterwards. A label outside 0
	 * to 3 leaves both boxes as they are.
	 */
	public void deviceLabelChanged() {
		mapMapModel.setAllDevicesNames(mapMapModel.getDeviceList());

		int deviceLabel = mapMapModel.getDeviceLabel();
		switch (deviceLabel) {
		case 0:
			deviceLabelId.setChecked(false);
			deviceLabelName.setChecked(false);
			break;

		case 1:
			deviceLabelId.setChecked(true);
			deviceLabelName.setChecked(false);
			break;

		case 2:
			deviceLabelId.setChecked(false);
			deviceLabelName.setChecked(true);
			break;
			
		case 3:
			deviceLabelId.setChecked(true);
			deviceLabelName.setChecked(true);
			break;
		}
	}
	
	public void editTextDelayRefreshClearFocus() {
		// If child 0 is missing or is not a MapSettingsNetwork, the exception is caught and
		// printed, so the click is still forwarded to the model.
		try {
		((MapSettingsNetwork) getChildAt(0)).editTextDelayRefreshClearFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
