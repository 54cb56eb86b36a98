/*
 * Replays a recorded series of network map snapshots passed in through the intent. onCreate wires
 * the buttons, seek bar and settings panel to one shared MapMapModel and registers the map, the
 * settings panel and this activity as its observers. It then adds the devices of every snapshot to
 * the model before showing snapshot 0. Previous, next and the seek bar all go through
 * setRecordedMap, which checks the index, updates the controls and calls loadRecordedMap to push
 * RSSI, neighbors, positions and lines into the model. When the model reports
 * "selectedDeviceMoved", the current snapshot's coordinates are overwritten from the model, and
 * map settings are saved on stop.
 */
package com.brivimex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvetec.noderouteinfo.RouteEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MapRecordActivity extends Activity implements Observer {

	private Button backButton;
	private Button settingsButton;
	private ZoomLayout layout;
	private Map map;
	private TextView previousButton;
	private TextView nextButton;
	private SeekBar recordSeekBar;
	private TextView dateTextView;

	private RecordedMap recordedMap;
	private Record record;
	private MapMapModel mapMapModel;
	private MapSettingsRecord mapSettings;
	private float boxScale;

	View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener settingsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mapSettings.getVisibility() == View.VISIBLE) {
				mapSettings.setVisibility(View.GONE);
			} else {
				mapSettings.setVisibility(View.VISIBLE);
				// Showing the panel also repositions it so that, while scaled by boxScale, it
				// stays aligned to the top.
				replaceBox(mapSettings, false);
			}
		}
	};

	/**
	 * -1 means no snapshot has been shown yet, which tells setRecordedMap to skip resetting the
	 * selected device on its first call.
	 */
	private int indexRecordedMap = -1;
	View.OnClickListener previousClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// At index 0 this yields -1, which setRecordedMap ignores; the button is also disabled
			// there.
			final int indexMap = indexRecordedMap
					- 1;
			setRecordedMap(indexMap);
		}
	};

	View.OnClickListener nextClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final int indexMap = indexRecordedMap
					+ 1;
			setRecordedMap(indexMap);
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags are handled: setRecordedMap calls setProgress itself, and that call
			// arrives here with fromUser false, so it does not loop back.
			if (fromUser) {
				setRecordedMap(progress);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.e("LELYCONTROL", "onCreateMapRecordVisualizer");
		setContentView(R.layout.map_page_record);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		backButton = (Button) findViewById(R.id.backButton);
		settingsButton = (Button) findViewById(R.id.settingsButton);
		recordSeekBar = (SeekBar) findViewById(R.id.seekBarRecord);
		previousButton = (TextView) findViewById(R.id.previousButton);
		nextButton = (TextView) findViewById(R.id.nextButton);
		dateTextView = (TextView) findViewById(R.id.dateMap);
		layout = (ZoomLayout) findViewById(R.id.zoomLayout);
		map = (Map) findViewById(R.id.map);
		mapSettings = (MapSettingsRecord) findViewById(R.id.layoutMapSettings);
		mapMapModel = new MapMapModel(this);

		backButton.setOnClickListener(backClickListener);
		settingsButton.setOnClickListener(settingsClickListener);
		previousButton.setOnClickListener(previousClickListener);
		nextButton.setOnClickListener(nextClickListener);
		recordSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		layout.setMapMapModel(mapMapModel);
		map.setMapMapModel(mapMapModel);
		mapSettings.setMapMapModel(mapMapModel);

		mapMapModel.addObserver(map);
		mapMapModel.addObserver(mapSettings);
		mapMapModel.addObserver(this);
		
		// The model needs the map's pixel size. Until both dimensions are non-zero, each layout
		// pass pushes the current size; on the first pass after that, the listener removes itself.
		map.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (mapMapModel.getMapWidth() == 0
								|| mapMapModel.getMapHeight() == 0) {
							mapMapModel.setMapSize(map.getWidth(),
									map.getHeight());
						} else {
							// removeOnGlobalLayoutListener only exists from API 16, so older
							// devices use the older method name.
							if (Build.VERSION.SDK_INT < 16) {
								map.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								map.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						}
					}
				});
		
		mapSettings.initSettingsMapRecordVisualizerActivity();

		record = (Record) getIntent().getSerializableExtra("record");
		// With a single snapshot the navigation row is hidden. Otherwise the seek bar's max is
		// size - 1, so each position is a snapshot index: 5 snapshots give positions 0 to 4.
		if (record.getSize() == 1) {
			findViewById(R.id.recordNavigationLayout).setVisibility(View.GONE);
		} else {
			recordSeekBar.setMax(record.getSize() - 1);
		}

		// The devices must be in the model list before setRecordedMap(0), because loadRecordedMap
		// only updates devices it finds there.
		loadAllDevices();
		setRecordedMap(0);
	}

	@Override
	public void onStop() {
		super.onStop();
		final File filesDirectory = getFilesDir();
		mapMapModel.saveMapSettings(filesDirectory.getAbsolutePath());
	}

	/**
	 * A view scaled around its center leaves a margin on each side. For example, width 400 with
	 * boxScale 0.5 gives translationX 100, and height 200 in the top case gives translationY -50.
	 * The 10 ms delay reads width and height after layout.
	 */
	public void replaceBox(final View box, final boolean bottom) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				box.setTranslationX(box.getWidth() * (1 - boxScale) / 2);
				if (bottom) {
					box.setTranslationY(box.getHeight() * (1 - boxScale) / 2);// bottom
				} else {
					box.setTranslationY(box.getHeight() * (boxScale - 1) / 2); // top
				}
			}
		}, 10);
	}

	public void setRecordedMap(int indexMap) {
		if (indexRecordedMap != -1) {
			// Once a snapshot has been shown, switching first resets the model's selected-device
			// move with (0, 0). An out-of-range index does nothing beyond this reset.
			mapMapModel.moveSelectedDevice(0, 0);
		}
		if (indexMap >= 0 && indexMap < record.getSize()) {
			indexRecordedMap = indexMap;
			recordedMap = record.get(indexMap);

			dateTextView.setText(recordedMap.getDate());

			recordSeekBar.setProgress(indexRecordedMap);
			if (indexMap == 0) {
				previousButton.setEnabled(false);
			} else {
				previousButton.setEnabled(true);
			}
			if (indexMap == record.getSize() - 1) {
				nextButton.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
			}
			loadRecordedMap();
		}
	}

	/**
	 * For each snapshot device that matches a model device, its RSSI is copied and its neighbors
	 * are added. displayRssi becomes true once any device has an RSSI other than -101 or 1, and it
	 * stays true.
	 */
	public void loadRecordedMap() {
		int size = recordedMap.getSize();
		boolean displayRssi = false;
		mapMapModel.clearNeighborsRssi();
		map.removeLines();
		for (int i = 0; i < size; i++) {
			Device device = recordedMap.getDevice(i);
			int rssi = device.getRssi();
			// -101: unknown RSSI, 1: connected device
			if (displayRssi
					|| (rssi != -101 && rssi != 1)) {
				displayRssi = true;
			}
			int deviceIndex = mapMapModel.getDeviceList().indexOf(
					device);
			if (deviceIndex != -1) {
				Device savedDevice = mapMapModel.getDeviceList().get(deviceIndex);
				savedDevice.setRssi(rssi);
				for (RouteEntry neighbor : device.getRoutesNeighbors()) {
					savedDevice.addNeighbor(neighbor);
				}
			}
		}

		// Removes the highlight from the previously connected device's list entry before the
		// connected device of this snapshot is found.
		int deviceIndex = mapMapModel.getDeviceList().indexOf(
				mapMapModel.getConnectedDevice());
		if (deviceIndex != -1) {
			TextView textView = mapMapModel.getListViewDevices()
					.get(deviceIndex);
			textView.setBackgroundResource(0);
		}

		// The connected device is the first snapshot device whose RSSI is 1. If it exists in the
		// model, its entry is highlighted and it becomes the model's connected device.
		Device device = null;
		int i = 0;
		while (device == null && i < size) {
			Device candidate = recordedMap.getDevice(i);
			if (candidate.getRssi() == 1) {
				device = candidate;
			}
			i++;
		}
		deviceIndex = mapMapModel.getDeviceList().indexOf(device);
		if (deviceIndex != -1) {
			TextView textView = mapMapModel.getListViewDevices()
					.get(deviceIndex);
			textView.setBackgroundResource(R.drawable.border_map);
			mapMapModel.setConnectedDevice(device);
		}

		// Copied to a final variable for the runnable. Placement runs 20 ms later, and setAllLines
		// runs a further 20 ms after the lines are created.
		final boolean displayRssi2 = displayRssi;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mapSettings.setMapModeLayoutDisplay(displayRssi2);
				mapMapModel.placeDevices(convertPositionScreen(recordedMap.getDevicePositionList()));
				mapMapModel.setDevicesScale();
				map.createLines(mapMapModel.getDeviceList(), mapMapModel.getConnectedDevice());
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mapMapModel.setAllLines();
					}
				}, 20);
			}
		}, 20);
	}
	
	/**
	 * Positions are stored as fractions of the map size and truncated to pixels. For example, x
	 * 0.25 on an 800 px wide map gives 200.
	 */
	public ArrayList<Point> convertPositionScreen(ArrayList<PointF> devicePositionList) {
		ArrayList<Point> screenPositionList = new ArrayList<Point>();
		int screenWidth = map.getWidth();
		int screenHeight = map.getHeight();
		for(int i = 0; i < devicePositionList.size(); i++) {
			PointF point = devicePositionList.get(i);
			screenPositionList.add(new Point((int)(point.x * screenWidth), (int)(point.y * screenHeight)));
		}
		return screenPositionList;
	}

	/**
	 * Each device is rebuilt from its ID, name, address and system ID plus its neighbors.
	 * addDevice then drops duplicates across snapshots.
	 */
	public void loadAllDevices() {
		int recordSize = record.getSize();
		for (int i = 0; i < recordSize; i++) {
			RecordedMap recordedMap = record.get(i);
			int nodeMapSize = recordedMap.getSize();
			for (int j = 0; j < nodeMapSize; j++) {
				Device node = recordedMap.getDevice(j);
				Device nodeSaved = new Device(node.getDeviceID(),
						node.getDeviceName(), node.getDeviceAddress(),
						node.getSystemId());
				for (RouteEntry neighbor : node.getRoutesNeighbors()) {
					nodeSaved.addNeighbor(neighbor);
				}
				addDevice(nodeSaved);
			}
		}
	}

	/**
	 * A device not yet in the list, matched by indexOf, is appended and drawn. A device already
	 * there only gets its name filled in when the stored name is empty.
	 */
	public void addDevice(Device device) {
		int indexDevice = mapMapModel.getDeviceList()
				.indexOf(device);
		if (indexDevice == -1) {
			mapMapModel.getDeviceList().add(device);
			map.newDevice(device, false);
		} else {
			Device savedDevice = mapMapModel.getDeviceList()
					.get(indexDevice);
			if (savedDevice.getDeviceName().equals("")) {
				savedDevice.setDeviceName(device.getDeviceName());
			}
		}
	}

	// GETTER SETTER
	public MapSettingsRecord getMapSettings() {
		return mapSettings;
	}

	public float getBoxScale() {
		return boxScale;
	}

	/**
	 * The value is also read by replaceBox to offset the panel after scaling.
	 */
	public void setBoxScale(float boxScale) {
		this.boxScale = boxScale;
		mapSettings.setScaleX(boxScale);
		mapSettings.setScaleY(boxScale);
	}

	@Override
	public void update(Observable obs, Object o) {
		// Other notifications from the model are ignored here.
		if (("selectedDeviceMoved").equals(o)) {
			selectedDeviceMoved();
		}
	}

	/**
	 * Writes the model's device coordinates back into the current snapshot, so a moved device
	 * keeps its new place when the user navigates away and back.
	 */
	public void selectedDeviceMoved() {
		recordedMap.setDeviceAbscissaList(mapMapModel.getDevicesAbscissa());
		recordedMap.setDeviceOrdinateList(mapMapModel.getDevicesOrdinates());
	}

}
