/*
 * Shows a Bluetooth mesh network as a zoomable map and an expandable device list, built from route
 * and signal-strength (RSSI) reports of the connected device plus local Bluetooth discovery.
 * refresh() asks the connection handler for route and RSSI info; the replies come back through
 * update(), and getRouteInfo/getRssiInfo add devices and neighbours. Each reply re-arms a 300 ms
 * routesRunnable that draws lines, places devices, ends the refresh and starts discovery through
 * setReachable. Discovered devices return through update() to bluetoothDeviceDetected. Switching
 * devices runs changeConnectedDevice, then the handler's PERMISSION_TO_CONNECT message,
 * connectToMachine and connectToMachineRunnable, which refreshes again.
 */
package com.brivimex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ralvetec.noderouteinfo.RouteEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Registers itself as an Observer of the broadcast receiver, the connection handler and both
 * models, so update() is the single entry point for all their notifications.
 */
public class MapNetworkActivity extends Activity implements Observer {
	
	/**
	 * Bluetooth
	 */
	private LelyControlBroadcastReceiver lelyControlBroadcastReceiver;
	/**
	 * Shared instance from getInstance(this); observers are added here and removed when the
	 * activity finishes or is destroyed.
	 */
	private LelyControlBtConHandler lelyControlBtConHandler;
	
    /**
     * Map
     */
	private MapSystemModel mapSystemModel;
	private MapListModel mapListModel;
	private MapMapModel mapMapModel;
	private Map map;
	private ZoomLayout layout;
	/**
	 * True after onCreate and after each changeConnectedDevice; routesRunnable then re-places
	 * devices and, once a device is connected, selects it and clears the flag.
	 */
	private boolean creation;
	/**
	 * Set in onResume and cleared by the next routesRunnable, so the first redraw after resuming
	 * re-places the devices.
	 */
	private boolean fromPause;
	/**
	 * Created lazily by addRecord and set back to null by record(), so each recording session gets
	 * a fresh recorder.
	 */
	private MapRecorder mapRecorder;
    
    /**
     * List
     */
	private MapExpandableListAdapter mapExpandableListAdapter;
	private ExpandableListView expandableListView;
	private ProgressBar progressBar;

	/**
     * UI
     */
	private Button backButton;
	private Button settingsButton;
	private Button btnInfoDevice;
	private Button btnConnectDevice;
	private Button refreshButton;
	private Button listDevicesButton;
	
	private TextView screenTitle;
	
	private MapSettingsNetwork mapSettings;
	private NodeInfo nodeInfo;

	/**
     * Handlers
     */
	private int mtu;
	/**
	 * Target of the last connection attempt, applied only when connectToMachineRunnable runs; an
	 * id of 0 is the "no device" placeholder used throughout.
	 */
	private Device newConnectedDevice = new Device(0, "", "", 0);
	/**
	 * Each handler carries exactly one runnable, so removeCallbacks on it cancels only that
	 * pending task without touching the others.
	 */
	Handler refreshHandler = new Handler();
	Handler blockHandler = new Handler();
	Handler routesHandler = new Handler();
	Handler connectToMachineHandler = new Handler();
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Marks the first map build so the first routesRunnable lays out devices and selects the
    	// connected one.
    	creation = true;
    	
    	LogHelper.e("LELYCONTROL", "onCreateMap");
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.map_page_network);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	backButton = (Button) findViewById(R.id.backButton);
    	screenTitle = (TextView) findViewById(R.id.screenTitle);
    	settingsButton = (Button) findViewById(R.id.settingsButton);
    	refreshButton = (Button) findViewById(R.id.refresh);
    	listDevicesButton = (Button) findViewById(R.id.listDevices);
    	
    	btnInfoDevice = (Button) findViewById(R.id.btnInfoDevice);
    	btnConnectDevice = (Button) findViewById(R.id.btnConnectionDevice);
    	
    	expandableListView = (ExpandableListView) findViewById(R.id.mapList);
    	progressBar = (ProgressBar) findViewById(R.id.progressBar);
    	
    	lelyControlBroadcastReceiver = new LelyControlBroadcastReceiver(getResources());
    	lelyControlBroadcastReceiver.addObserver(this);
    	
    	lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);
    	lelyControlBtConHandler.addObserver(this);
    	
    	// The three models are created before any view gets them, because the views below receive
    	// them through setters.
    	mapSystemModel = new MapSystemModel(this);
    	
    	mapListModel = new MapListModel(this);
    	mapMapModel = new MapMapModel(this);
    	mapExpandableListAdapter = new MapExpandableListAdapter(mapListModel);
    	
    	layout = (ZoomLayout) findViewById(R.id.zoomLayout);
    	map = (Map) findViewById(R.id.map);
    	nodeInfo = (NodeInfo) findViewById(R.id.layoutInfo);
    	mapSettings = (MapSettingsNetwork) findViewById(R.id.layoutMapSettings);
    	
    	layout.setMapListModel(mapListModel);
    	layout.setMapMapModel(mapMapModel);
    	
    	map.setMapMapModel(mapMapModel);
    	nodeInfo.setMapSystemModel(mapSystemModel);
    	nodeInfo.setMapMapModel(mapMapModel);
    	
    	mapSettings.setMapNetworkActivity(this);
    	mapSettings.setMapMapModel(mapMapModel);
    	mapSettings.initSettingsMapActivity();
    	
    	// The activity observes mapMapModel for the "refreshingChanged" notification and
    	// mapListModel for the discovery state shown by the progress bar.
    	mapMapModel.addObserver(this);
    	mapMapModel.addObserver(map);
    	mapMapModel.addObserver(mapSettings);
    	
    	mapListModel.addObserver(mapExpandableListAdapter);
    	mapListModel.addObserver(this);
    	
    	// The map has no size until its first layout, so this listener keeps copying the view size
    	// into the model. Once both stored dimensions are non-zero, it removes itself on the
    	// following layout pass.
    	map.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
    		public void onGlobalLayout() {
    			if (mapMapModel.getMapWidth() == 0 || mapMapModel.getMapHeight() == 0){
    				mapMapModel.setMapSize(map.getWidth(), map.getHeight());
    			}
    			else{
    				// Before API 16 only the older removeGlobalOnLayoutListener name exists.
    				if (android.os.Build.VERSION.SDK_INT < 16) {
    					map.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    				}
        			else{
        				map.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        			}
    			}
    		}
    	});

    	backButton.setOnClickListener(backClickListener);
    	settingsButton.setOnClickListener(settingsClickListener);
    	refreshButton.setOnClickListener(refreshClickListener);
    	listDevicesButton.setOnClickListener(listDevicesClickListener);
    	btnInfoDevice.setOnClickListener(infoDeviceClickListener);
    	// The connect button is handled by the adapter's own listener, not by this activity.
    	btnConnectDevice.setOnClickListener(mapExpandableListAdapter.connectionOnClickListener);
    	
    	expandableListView.setAdapter(mapExpandableListAdapter);
    	expandableListView.setOnChildClickListener(mapExpandableListAdapterChildListener);
    	expandableListView.setOnGroupCollapseListener(mapExpandableListAdapterGroupCollapse);

    	// Starting state: empty device list, not refreshing, not discovering, and -1 meaning no
    	// list item was clicked.
    	mapMapModel.setDeviceList(new LinkedList<Device>());
    	mapMapModel.setRefreshing(false);
    	mapListModel.setDiscovering(false);
    	mapListModel.setListLastClick(-1);
    	LogHelper.e("DBG", "authorization: "+getIntent().getIntExtra("AUTHORIZATION", -1));
    	// The log line above uses -1 to show a missing extra, but the model falls back to access
    	// level 0.
    	mapSystemModel.setAccessLevel(getIntent().getIntExtra("AUTHORIZATION", 0));
    	mapSystemModel.setAuthorized(getIntent().getBooleanExtra("AUTHORIZED", false));
    	mapSystemModel.setByteEncryptedPasswordPhone(getIntent().getByteArrayExtra("PASSWORD_ENCRYPTED"));
    	
    	// When launched with SOURCE "ElinkActivity" the connection already exists, so the system
    	// id, connected device and mtu come from the extras. The title shows the network id only
    	// when the SYSTEMID extra is 0 or absent. Any other source reads just SYSTEMID, and 0
    	// makes onResume ask for it.
    	if (getIntent().getStringExtra("SOURCE").equals("ElinkActivity")) {
        	mapSystemModel.setSystemId(getIntent().getIntExtra("DEVICE_SYSTEM_ID", 0));
        	int id = getIntent().getIntExtra("ID", 0);
        	mtu = getIntent().getIntExtra("MTU", 0);
        	mapMapModel.setConnectedDevice(new Device(id, getIntent().getStringExtra("NAME"), getIntent().getStringExtra("BTADDRESS"), mapSystemModel.getSystemId()), mtu);
        	if (getIntent().getIntExtra("SYSTEMID", 0) == 0) {
        		screenTitle.setText(getString(R.string.Network)+" "+mapSystemModel.getSystemId());
        	}
        	Device connectedDevice = mapMapModel.getConnectedDevice();
        	mapListModel.setConnectedDevice(connectedDevice);
    	}
    	else{
        	mapSystemModel.setSystemId(getIntent().getIntExtra("SYSTEMID", 0));
    	}
    	
    	// nodeInfo is measured against the display size to get a first scale before layout. The
    	// listener below corrects it with the real width.
    	Display display = getWindowManager().getDefaultDisplay();
    	final int width = display.getWidth();
    	final int height = display.getHeight();
    	nodeInfo.measure(width, height);
    	setBoxScale(nodeInfo.getMeasuredWidth());
    	
    	nodeInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
    		public void onGlobalLayout() {
    			// scaleInitialized makes the rescale from the laid-out width happen only once.
    			if (!scaleInitialized && nodeInfo.getWidth() != 0){
    				setBoxScale(nodeInfo.getWidth());
    				scaleInitialized = true;
    			}
    			else if (scaleInitialized){
    				if (android.os.Build.VERSION.SDK_INT < 16) {
    					map.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    				}
        			else{
        				map.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        			}
    			}
    		}
    	});
    }
	
	public MapSystemModel getMapSystemModel(){
		return mapSystemModel;
	}
	
	View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
   
    @Override
    public void onStart() {
          super.onStart();
          LogHelper.e("LELYCONTROL", "onStartMap");

       // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
       // fire an intent to display a dialog asking the user to grant permission to enable it.
      	 if (lelyControlBroadcastReceiver.getBluetoothAdapter() != null){
	         if (!lelyControlBroadcastReceiver.getBluetoothAdapter().isEnabled()) {
	             Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	             startActivityForResult(enableBtIntent, 0);
	         }
      	 }
       
       if (nodeInfo.getVisibility() == View.VISIBLE) {
    	   nodeInfo.initInfo();
       }
    	
    	// BroadcastReceiver registration
    	IntentFilter intentFilterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver object handles both ACTION_FOUND and ACTION_DISCOVERY_FINISHED; it is
        // unregistered in onDestroy.
        registerReceiver(lelyControlBroadcastReceiver.getBroadcastReceiver(), intentFilterFound);       
        
        IntentFilter intentFilterOver = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(lelyControlBroadcastReceiver.getBroadcastReceiver(), intentFilterOver);
        
    }
    

    @Override
    public void onResume() {
    	LogHelper.e("LELYCONTROL", "onResumeMap");
    	super.onResume();
        // Forces the next routesRunnable to re-place devices after returning to the screen.
        fromPause = true;
    	// A system id of 0 means unknown; the dialog's OK button stores the entered id and calls
    	// refresh itself.
    	if (mapSystemModel.getSystemId() == 0) {
    		new AlertDialogSystemId();
    	} else{
    		refresh();
    	}
    }
    
    public void onPause() {
    	super.onPause();
    	
    	// Observers are dropped only when the activity is really finishing, so a temporary pause
    	// keeps notifications arriving.
    	if (isFinishing()) {
    		lelyControlBtConHandler.deleteObserver(this);
			lelyControlBroadcastReceiver.deleteObserver(this);
		}
    	
    	
    	LogHelper.e("LELYCONTROL", "onPauseMap");
    }
    
    
    public void onStop() {
    	super.onStop();
    	
    	File fileDirectory = getFilesDir();
    	// Map settings are written to the app's internal files directory on every stop.
    	mapMapModel.saveMapSettings(fileDirectory.getAbsolutePath());
    	
    	if (nodeInfo.getVisibility() == View.VISIBLE) {
			nodeInfo.stopInfo();
		}
    	
    	LogHelper.e("LELYCONTROL", "onStopMap");
    }
    
    public void onDestroy(){
    	// Flushes the pending recording; recordPossible becomes true only after a refresh while a
    	// device was connected.
    	if (mapMapModel.isRecord() && recordPossible) {
			record();
		}
    	
    	unregisterReceiver(lelyControlBroadcastReceiver.getBroadcastReceiver());
    	lelyControlBtConHandler.deleteObserver(this);
    	lelyControlBroadcastReceiver.deleteObserver(this);
    	mapMapModel.deleteObserver(map);
    	mapMapModel.deleteObserver(mapSettings);
    	mapListModel.deleteObserver(mapExpandableListAdapter);
    	
    	super.onDestroy();
    	// All four pending runnables are cancelled so none fires against the torn-down views and
    	// models.
    	blockHandler.removeCallbacks(blockRunnable);
    	connectToMachineHandler.removeCallbacks(connectToMachineRunnable);
		refreshHandler.removeCallbacks(refreshRunnable);
		routesHandler.removeCallbacks(routesRunnable);

    	// stopScanning restarts discovery only when the activity is not finishing, and clearAll
    	// then drops the device list and the connected device.
    	stopScanning();
    	clearAll();
    	map.refresh();
    	mapListModel.clearAll();
    	
    	// Only a session opened with SOURCE "BtActivity" drops the Bluetooth connection on exit;
    	// one opened from "ElinkActivity" keeps it.
    	if (getIntent().getStringExtra("SOURCE").equals("BtActivity")) {
    		lelyControlBtConHandler.cancelConnection();
    	}
    	
    	
    	LogHelper.e("LELYCONTROL", "onDestroyMap");
    }
    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
    	super.onActivityResult(requestCode, resultCode, intent);
    	LogHelper.e("DBG", "onActivityResult"+requestCode+" result: "+resultCode);
    }
	
    
	/**
	 * Takes a snapshot of the current map: devices are cloned so later updates to the live list do
	 * not change recorded entries. The recorder is bound to the system id and connected device at
	 * the time of the first snapshot.
	 */
	public void addRecord(){
		if (mapRecorder == null) {
			mapRecorder = new MapRecorder(this, mapSystemModel.getSystemId(), mapMapModel.getConnectedDevice());
		}
		ArrayList<Device> deviceList = new ArrayList<Device>();
		for (Device device : mapMapModel.getDeviceList()) {
			deviceList.add(device.clone());
		}
		ArrayList<Float> abscissa = mapMapModel.getDevicesAbscissa();
		ArrayList<Float> ordinates = mapMapModel.getDevicesOrdinates();
		mapRecorder.addRecord(deviceList, abscissa, ordinates);
	}
	
	/**
	 * Appends a final snapshot, writes the recording, and discards the recorder so the next
	 * session starts a new one.
	 */
	public void record(){
		addRecord();
		mapRecorder.record();
		mapRecorder = null;
	}
	
	/**
	 * Does nothing while the 2-second block from the previous call is active. With a connected
	 * device, it schedules the next automatic refresh, records the previous cycle and requests
	 * route and RSSI info. The replies end the refresh in routesRunnable. With none, it only
	 * rescans and ends the refresh at once.
	 */
	public void refresh(){
		LogHelper.e("LELYCONTROL", "refreshMapActivity");
		if (mapSystemModel.getSystemId() == 0) {
			new AlertDialogSystemId();
		} else if (isRefreshPossible()){
			// Cancels pending timers so a manual refresh does not leave a second automatic chain
			// running.
			refreshHandler.removeCallbacks(refreshRunnable);
			routesHandler.removeCallbacks(routesRunnable);
			
			mapMapModel.setRefreshing(true);
			
			if (mapMapModel.getConnectedDevice().getDeviceID() != 0) {
				// The delay is in seconds; for example, getDelayRefreshes() of 10 gives 10000 ms
				// until refreshRunnable calls refresh again.
				refreshHandler.postDelayed(refreshRunnable, mapMapModel.getDelayRefreshes()*1000);
				
				if (mapMapModel.isRecord() && recordPossible) {
					addRecord();
				}
				// Set after the check above, so the first refresh after connecting records nothing
				// and later refreshes record the state left by the previous cycle.
				recordPossible = true;
				mapMapModel.clearNeighborsRssi();
				map.removeLines();
				lelyControlBtConHandler.sendGetRouteInfo();
				lelyControlBtConHandler.sendGetRssiInfo();
			} else{
				setReachable();
				mapListModel.refresh(mapMapModel.getConnectedDevice());
				mapMapModel.setRefreshing(false);
			}
			
			setRefreshPossible(false);
			// blockRunnable clears the block after 2000 ms, so rapid taps on refresh are ignored.
			blockHandler.postDelayed(blockRunnable, 2000);
		}
	}
	
	/**
	 * Greys out and disables the refresh button; called through setRefreshPossible together with
	 * the auto-place button in the settings.
	 */
	public void blockRefreshButton(){
		refreshButton.setClickable(false);
		refreshButton.setBackgroundColor(getResources().getColor(R.color.greydark));
	}
	
	public void unblockRefreshButton(){
		refreshButton.setClickable(true);
		refreshButton.setBackgroundColor(getResources().getColor(R.color.lelydarkred));
	}
	

	/**
	 * Maps the clicked list child to its index in the model's device list and selects it on the
	 * map. Clicks during a refresh are ignored, and returning true consumes the click.
	 */
	OnChildClickListener mapExpandableListAdapterChildListener = new OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View arg1, final int group, int child, long id) {
			if (!mapMapModel.isRefreshing()) {
				int childIndex = mapMapModel.getDeviceList().indexOf(mapExpandableListAdapter.getChild(group, child));
				layout.setSelectedDevice(childIndex);
			}
			
			return true;
		}
	};


	OnGroupCollapseListener mapExpandableListAdapterGroupCollapse = new OnGroupCollapseListener() {
		public void onGroupCollapse(int groupPosition) {
			// Group 1 is the group whose expansion the list-toggle button also checks; collapsing
			// it clears the last-clicked item.
			if (!mapMapModel.isRefreshing() && groupPosition == 1) {
				mapListModel.setListLastClick(-1);
			}
		}
	};
	
	
	/**
	 * Toggles the device list; opening it hides the settings panel, and closing it while group 1
	 * is expanded clears the last click.
	 */
	View.OnClickListener listDevicesClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!mapMapModel.isRefreshing()) {
				if (expandableListView.getVisibility() == View.VISIBLE) {
					if (expandableListView.isGroupExpanded(1)) {
						mapListModel.setListLastClick(-1);
					}
					expandableListView.setVisibility(View.GONE);
				} else{
					expandableListView.setVisibility(View.VISIBLE);
					mapSettings.setVisibility(View.GONE);
				}
			}
		}
	};
	
	
	/**
	 * When the info panel is showing, it stops the panel's updates. If a device other than the
	 * connected one is selected, the info button is swapped for the connect button, enabled only
	 * if the device is in the reachable list. When the panel is hidden, its updates start and the
	 * panel is repositioned.
	 */
	View.OnClickListener infoDeviceClickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(View v) {
			LogHelper.d("DBG", "btninfo device clicked");
			if (!mapMapModel.isRefreshing()) {
				if (nodeInfo.getVisibility() == View.VISIBLE) {
					nodeInfo.stopInfo();
					int selectedDeviceIndex = mapMapModel.getIndexSelectedDevice();
					if (selectedDeviceIndex != -1) {
						Device selectedDevice = mapMapModel.getDeviceList().get(selectedDeviceIndex);
						if (!selectedDevice.equals(mapMapModel.getConnectedDevice())) {
							btnInfoDevice.setVisibility(View.GONE);
							if (mapListModel.getReachableDevices().contains(selectedDevice)) {
								btnConnectDevice.setEnabled(true);
								btnConnectDevice.setVisibility(View.VISIBLE);
							} else{
								btnConnectDevice.setEnabled(false);
								btnConnectDevice.setVisibility(View.VISIBLE);
							}
						}
					} else{
						btnInfoDevice.setVisibility(View.GONE);
					}
				} else{
					nodeInfo.initInfo();
					replaceBox(nodeInfo);
				}
			}
		}
	};
    
    /**
     * Closing settings brings back the button matching the selection: info for the connected
     * device, connect (enabled only when reachable) for others. Opening settings hides the
     * buttons, node info and list so only the settings box shows.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int selectedDeviceIndex = mapMapModel.getIndexSelectedDevice();
				
			if (mapSettings.getVisibility() == View.VISIBLE) {
				mapSettings.setVisibility(View.GONE);
				if (!mapMapModel.isRefreshing() && selectedDeviceIndex != -1) {
					Device selectedDevice = mapMapModel.getDeviceList().get(selectedDeviceIndex);
					if (selectedDevice.equals(mapMapModel.getConnectedDevice())) {
						btnInfoDevice.setVisibility(View.VISIBLE);
					} else if (mapListModel.getReachableDevices().contains(selectedDevice)) {
						btnConnectDevice.setEnabled(true);
						btnConnectDevice.setVisibility(View.VISIBLE);
					} else{
						btnConnectDevice.setEnabled(false);
						btnConnectDevice.setVisibility(View.VISIBLE);
					}
				}
			} else{
				mapSettings.setVisibility(View.VISIBLE);
				if (btnInfoDevice.getVisibility() == View.VISIBLE) {
					btnInfoDevice.setVisibility(View.GONE);
				}
				if (btnConnectDevice.getVisibility() == View.VISIBLE) {
					btnConnectDevice.setVisibility(View.GONE);
				}
				if (nodeInfo.getVisibility() == View.VISIBLE) {
					nodeInfo.stopInfo();
				}
				if (expandableListView.getVisibility() == View.VISIBLE) {
					expandableListView.setVisibility(View.GONE);
				}
				replaceBox(mapSettings);
			}
		}
	};
    
	
	/**
	 * Ends the 2-second refresh block started in refresh and noConnection's caller chain.
	 */
	Runnable blockRunnable = new Runnable() {
		public void run() {
			LogHelper.e("LELYCONTROL", "blockRunnable");
			setRefreshPossible(true);
		}
	};
	
	
	/**
	 * Only used on destroy; unlike changeConnectedDevice it clears the connected device with null
	 * rather than the id-0 placeholder.
	 */
	private void clearAll(){
		mapMapModel.setDeviceList(new LinkedList<Device>());
		mtu = 0;
		
		mapMapModel.setConnectedDevice(null, 0);
	}

	
	Runnable refreshRunnable = new Runnable() {
		public void run() {
			LogHelper.e("LELYCONTROL", "refreshRunnable");
			refresh();
		}
	};
	
	
	View.OnClickListener refreshClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			refresh();
		}
	};
	
	
	/**
	 * Route, RSSI and discovery events each cancel and re-post this task 300 ms ahead, so it runs
	 * once after a burst of replies ends. It draws lines for the current list and re-places
	 * devices only on first build, after resume, after connecting from no device, or when a device
	 * was added.
	 */
	Runnable routesRunnable = new Runnable() {
		public void run() {
			map.createLines(mapMapModel.getDeviceList(), mapMapModel.getConnectedDevice());
			if (creation || fromPause || isReplaceDevicesRefresh() || newDevice) {
				mapMapModel.placeDevices();
				mapMapModel.setDevicesScale();
				newDevice = false;
				setReplaceDevicesRefresh(false);
			}
			// Line positions are set 50 ms later instead of inline with createLines and
			// placeDevices.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mapMapModel.setAllLines();
					
				}
			}, 50);
			fromPause = false;
			mapMapModel.setRefreshing(false);
			// Discovery starts only after the route and RSSI data have been drawn, via the
			// location permission check.
			setReachable();
			
			// On the first complete build with a real connected device, that device is selected
			// and its index stored; clearing creation keeps later refreshes from moving the
			// selection.
			if (creation && mapMapModel.getConnectedDevice().getDeviceID() != 0) {
				int selectedDeviceIndex = mapMapModel.getDeviceList().indexOf(mapMapModel.getConnectedDevice());
				layout.setSelectedDevice(selectedDeviceIndex);
				mapMapModel.setIndexConnectedDevice(selectedDeviceIndex);
				creation = false;
			}
		}
	};
	
	
	/**
	 * Bluetooth discovery needs coarse location here. If it is missing, the rationale snackbar or
	 * a direct request follows, and the result arrives in onRequestPermissionsResult.
	 */
	public void setReachable(){
		if (ContextCompat.checkSelfPermission(MapNetworkActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(MapNetworkActivity.this,
	                Manifest.permission.ACCESS_COARSE_LOCATION)) {
				Snackbar.make(findViewById(R.id.main_layout), R.string.permExplainLocation,
						Snackbar.LENGTH_INDEFINITE)
						.setAction("OK", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ActivityCompat.requestPermissions(MapNetworkActivity.this,
										new String[]{	Manifest.permission.ACCESS_COARSE_LOCATION, 
														Manifest.permission.ACCESS_FINE_LOCATION},
										Global.PERMISSION_REQUEST_LOCATION);
							}
						})
						.show();
	        } else {
	            ActivityCompat.requestPermissions(MapNetworkActivity.this,
	                    new String[]{	Manifest.permission.ACCESS_COARSE_LOCATION, 
	                    				Manifest.permission.ACCESS_FINE_LOCATION},
	                    Global.PERMISSION_REQUEST_LOCATION);
	        }
			
	    } else{
	    	startScanning();
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Global.PERMISSION_REQUEST_LOCATION) {
            // Request for location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start scanning.
            	startScanning();
            } else {
                // Permission request was denied.
            	Snackbar.make(findViewById(R.id.main_layout), R.string.permLocationDenied,
						Snackbar.LENGTH_SHORT)
						.show();

            }
        } else if (requestCode == Global.PERMISSION_REQUEST_WRITE_STORAGE) {
            // Request for storage permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start recording.
            	mapMapModel.setRecord(true);
            	mapSettings.setVisibility(View.GONE);
            } else {
                // Permission request was denied.
            	Snackbar.make(findViewById(R.id.main_layout), R.string.permStorageDenied,
						Snackbar.LENGTH_SHORT)
						.show();

            }
        }
    }
	
	/**
	 * Skipped while a connection attempt is running. The discovering flag is set even when the
	 * adapter is already discovering, so the progress bar shows. A failed startDiscovery only
	 * shows a toast and the list still refreshes, using the selected device or the id-0
	 * placeholder.
	 */
	public void startScanning(){
		if (!mapListModel.isConnecting()) {
			mapListModel.setDiscovering(true);
			if (!lelyControlBroadcastReceiver.getBluetoothAdapter().isDiscovering()) {
				LogHelper.e("LELYCONTROL", "startScanning");
				if (!lelyControlBroadcastReceiver.getBluetoothAdapter().startDiscovery()) {
					Toast.makeText(this, "start discovery failed!", Toast.LENGTH_LONG).show();
				}
				
				if (mapMapModel.getIndexSelectedDevice() != -1) {
					mapListModel.refresh(mapMapModel.getDeviceList().get(mapMapModel.getIndexSelectedDevice()));
				} else{
					mapListModel.refresh(new Device(0, "", "", 0));
				}
			}
		}
		
	}
	
	
	/**
	 * Called when discovery finishes. With no connected device it immediately starts a new scan,
	 * so scanning loops for as long as the screen stays disconnected.
	 */
	public void stopScanning(){
		LogHelper.e("LELYCONTROL", "stopScanning");
        // Make sure we're not doing discovery anymore
        if (lelyControlBroadcastReceiver.getBluetoothAdapter().isDiscovering()) {
        	lelyControlBroadcastReceiver.getBluetoothAdapter().cancelDiscovery();
        }
        mapListModel.setDiscovering(false);
        
        if (!isFinishing()) {
        	if (mapMapModel.getConnectedDevice().getDeviceID() == 0) {
        		startScanning();
        	}
		}
	}
	

	
	/**
	 * An empty address is the failure case: toast, no lines, no connected device. Otherwise it
	 * flushes the recording and stops automatic refreshes. It unhighlights the old device, clears
	 * the connection and remembers the target, then asks the handler to connect. The switch
	 * finishes in connectToMachineRunnable.
	 */
	public void changeConnectedDevice(Device device){
		if (device.getDeviceAddress().equals("")) {
			Toast.makeText(this, getResources().getString(R.string.impossibleConnection), Toast.LENGTH_LONG).show();
			map.removeLines();
			// No device is connected any more, so refresh() takes its branch without routes.
			mapMapModel.setConnectedDevice(new Device(0, "", "", 0), 0);
		} else{
			
			if (mapMapModel.isRecord() && recordPossible) {
				record();
				mapRecorder = null;
				recordPossible = false;
			}
			
			refreshHandler.removeCallbacks(refreshRunnable);
			
			// getListViewDevices is indexed like the device list, so the same index finds the old
			// device's map view.
			int indexDeviceDisconnected = mapMapModel.getDeviceList().indexOf(mapMapModel.getConnectedDevice());
			if (indexDeviceDisconnected != -1) {
				mapMapModel.getListViewDevices().get(indexDeviceDisconnected).setBackgroundResource(0);
				map.invalidate();
			}
			
			
			// Connecting after having no device makes the next routesRunnable lay out all devices
			// again.
			if (mapMapModel.getConnectedDevice().getDeviceID() == 0) {
				setReplaceDevicesRefresh(true);
			}
			mapMapModel.setConnectedDevice(new Device(0, "", "", 0), 0);
			mtu = 0;
			newConnectedDevice = device;
			layout.clearSelectedDevice();
			if (nodeInfo.getVisibility() == View.VISIBLE) {
				btnInfoDevice.setVisibility(View.GONE);
				nodeInfo.stopInfo();
			}
			
			// A synchronous exception is reported here. A later failure arrives as a
			// CONNECTIONFAILED or CONNECTIONLOST message in update and goes through noConnection.
			try {
				final String macAddress = device.getDeviceAddress();
				lelyControlBtConHandler.connection(macAddress);
			} catch (Exception e) {
				Toast.makeText(this, getResources().getString(R.string.impossibleConnection), Toast.LENGTH_LONG).show();
				map.removeLines();
			}
		}
		// Set in both branches so the next complete route build reselects the connected device.
		creation = true;
	}
	
	/**
	 * Several permission messages within 200 ms lead to a single run of connectToMachineRunnable.
	 */
	private void connectToMachine(){
		connectToMachineHandler.removeCallbacks(connectToMachineRunnable);
		connectToMachineHandler.postDelayed(connectToMachineRunnable, 200);
	}
	
	/**
	 * Applies the pending connection: it stores the return intent data, highlights and selects the
	 * device when it is already on the map, and publishes it to both models. The mtu passed in is
	 * the latest GET_COMPUTER_TYPE value. It then clears the connecting flag and refreshes with
	 * the new device.
	 */
	Runnable connectToMachineRunnable = new Runnable() {
		public void run() {
			mapSystemModel.setBackIntent(newConnectedDevice.getDeviceAddress(), newConnectedDevice.getDeviceID(),
					newConnectedDevice.getDeviceName(), mapSystemModel.getByteEncryptedPasswordPhone(), mapSystemModel.getAccessLevel(),
					mapSystemModel.isAuthorized(), mapSystemModel.getSystemId());

			int indexBackgroundDeviceConnected = mapMapModel.getDeviceList().indexOf(newConnectedDevice);
			if (indexBackgroundDeviceConnected != -1) {
				mapMapModel.getListViewDevices().get(indexBackgroundDeviceConnected).setBackgroundResource(R.drawable.border_map);
				mapMapModel.setSelectedDevice(indexBackgroundDeviceConnected);
				btnConnectDevice.setVisibility(View.GONE);
				btnInfoDevice.setVisibility(View.VISIBLE);
			}

			map.invalidate();

			mapMapModel.setConnectedDevice(newConnectedDevice, mtu);
			mapListModel.setConnectedDevice(newConnectedDevice);
			expandableListView.setVisibility(View.GONE);
			mapListModel.setConnecting(false);

			refresh();
		}
	};
	

	
	/**
	 * Scale shared by the settings and node-info boxes, kept between 1 and 2 by setBoxScale.
	 */
	private float boxScale = 1;
	private boolean scaleInitialized = false;
	/**
	 * Set whenever a device is added to the list, so the next routesRunnable re-places devices;
	 * cleared there.
	 */
	private boolean newDevice = false;
	private boolean replaceDevicesRefresh = false;
    
    /**
     * Compensates the box scale so the view grows left and down. With the default centre pivot,
     * its right and top edges stay in place. For example, width 400, height 300 and scale 1.5 give
     * translationX -100 and translationY 75. The size is read 10 ms later, when the task runs.
     */
    public void replaceBox(final View v){
		new Handler().postDelayed(new Runnable() {
		    @SuppressLint("NewApi")
		    @Override
		    public void run() {
		    	float scale = boxScale;
		    	v.setTranslationX((v.getWidth()*(1-scale))/2);
		    	float translationYTemp = v.getHeight() * (scale-1) / 2;
		    	v.setTranslationY(translationYTemp);
		    } 
		}, 10);
    }
    
    /**
     * Aims for a box half the display width. For example, a 1080 px display and a 300 px box give
     * 1.8; a 600 px box gives 0.9, clamped to 1; a 200 px box gives 2.7, clamped to 2.
     */
    public void setBoxScale(float width){
		float scaleTemp = getWindowManager().getDefaultDisplay().getWidth()/width/2;
		boxScale = Math.min(2, Math.max(1, scaleTemp));
		LogHelper.e("LELYCONTROL", "scaletest "+boxScale+" "+scaleTemp+" "+nodeInfo.getWidth()+" "+getWindowManager().getDefaultDisplay().getWidth());
		mapSettings.setScaleX(boxScale);
        mapSettings.setScaleY(boxScale);
        nodeInfo.setScaleX(boxScale);
        nodeInfo.setScaleY(boxScale);
    }
    
    
	public LelyControlBroadcastReceiver getLelyControlBroadcastReceiver() {
		return lelyControlBroadcastReceiver;
	}
	
	public boolean isRefreshPossible() {
		return refreshPossible;
	}

	
	/**
	 * Setting this flag also greys out or restores the refresh button and the settings' auto-place
	 * button.
	 */
	private boolean refreshPossible = true;
	public void setRefreshPossible(boolean refreshPossible) {
		this.refreshPossible = refreshPossible;
		if (refreshPossible) {
			unblockRefreshButton();
			mapSettings.unblockButtonAutoPlaceDevices();
		} else{
			blockRefreshButton();
			mapSettings.blockButtonAutoPlaceDevices();
		}
	}
	
	
	public MapSettingsNetwork getMapSettings(){
		return mapSettings;
	}
	
	public NodeInfo getNodeInfo(){
		return nodeInfo;
	}

	/**
	 * False until a refresh runs with a connected device, and false again after a recording is
	 * flushed on reconnect.
	 */
	private boolean recordPossible = false;
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof Device) {
			bluetoothDeviceDetected((Device) data);
		} else if (data instanceof LelyControlBtConHandlerMsg) {
			LelyControlBtConHandlerMsg handlerMsg = (LelyControlBtConHandlerMsg) data;
			// The payload type is checked along with the key, so a message with an unexpected
			// payload falls through without action.
			if ((handlerMsg.key == Global.GET_ROUTE_INFO) &&
					handlerMsg.data instanceof ArrayList<?>) {
				//noinspection unchecked
				getRouteInfo((ArrayList<Object>) handlerMsg.data);
			} else if ((handlerMsg.key == Global.GET_RSSI_INFO) &&
					handlerMsg.data instanceof SparseIntArray) {
				getRssiInfo((SparseIntArray) handlerMsg.data);
			} else if ((handlerMsg.key == BtCon.MESSAGE_CONNECTIONFAILED) ||
					(handlerMsg.key == BtCon.MESSAGE_CONNECTIONLOST)) {
				// Connection lost
				noConnection();
			} else if (handlerMsg.key == Global.PERMISSION_TO_CONNECT) {
				connectToMachine();
			} else if ((handlerMsg.key == Global.GET_COMPUTER_TYPE) &&
					handlerMsg.data instanceof Integer) {
				// The GET_COMPUTER_TYPE reply is stored as the mtu used by the next
				// setConnectedDevice call.
				mtu = (Integer) handlerMsg.data;
			}
			
		} else if (observable.equals(mapListModel)) {
			if (mapListModel.isDiscovering()) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		} else if (("listModel").equals(data)) {
			replaceBox(expandableListView);
		} else if (("actionDiscoveryFinished").equals(data)) {
			bluetoothActionDiscoveryFinished();
		} else if (("refreshingChanged").equals(data)) {
			refreshingChanged();
		}
	}
	
	
	public void bluetoothActionDiscoveryFinished(){
		stopScanning();
	}
	
	
	/**
	 * Events that arrive during a refresh are dropped. A new device is added and drawn, and the
	 * route redraw is re-armed; a known one gets its name and address updated and its scale
	 * reapplied 20 ms later. If it is the selected device and no settings or connect button is
	 * showing, the reachable-list result decides the connect button.
	 */
	public void bluetoothDeviceDetected(Device device){
		if (!mapMapModel.isRefreshing()) {
			int indexOfDetectedDevice = mapMapModel.getDeviceList().indexOf(device);	
			if (indexOfDetectedDevice == -1) {
				routesHandler.removeCallbacks(routesRunnable);
				mapMapModel.getDeviceList().add(device);
				
				if (device.equals(mapMapModel.getConnectedDevice())) {
					map.newDevice(device, true);
				} else{
					map.newDevice(device, false);
				}
				newDevice = true;
				map.removeLines();
				routesHandler.postDelayed(routesRunnable, 300);
			} else{
				mapMapModel.getDeviceList().get(indexOfDetectedDevice).setDevice(device.getDeviceName(), device.getDeviceAddress());
				mapMapModel.setDeviceName(mapMapModel.getDeviceList().get(indexOfDetectedDevice), indexOfDetectedDevice);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mapMapModel.setDevicesScale();
					}
				}, 20);
			}
			int selectedDeviceIndex = mapMapModel.getIndexSelectedDevice();
			if (selectedDeviceIndex != -1 && device.equals(mapMapModel.getDeviceList().get(selectedDeviceIndex))) {
				if (mapSettings.getVisibility() != View.VISIBLE && btnConnectDevice.getVisibility() != View.VISIBLE) {
					if (mapListModel.addReachableDevice(device, true)) {
						btnConnectDevice.setEnabled(true);
						btnConnectDevice.setVisibility(View.VISIBLE);
					} else{
						btnConnectDevice.setEnabled(false);
						btnConnectDevice.setVisibility(View.GONE);
					}
				} else{
					mapListModel.addReachableDevice(device, false);
				}
			} else{
				mapListModel.addReachableDevice(device, false);
			}
		}
	}
	
	/**
	 * Element 0 is the reporting device's id as an Integer, and each later element is a
	 * RouteEntry. Only type-0 entries are added as its neighbours. If the device list is empty
	 * while map views remain, the map is reset first.
	 */
	public void getRouteInfo(ArrayList<Object> routeInfo){
		routesHandler.removeCallbacks(routesRunnable);
		if (mapMapModel.getDeviceList().size() == 0 && mapMapModel.getListViewDevices().size() != 0) {
			map.refresh();
		}
		Device currentDevice = addDevice((Integer) routeInfo.get(0));
		
		int currentDeviceIndex = mapMapModel.getDeviceList().indexOf(currentDevice);
		for (int i = 1; i < routeInfo.size(); i++) {
			RouteEntry currentRoutingEntry = (RouteEntry)routeInfo.get(i);
			if (currentRoutingEntry.getType() == 0) {
				mapMapModel.getDeviceList().get(currentDeviceIndex).addNeighbor(currentRoutingEntry);
			} 
		}
		
		map.removeLines();
		// A device known only from route data is listed as unreachable until discovery reports it.
		mapListModel.addUnreachableDevice(currentDevice);
		routesHandler.postDelayed(routesRunnable, 300);
	}
	
	/**
	 * Keys are device ids and values their RSSI. Each device is created if missing, given its
	 * signal value and listed as unreachable, and one redraw is scheduled 300 ms after the last
	 * report.
	 */
	public void getRssiInfo(SparseIntArray rssiInfo){
		routesHandler.removeCallbacks(routesRunnable);
		if (mapMapModel.getDeviceList().size() == 0 && mapMapModel.getListViewDevices().size() != 0) {
			map.refresh();
		}
		for (int i = 0; i < rssiInfo.size(); i++) {
			int deviceID = rssiInfo.keyAt(i);
			Device otherDevice = addDevice(deviceID);

			int rssi = rssiInfo.valueAt(i);
			otherDevice.setRssi(rssi);

			LogHelper.e("LELYCONTROL", "getRssiInfo id  " + deviceID + " rssi " + rssi);
			map.removeLines();
			mapListModel.addUnreachableDevice(otherDevice);
		}
		routesHandler.postDelayed(routesRunnable, 300);
	}
	
	

	/**
	 * Looks the id up with an id-only placeholder, so the match depends on Device.equals. An
	 * existing device is returned as the stored instance so callers change the map's copy. A new
	 * one copies name and address from the connected device when they are equal.
	 */
	public Device addDevice(int deviceID) {
		Device otherDevice = new Device(deviceID, "", "", 0);
		int deviceIndex = mapMapModel.getDeviceList().indexOf(otherDevice);
		if (deviceIndex == -1	) {
			mapMapModel.getDeviceList().add(otherDevice);
			Device connectedDevice = mapMapModel.getConnectedDevice();
			if (otherDevice.equals(connectedDevice)) {
				otherDevice.setDevice(connectedDevice.getDeviceName(), connectedDevice.getDeviceAddress());
				map.newDevice(otherDevice, true);
			} else{
				map.newDevice(otherDevice, false);
			}
			newDevice = true;
			return otherDevice;
		} else{
			return mapMapModel.getDeviceList().get(deviceIndex);
		}
	}
	
	
	/**
	 * The empty-address device sends changeConnectedDevice down its failure branch (toast, cleared
	 * lines, no connected device). The refresh block and the connecting flag are then reset before refreshing.
	 */
	public void noConnection(){
		changeConnectedDevice(new Device(0, "", "", 0));
		setRefreshPossible(true);
		mapListModel.setConnecting(false);
		refresh();
		// The launching activity receives RESULT_CANCELED once the connection has failed or was
		// lost.
		setResult(RESULT_CANCELED);
	}
	
	
	public Button getBtnInfoDevice(){
		return btnInfoDevice;
	}
	
	public Button getBtnConnectDevice(){
		return btnConnectDevice;
	}
	
	public ExpandableListView getExpandableListView(){
		return expandableListView;
	}
	
	public boolean isReplaceDevicesRefresh() {
		return replaceDevicesRefresh;
	}

	public void setReplaceDevicesRefresh(boolean replaceDevicesRefresh) {
		this.replaceDevicesRefresh = replaceDevicesRefresh;
	}

	public float getBoxScale(){
		return boxScale;
	}
	
	/**
	 * The info button is disabled for as long as a refresh is running.
	 */
	public void refreshingChanged(){
		btnInfoDevice.setEnabled(!mapMapModel.isRefreshing());
	}
	
	/**
	 * Building this object shows the dialog. OK with empty input reopens it, a number sets the id,
	 * updates the title and refreshes, and Cancel closes the whole activity. Sessions from
	 * "BtActivity" offer the ids from the LIST_SYSTEM_ID extra as suggestions.
	 */
	private class AlertDialogSystemId {
		
		public AlertDialogSystemId() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MapNetworkActivity.this);
			
        	alertDialogBuilder.setTitle(getResources().getString(R.string.selectSystemId));
    		
        	final CustomAutoCompleteTextView input = new CustomAutoCompleteTextView(MapNetworkActivity.this);
        	if (getIntent().getStringExtra("SOURCE").equals("BtActivity")) {
    			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(MapNetworkActivity.this, android.R.layout.select_dialog_item, getIntent().getIntegerArrayListExtra("LIST_SYSTEM_ID"));
    			input.setAdapter(adapter);
    		}
    		
    		input.setInputType(InputType.TYPE_CLASS_NUMBER);
    		input.setGravity(Gravity.CENTER_HORIZONTAL);
    		
        	alertDialogBuilder.setView(input);
        	
        	alertDialogBuilder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog,int id) {
        	      if (!input.getText().toString().equals("")) {
        	    	  int systemId = Integer.parseInt(input.getText().toString());
        	    	  mapSystemModel.setSystemId(systemId);
        	    	  screenTitle.setText(getString(R.string.Network)+" "+systemId);
        	    	  refresh();
        	      }
        	      else{
        	    	  new AlertDialogSystemId();
        	      }
        	    }
        	});
        	alertDialogBuilder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog,int id) {
      	    	  dialog.cancel();
      	    	  finish();
        	    }
        	});
        	alertDialogBuilder.show();
		}
		
        /**
         * Returning true from enoughToFilter lets the suggestion list drop down even with no
         * digits typed; the dropdown is 200 px wide.
         */
        private class CustomAutoCompleteTextView extends AutoCompleteTextView {

        	public CustomAutoCompleteTextView(Context context) {
        		super(context);
        		setDropDownWidth(200);
        	}

        	@Override
        	public boolean enoughToFilter() {
        	    return true;
        	}
    	} 
	}
}
