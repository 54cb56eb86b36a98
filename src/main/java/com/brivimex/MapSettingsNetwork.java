package com.brivimex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

/**
 * Displays the settings for the map of the network activity.
 * @see MapSettings
 */
public class MapSettingsNetwork extends MapSettings implements Observer{
	
	/**
	 * Pointer to the activity.
	 * To enable mapNetworkActivity's method call.
	 */
	private MapNetworkActivity mapNetworkActivity;
	
	/**
	 * Records data to the sd card.
	 */
	private CheckBox recordCheckBox;
	
	/**
	 * Layout of the refresh delay settings.
	 */
	private LinearLayout refreshSettingsLayout;

	/**
	 * Represents the delayRefreshes value.
	 */
	private EditText editTextDelayRefresh;
	
	/**
	 * SeekBar representing the delayRefreshes value.
	 */
	private SeekBar seekBarDelayRefresh;
	
	/**
	 * Launch again a scan on the tree and rearrange it.
	 * Override manual arrangements of device to tree display.
	 */
	private Button buttonAutoPlaceDevicesRefresh;
	

	/**
	 * Constructor for the parent class.
	 * @param context the application context
	 */
	public MapSettingsNetwork(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for the parent class.
	 * @param context the application context
	 */
	public MapSettingsNetwork(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets the activity used for the permission requests.
	 * @param mapNetworkActivity pointer to the mapNetworkActivity to enable its method call
	 */
	public void setMapNetworkActivity(MapNetworkActivity mapNetworkActivity) {
		this.mapNetworkActivity = mapNetworkActivity;
	}
	
	/**
	 * Called on inflated (assignation of the value to the designated attributes and 
	 * processed related actions).
	 * @see MapSettings#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		recordCheckBox = (CheckBox) this.findViewById(R.id.checkboxSaveRecord);
		refreshSettingsLayout = (LinearLayout) this.findViewById(R.id.refreshSettingsLayout);
		editTextDelayRefresh = (EditText) this.findViewById(R.id.editTextDelayRefresh);
		seekBarDelayRefresh = (SeekBar) this.findViewById(R.id.seekBarDelayRefresh);
		buttonAutoPlaceDevicesRefresh = (Button) this.findViewById(R.id.buttonAutoPlaceDevicesRefresh);
		
		recordCheckBox.setOnClickListener(recordCheckBoxClickListener);
		editTextDelayRefresh.addTextChangedListener(editTextDelayRefreshListener);
		editTextDelayRefresh.setOnFocusChangeListener(editTextDelayRefreshFocusListener);
		editTextDelayRefresh.setOnEditorActionListener(clearFocusEditorActionListener);
		seekBarDelayRefresh.setOnSeekBarChangeListener(seekBarDelayRefreshListener);
		buttonAutoPlaceDevicesRefresh.setOnClickListener(buttonAutoPlaceDevicesRefreshListener);
	}
	
	/**
	 * Initializes this part of the settings.
	 */
	public void initSettingsMapActivity() {
		// The bar's progress is an offset from the minimum delay, so its maximum is the width of
		// the allowed range. Example: with a minimum of 1 and a maximum of 60, the bar runs from 0
		// to 59.
		seekBarDelayRefresh.setMax(mapMapModel.getMaxDelayRefresh() - mapMapModel.getMinDelayRefresh());
		// This must come after setMax, since the SeekBar clamps progress to its current maximum.
		this.delayRefreshesChanged();
		
		this.initSettings();
		
		recordCheckBox.setChecked(mapMapModel.isRecord());
	}
	
	/**
	 * OnClick listener for recordCheckBox.
	 */
	private OnClickListener recordCheckBoxClickListener = new OnClickListener() {
		public void onClick(View v) {
			
			/**
			 * Exits the EditText of the refresh delay.
			 * If the EditText of the refresh delay is not empty, validates the user's input.
			 */
			editTextDelayRefresh.clearFocus();
			
			// This is read before the permission check, but the record flag is only stored when
			// write permission is already granted. Requesting the permission does not set it.
			boolean on = ((CheckBox) v).isChecked();
			
			if (ContextCompat.checkSelfPermission(mapNetworkActivity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) { 
				// When a rationale is due, the request waits until the user presses OK on the
				// Snackbar.
				if (ActivityCompat.shouldShowRequestPermissionRationale(mapNetworkActivity,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Snackbar
					.make(v, R.string.permExplainStorageBackupCreate, Snackbar.LENGTH_INDEFINITE)
					.setAction("OK", new OnClickListener() {
						public void onClick(View view) {
							ActivityCompat.requestPermissions(mapNetworkActivity,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Global.PERMISSION_REQUEST_WRITE_STORAGE);
						}
					})
					.show();
				} else {
					ActivityCompat.requestPermissions(mapNetworkActivity,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							Global.PERMISSION_REQUEST_WRITE_STORAGE);
				}
			} else {
				mapMapModel.setRecord(on);
			}
		}
	};
	
	/**
	 * TextWatcher for editTextDelayRefresh.
	 */
	private TextWatcher editTextDelayRefreshListener = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			
			/**
			 * If the EditText of the refresh delay has the focus, verifies the 
			 * value entered by user.
			 */
			if (editTextDelayRefresh.getTag() != null) {
				// The tag is non-null only while the field has focus, set and cleared by the focus
				// listener. So text written by delayRefreshesChanged while unfocused does not feed
				// back into the model.
				String wantedStringDelayRefreshes = s.toString();
				if (!wantedStringDelayRefreshes.equals("")) {
					// The field takes digits only, so a number too long for an int is above the
					// maximum.
					int wantedDelayRefreshes;
					try {
						wantedDelayRefreshes = Integer.parseInt(wantedStringDelayRefreshes);
					} catch (NumberFormatException e) {
						wantedDelayRefreshes = Integer.MAX_VALUE;
					}
					// Input is clamped to the allowed range. Example: with a minimum of 1 and a
					// maximum of 60, typing 0 stores 1 and typing 90 stores 60. An empty field
					// stores the minimum.
					if (wantedDelayRefreshes <= mapMapModel.getMinDelayRefresh()) {
						mapMapModel.setDelayRefreshes(mapMapModel.getMinDelayRefresh());
					} else if (wantedDelayRefreshes > mapMapModel.getMaxDelayRefresh()) {
						mapMapModel.setDelayRefreshes(mapMapModel.getMaxDelayRefresh());
					} else {
						mapMapModel.setDelayRefreshes(wantedDelayRefreshes);
					}
				} else {
					mapMapModel.setDelayRefreshes(mapMapModel.getMinDelayRefresh());
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	/**
	 * OnFocusChangeListener for editTextDelayRefresh.
	 */
	private OnFocusChangeListener editTextDelayRefreshFocusListener = new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			InputMethodManager imm = (InputMethodManager) mapMapModel.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus == false) {
				
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Once the tag is cleared, delayRefreshesChanged writes the model value back into
				// the field again, so a clamped value replaces the typed one.
				editTextDelayRefresh.setTag(null);
				delayRefreshesChanged();
				if (editTextDelayRefresh.getText().toString().equals("")) {
					mapMapModel.setDelayRefreshes(mapMapModel.getMinDelayRefresh());
				}
				
			} else {
				
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				
				// Only whether the tag is null is ever checked, so the value itself carries no
				// meaning.
				editTextDelayRefresh.setTag("observer");
			}
		}
	};

	/**
	 * OnEditorActionListener clearing the focus when the done action is triggered.
	 */
	private TextView.OnEditorActionListener clearFocusEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Clearing focus goes through the focus listener, which hides the keyboard and
				// ends the edit.
				v.clearFocus();
			}
			// Returning false leaves the default editor action handling in place.
			return false;
		}
	}; 

	
	/**
	 * OnSeekBarChangeListener for seekBarDelayRefresh.
	 *
	 */
	private SeekBar.OnSeekBarChangeListener seekBarDelayRefreshListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress in delayRefreshesChanged also fires this callback. The guard keeps those
			// programmatic updates from writing back to the model.
			if (fromUser) {
				// This converts the offset back to a delay. Example: progress 5 with a minimum of
				// 1 gives a delay of 6.
				mapMapModel.setDelayRefreshes(progress + mapMapModel.getMinDelayRefresh());
				
				// Dropping focus clears the tag, so the text field follows the slider value.
				editTextDelayRefresh.clearFocus();
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {}

		public void onStopTrackingTouch(SeekBar seekBar) {}
		
	};
	
	
	/**
	 * Exits the EditText of the refresh delay to be sure all content will get validated.
	 */
	@Override
	public void editTextDelayRefreshClearFocus() {
		editTextDelayRefresh.clearFocus();
	}
	

	/**
	 * Blocks the auto place devices button.
	 */
	public void blockButtonAutoPlaceDevices() {
		buttonAutoPlaceDevicesRefresh.setEnabled(false);
	}
	
	/**
	 * Unblocks the auto place devices button.
	 */
	public void unblockButtonAutoPlaceDevices() {
		buttonAutoPlaceDevicesRefresh.setEnabled(true);
	}
	

	/**
	 * OnClickListener for buttonAutoPlaceDevicesRefresh.
	 */
	private OnClickListener buttonAutoPlaceDevicesRefreshListener = new OnClickListener() {
		public void onClick(View v) {
			
			/**
			 * Exits the EditText of the refresh delay.
			 */
			editTextDelayRefresh.clearFocus();
			
			/**
			 * Calls the refresh of the network by replacing devices immediately.
			 */
			mapMapModel.getMapActivity().setReplaceDevicesRefresh(true);
			// The replace flag must be set before refresh is called for this refresh to use it.
			mapMapModel.getMapActivity().refresh();
		}
	};
	
	/**
	 * Changes the settings layout to the correct display and sets the EditText of the refresh delay clear of focus by default.
	 * For each mode.
	 * @param newConnectionRssi is true if the new connection uses the rssi function
	 *
	 */
	public void newConnection(boolean newConnectionRssi) {
		refreshSettingsLayout.setVisibility(View.VISIBLE);
		recordCheckBox.setVisibility(View.VISIBLE);
		// The rssi flag selects which mode layout is shown.
		setMapModeLayoutDisplay(newConnectionRssi);
		// This clears the tag so that the field shows model values for the new connection.
		editTextDelayRefresh.clearFocus();
	}
	
	/**
	 * Changes the settings layout to the correct display.
	 * For each mode. 
	 */
	public void noConnection() {
		refreshSettingsLayout.setVisibility(View.GONE);
		recordCheckBox.setVisibility(View.GONE);
		
		// These inherited layouts are hidden directly, without going through
		// setMapModeLayoutDisplay.
		mapModeLayout.setVisibility(View.GONE);
		neighborsSettingsLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Displays the correct delay value on the EditText and SeekBar.
	 * For each mode.
	 */
	public void delayRefreshesChanged() {
		// While the user is typing, rewriting the text would replace partial input with the
		// clamped value on every keystroke. The slider is still updated either way.
		if (editTextDelayRefresh.getTag() == null) {
			editTextDelayRefresh.setText("" + mapMapModel.getDelayRefreshes());
		}
		seekBarDelayRefresh.setProgress(mapMapModel.getDelayRefreshes() - mapMapModel.getMinDelayRefresh());
	}

	/**
	 * Displays the correct changes according to observable's notifying.
	 */
	public void update(Observable observable, Object data) {
		// Notifications are string keys; any other value is ignored. The two new-connection keys
		// differ only in the rssi flag passed on.
		if("lqiDisplay".equals(data)) {
			lqiCheckBox.setChecked(mapMapModel.isAllLqiDisplayed());
		}
		else if("stateDisplay".equals(data)) {
			stateCheckBox.setChecked(mapMapModel.isAllStateDisplayed());
		}
		else if("delayRefreshesChanged".equals(data)) {
			this.delayRefreshesChanged();
		}
		else if("mapModeChanged".equals(data)) {
			this.mapModeChanged();
		}
		else if("deviceLabelChanged".equals(data)) {
			this.deviceLabelChanged();
		}
		else if("newConnection".equals(data)) {
			this.newConnection(false);
		}
		else if("newConnectionRssi".equals(data)) {
			this.newConnection(true);
		}
		else if("noConnection".equals(data)) {
			this.noConnection();
		}
		else if("recordChanged".equals(data)) {
			recordCheckBox.setChecked(mapMapModel.isRecord());
		}
	}

}
