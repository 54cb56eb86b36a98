/*
 * Shows a list of Bluetooth devices, both found by discovery and read back from storage, and opens
 * a link screen for the tapped device; it also routes to the authentication, settings, map and
 * record screens. The activity observes a broadcast receiver wrapper, which reports found devices
 * and a discovery-finished marker through update. Found devices are merged into deviceList by
 * address. The list is written to a line-based file when discovery ends or a device is tapped, and
 * merged back in on each onStart. The system id, the clear-list flag and the encrypted password
 * are read from the app files directory in onCreate. Crypto is set up there when the address
 * string has 17 characters, otherwise on the first authenticate click or device tap.
 */
package com.brivimex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the click handler for its buttons and search row, and as the Observer the receiver
 * wrapper notifies; all state lives in these fields and is touched only from activity callbacks.
 */
public class BtActivity extends Activity  implements View.OnClickListener, Observer{
	/**
	 * File names begin with a slash because they are appended directly to
	 * getFilesDir().getAbsolutePath().
	 */
	private static final String FILENAME_PASSWORD = "/password.dat";
	private static final String FILENAME_DEVICES = "/devices.dat";
	private static final String FILENAME_SETTINGS = "/settings.dat";
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these same values.
	 */
	private static final int BLUETOOTH = 0;
	private static final int SYSTEMID = 1;
	private static final int AUTHENTICATE = 3;
	private static final int ELINK = 4;

	/**
	 * Backing list shared with devicesArrayAdapter; devices are matched by address, so one address
	 * has one entry after a merge.
	 */
	private LinkedList<Device> deviceList = new LinkedList<Device>(); 

	private String strSearch;
	private String strSearching;
	private String strNoBluetoothAvailable;
	/**
	 * Compared against Global.CLEAR_LIST; when equal, the stored list and the shown list are wiped
	 * before each scan and after settings are saved.
	 */
	private int clearList = 0;

	private BtRowAdapter devicesArrayAdapter;
	private Button mapButton;

	/**
	 * Raw bytes of the password file, or null when no file exists; passed on unchanged to the map
	 * and link screens.
	 */
	private byte[] byteEncryptedPassword = null;
	private String strPlainPassword;
	/**
	 * Status 1 is treated as authorized throughout; the level is 1 after crypto setup and is
	 * replaced by the parsed Crypto level after a successful authentication.
	 */
	private int authorizationStatus = 0;
	private int authorizationLevel = 0;

	/**
	 * Guards the lazy initCrypto calls in onClick and the item listener, so Crypto.init runs once
	 * per activity instance along those paths.
	 */
	private boolean cryptoIsInitialized = false;
	/**
	 * Colon-separated form of twelve hex characters, 17 characters long when complete; onCreate
	 * only sets up crypto when the length is exactly 17.
	 */
	private String bluetoothMacAddress = "";

	private LelyControlBroadcastReceiver lelyControlBroadcastReceiver;
	private int systemId;
	private LinearLayout layout_research;
	private TextView searchView;

	/**
	 * Resource strings are loaded first because the search row later compares its label with them
	 * to know whether a scan is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		strNoBluetoothAvailable = getResources().getString(R.string.nobluetoothavailable);
		strSearch = getResources().getString(R.string.search);
		strSearching = getResources().getString(R.string.searching);
		authorizationLevel = 0;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.btlayout);

		// The adapter wraps deviceList itself, so later changes to the list show after a notify
		// call.
		devicesArrayAdapter = new BtRowAdapter(this, deviceList);

		// The receiver must exist before loadSystemSettings runs below, because setSystemId
		// forwards the id to it.
		lelyControlBroadcastReceiver = new LelyControlBroadcastReceiver(getResources());
		lelyControlBroadcastReceiver.addObserver(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// From Android M on, the adapter's own address is not used; an address-shaped string
			// is built from ANDROID_ID instead.
			String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

			bluetoothMacAddress = "";
			// Takes the first 12 characters two at a time and adds a colon after each pair but the
			// last; for example ABCDEF012345 becomes AB:CD:EF:01:23:45, which is 17 characters.
			for (int i = 0; i < android_id.substring(0,12).length(); i+=2){
				bluetoothMacAddress += android_id.substring(i, i + 2);
				if (i < 10)
					bluetoothMacAddress +=":";
			}

			// The advertising id lookup blocks, and Play services refuses it on the main thread,
			// so it runs on a separate thread; the formatted result is only written to the log.
			Thread thread = new Thread(){
				@Override
				public void run() {
					AdvertisingIdClient.Info adInfo = null;
					String curMacAddress = "";
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BtActivity.this.getApplicationContext());
						String advid = null;
						if (adInfo != null) {
							advid = adInfo.getId().replaceAll("-", "").toUpperCase(); 
						}

						// Same pairing as the ANDROID_ID loop above: six pairs, with colons after
						// the first five.
						for (int i = 0; i < advid.substring(0,12).length(); i+=2){
							curMacAddress += advid.substring(i, i + 2);
							if (i < 10)
								curMacAddress +=":";
						}
						LogHelper.e("DBG", "This phones BT: " + bluetoothMacAddress + " -- advid: " + advid + " -- > advid: " + curMacAddress);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();

		} else 
			bluetoothMacAddress = lelyControlBroadcastReceiver.getBluetoothAdapter().getAddress();


		searchView  = (TextView)findViewById(R.id.textView_search);
		layout_research = (LinearLayout) findViewById(R.id.layout_research);
		layout_research.setOnClickListener(this);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		Button mapRecordsButton = (Button) findViewById(R.id.mapRecords);

		mapButton = (Button) findViewById(R.id.switchMap);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mapButton.setOnClickListener(this);
			mapButton.setEnabled(true);
			mapRecordsButton.setOnClickListener(this);
		} else{
			mapButton.setVisibility(View.GONE);
			mapButton.setEnabled(false);
			mapRecordsButton.setTextColor(getResources().getColor(R.color.greylight));
		}

		final ListView listViewDevices = (ListView) findViewById(R.id.listView1);
		listViewDevices.setAdapter(devicesArrayAdapter);

		// Without an adapter the label stays on the no-Bluetooth text, so the search row's text
		// check in onClick matches neither state and scanning can't start.
		if (lelyControlBroadcastReceiver.getBluetoothAdapter() == null)
			searchView.setText(strNoBluetoothAvailable);
		else { 
			listViewDevices.setOnItemClickListener(mDeviceClickListener);
			searchView.setText(strSearch);
			progressBar.setVisibility(View.GONE);
		}

		// One receiver object gets both the found-device and the discovery-finished broadcasts.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(lelyControlBroadcastReceiver.getBroadcastReceiver(), filter); 

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(lelyControlBroadcastReceiver.getBroadcastReceiver(), filter);


		File filesDir = getFilesDir();
		// Settings are loaded before the password so the system id is already in place; a missing
		// settings file gives system id 160 and clearList 0.
		loadSystemSettings(filesDir.getAbsolutePath());
		byteEncryptedPassword = loadPassword(filesDir.getAbsolutePath());
		if (byteEncryptedPassword != null){
			try {
				// When decryption throws, strPlainPassword stays null while byteEncryptedPassword
				// keeps the raw file bytes.
				strPlainPassword = Crypto.decryptDeviceKey(byteEncryptedPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	

		// Only a complete 17-character address sets up crypto here; otherwise it is done on the
		// first authenticate click or device tap.
		if (bluetoothMacAddress != null && bluetoothMacAddress.length() == 17)
			initCrypto(filesDir.getAbsolutePath());
	}
	/**
	 * Only the first grant result is checked, which is the coarse location entry in the order the
	 * permissions are requested.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case Global.PERMISSION_REQUEST_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startScanning();
			} else {
				Snackbar.make(findViewById(R.id.main_layout), R.string.permLocationDenied, Snackbar.LENGTH_SHORT).show();
			}
			return;
		}
		}
	}
	/**
	 * The address file is written before Crypto.init, and saveMacAddress keeps an existing file,
	 * so the first address stored stays on disk. A status of 1 sets level 1 and triggers the
	 * expiry warning.
	 */
	private void initCrypto(String storageDir){
		saveMacAddress(storageDir, bluetoothMacAddress);
		Crypto.init(storageDir, bluetoothMacAddress);
		authorizationStatus = Crypto.getStatus();
		if (authorizationStatus == 1) {
			authorizationLevel = 1;
			checkExpirationDate();
		}
		cryptoIsInitialized = true;
	}

	/**
	 * Parses the Crypto date with Global.DATE_FORMATTER and warns when it falls before seven days
	 * from now. For example, with today 1 March and expiry 5 March, 5 March is before 8 March, so
	 * the dialog shows; an expiry already in the past warns too.
	 */
	public void checkExpirationDate(){

		SimpleDateFormat sdf = new SimpleDateFormat(Global.DATE_FORMATTER);
		SimpleDateFormat display = new SimpleDateFormat("dd MMM yyyy");
		String expirationDate = Crypto.getDate();
		Date dExpirationDate = null;
		try {
			dExpirationDate = sdf.parse(expirationDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// warn when the key expires within the next 7 days
		Calendar calendarNow = Calendar.getInstance(); 
		calendarNow.add(Calendar.DAY_OF_YEAR, 7);
		if (dExpirationDate.before(new Date(calendarNow.getTimeInMillis()))){
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.lelycontrol)
			.setMessage(getResources().getString(R.string.warningexpirationkey) + " " + display.format(dExpirationDate))
			.setTitle(getResources().getString(R.string.app_name))
			.setPositiveButton("OK", null)
			.show();
		}
	}

	@Override
	public void onClick(View v) {

		// Each case builds an intent from the current fields, so values changed in
		// onActivityResult take effect on the next click.
		switch (v.getId()){ 
		case R.id.authenticate:
			// Pre-M devices read the real adapter address here, because onCreate may have run
			// before Bluetooth was enabled.
			if (cryptoIsInitialized == false){
				File filesDir = getFilesDir();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					bluetoothMacAddress = this.lelyControlBroadcastReceiver.getBluetoothAdapter().getAddress();
				}
				initCrypto(filesDir.getAbsolutePath());
			}

			Intent authIntent = new Intent(this, AuthenticationActivity.class);
			authIntent.putExtra("MACADDRESS", bluetoothMacAddress);
			startActivityForResult(authIntent, AUTHENTICATE);
			break;
		
		// The record screen gets the current system id and the distinct system ids of the listed
		// devices.
		case R.id.mapRecords:
			Intent recordMenuIntent = new Intent(this, RecordMenuActivity.class);
			recordMenuIntent.putExtra("SYSTEMID", systemId);
			recordMenuIntent.putExtra("LIST_SYSTEM_ID", listSystemId());
			startActivity(recordMenuIntent);
			break;

		case R.id.switchMap:

			Intent mapIntent = new Intent(this, MapNetworkActivity.class);
			mapIntent.putExtra("SOURCE", "BtActivity");
			mapIntent.putExtra("SYSTEMID", systemId);
			mapIntent.putExtra("AUTHORIZATION", authorizationLevel);
			// AUTHORIZED mirrors authorizationStatus == 1; AUTHORIZATION passes the numeric level
			// separately.
			if (authorizationStatus == 1){
				mapIntent.putExtra("AUTHORIZED", true);
			} else {
				mapIntent.putExtra("AUTHORIZED", false);
			}
			mapIntent.putExtra("PASSWORD_ENCRYPTED", byteEncryptedPassword);
			mapIntent.putExtra("LIST_SYSTEM_ID", listSystemId());
			startActivity(mapIntent);
			break;
		case R.id.systemsettings:
			Intent systemsettings = new Intent(this, SystemSettingsActivity.class);
			systemsettings.putExtra("SYSTEMID", systemId);
			// The plain password goes to settings, and the possibly edited value comes back in
			// onActivityResult under the same key.
			systemsettings.putExtra("PASSWORD", strPlainPassword);
			systemsettings.putExtra("CLEARLIST", clearList);
			startActivityForResult(systemsettings, SYSTEMID);
			break;
		case R.id.layout_research:
			// The label doubles as the scan state: the idle text starts a scan once location
			// permission is held, and the searching text stops it. Any other label, such as the
			// no-Bluetooth text, does nothing.
			if (searchView.getText().equals(strSearch)) {
			       if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			                != PackageManager.PERMISSION_GRANTED) {

			            // Permission is not granted

			            // Should we show an explanation?
			            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
			                // Show an explanation to the user *asynchronously* -- don't block
			                // this thread waiting for the user's response! After the user
			                // sees the explanation, try again to request the permission.
							Snackbar.make(findViewById(R.id.main_layout), R.string.permExplainLocation, Snackbar.LENGTH_INDEFINITE)
							.setAction("OK", new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// This request code is handled in onRequestPermissionsResult,
									// which starts the scan once permission is granted.
									ActivityCompat.requestPermissions(BtActivity.this,
											new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
											Global.PERMISSION_REQUEST_LOCATION);
								}
							}).show();
			            } else {
			                // No explanation needed, we can request the permission.
			                ActivityCompat.requestPermissions(this,
			                		new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
			                        Global.PERMISSION_REQUEST_LOCATION);
			            }
			        } else {
			            // Permission has already been granted
						startScanning();
			        }
			} else if (searchView.getText().equals(strSearching)) {
				stopScanning();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Collects the distinct system ids in list order; for example, devices with ids 160, 160 and
	 * 161 give [160, 161]. contains compares boxed Integers by value.
	 */
	public ArrayList<Integer> listSystemId(){
		ArrayList<Integer> arrayList = new ArrayList<Integer>();

		for (Device d:deviceList) {
			int id = d.getSystemId();
			if (arrayList.contains(id) == false)
				arrayList.add(id);
		}	
		return arrayList;
	}

	@Override
	public void onDestroy() {
		// Unregistered once, although registerReceiver was called twice with the same receiver
		// object for two filters.
		unregisterReceiver(lelyControlBroadcastReceiver.getBroadcastReceiver());
		super.onDestroy();
	}  

	@Override
	public void onStart() {
		super.onStart();

		// Asks the user to enable Bluetooth; a refusal returns through onActivityResult with
		// BLUETOOTH and closes the activity.
		if (lelyControlBroadcastReceiver.getBluetoothAdapter() != null)
			if (!lelyControlBroadcastReceiver.getBluetoothAdapter().isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, BLUETOOTH);
			}
		Button authenticateButton = (Button)findViewById(R.id.authenticate);
		Button systemSettingsButton = (Button)findViewById(R.id.systemsettings);

		authenticateButton.setOnClickListener(this);
		systemSettingsButton.setOnClickListener(this);

		File filesDir = getFilesDir();
		// Runs on every start, so stored devices are merged by address into the entries already
		// shown rather than appended twice.
		loadDevices(filesDir.getAbsolutePath());	
	}

	/**
	 * Discovery is cancelled and the list is stored before the link screen opens, so the current
	 * list survives even if discovery never finishes.
	 */
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			File filesDir = getFilesDir();
			
			// Make sure we're not doing discovery anymore
			if (lelyControlBroadcastReceiver.getBluetoothAdapter().isDiscovering()) {
				lelyControlBroadcastReceiver.getBluetoothAdapter().cancelDiscovery();
			}

			storeDevices(filesDir.getAbsolutePath());

			if (cryptoIsInitialized == false){
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					bluetoothMacAddress = lelyControlBroadcastReceiver.getBluetoothAdapter().getAddress();
				}
				initCrypto(filesDir.getAbsolutePath());
			}

			// Get the address of the device and start the elink activity
			Device d = deviceList.get(position);
			Intent elinkIntent = new Intent(BtActivity.this, ElinkActivity.class);
			elinkIntent.putExtra("BTADDRESS", d.getDeviceAddress()); // the btaddress
			elinkIntent.putExtra("ID", d.getDeviceID());
			elinkIntent.putExtra("NAME", d.getDeviceName());
			elinkIntent.putExtra("DEVICE_SYSTEM_ID", d.getSystemId());

			elinkIntent.putExtra("PASSWORD_ENCRYPTED", byteEncryptedPassword);
			// Both the encrypted bytes and the decrypted password are passed, with the level and
			// the authorized flag, so the link screen gets the same credentials as the map screen.
			elinkIntent.putExtra("PASSWORD", strPlainPassword);
			elinkIntent.putExtra("LEVEL", authorizationLevel);
			LogHelper.e("DBG", "itemclick id: " + d.getDeviceID());
			if (authorizationStatus == 1){
				elinkIntent.putExtra("AUTHORIZED", true);
			} else {
				elinkIntent.putExtra("AUTHORIZED", false);
			}
			elinkIntent.putExtra("SYSTEMID", systemId);
			startActivityForResult(elinkIntent, ELINK);
		}
	};

	/**
	 * Reads records that start with an address line. The normal record has four lines: address,
	 * numeric id, name and system id. Returns false only when the file is missing.
	 */
	private boolean loadDevices(String storageDir) {
		boolean hasMoreElements = true;
		File f = new File(storageDir +  FILENAME_DEVICES);     

		if (f.exists() == false){
			hasMoreElements = false;
			return hasMoreElements;
		}

		try {
			BufferedReader buffreader = new BufferedReader(new FileReader(f));
			String deviceAddress = buffreader.readLine();

			while (deviceAddress != null){

				Device device = null;
				String devId = buffreader.readLine();
				int intDevId = 0;
				int systemId = 0;
				try{
					intDevId = Integer.parseInt(devId);
					String deviceName = buffreader.readLine();
					systemId = Integer.parseInt(buffreader.readLine());
					device = new Device(intDevId, deviceName, deviceAddress, systemId);
				} catch (NumberFormatException e){
					String digits = devId.substring(0,3);
					digits = digits.replaceAll("[^\\d.]", ""); 
					try{
						intDevId = Integer.parseInt(digits);
					} catch(NumberFormatException ne){}

					digits = devId.substring(3, devId.length());
					digits = digits.replaceAll("[^\\d.]", ""); 
					try{
						systemId = Integer.parseInt(digits);
						// When a system id was parsed, the name is taken from the eighth character
						// on, otherwise from the fourth; either way only digits and dots are kept.
						devId = devId.substring(7);
					} catch(NumberFormatException ne){
						devId = devId.substring(3);
					}
					String deviceName = devId.replaceAll("[^\\d.]", ""); 
					device = new Device(intDevId, deviceName, deviceAddress, systemId);
				}

				// check if it already exists in the list 
				Iterator<Device> it = deviceList.iterator();
				boolean found = false;
				while (it.hasNext()) {
					Device iteratorDevice = it.next();
					if (iteratorDevice.getDeviceAddress().equals(device.getDeviceAddress())){
						iteratorDevice.setDeviceID(device.getDeviceID());
						iteratorDevice.setDeviceName(device.getDeviceName());
						iteratorDevice.setSystemId(device.getSystemId());
						found = true;
					} 
				}
				if (found == false) {
					devicesArrayAdapter.add(device);
				} else {
					devicesArrayAdapter.notifyDataSetInvalidated();
				}

				deviceAddress = buffreader.readLine();
			}
			buffreader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return hasMoreElements;
	}

	/**
	 * Writes four lines per device in the order loadDevices reads them on its normal path,
	 * overwriting the file; always returns true, even after a write error.
	 */
	private boolean storeDevices(String storageDir){ 
		File f = new File(storageDir +  FILENAME_DEVICES);     

		try {
			BufferedWriter bufferwriter = new BufferedWriter(new FileWriter(f));
			Iterator<Device> it = deviceList.iterator();
			while (it.hasNext()) {
				Device device = it.next();

				bufferwriter.write(device.getDeviceAddress() + "\n");
				bufferwriter.write(device.getDeviceID() + "\n");
				bufferwriter.write(device.getDeviceName() + "\n");
				bufferwriter.write(device.getSystemId() + "\n");
			}
			bufferwriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * The file holds two ints written by DataOutputStream, the system id and then clearList; read
	 * errors after opening leave the previous values.
	 */
	private void loadSystemSettings(String storageDir){

		File f = new File(storageDir +  FILENAME_SETTINGS);
		if (f.exists() == false){
			setSystemId(160);
			clearList = 0;
			return;
		}
		try {
			DataInputStream is = new DataInputStream(new FileInputStream(f));
			setSystemId(is.readInt());
			clearList = is.readInt();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void saveSystemSettings(String storageDir, int systemId, int clearList){
		File f = new File(storageDir +  FILENAME_SETTINGS);
		try {
			DataOutputStream os = new DataOutputStream(new FileOutputStream(f));
			os.writeInt(systemId);
			os.writeInt(clearList);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the encrypted bytes as they are, with no length prefix; loadPassword uses the file
	 * length to know the size.
	 */
	private void savePassword(String storageDir, byte[] encryptedPassword){
		File f = new File(storageDir + FILENAME_PASSWORD);     
		try {
			FileOutputStream os = new FileOutputStream(f);
			os.write(encryptedPassword);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Existing files are never overwritten, so a later call with a different address leaves the
	 * first one stored.
	 */
	private void saveMacAddress(String storageDir, String macAddress){
		File f = new File(storageDir + Global.FILENAME_MACADDRESS);     
		
		if (f.exists() == true)
			return;

		try {
			BufferedWriter bufferwriter = new BufferedWriter(new FileWriter(f));
			bufferwriter.write(macAddress);
			bufferwriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private byte[] loadPassword(String storageDir){
		byte[] encryptedPassword = null;

		File f = new File(storageDir +  FILENAME_PASSWORD);     

		if (f.exists()){
			FileInputStream is;
			try {
				is = new FileInputStream(f);
				// Sizes the buffer from the file length and fills it with a single read call.
				encryptedPassword = new byte[(int) f.length()];
				is.read(encryptedPassword);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return encryptedPassword;
	}
 	
	/**
	 * Deletes the stored file as well as the shown list, so the next onStart has nothing to
	 * reload.
	 */
	private void clearDevices(String storageDir){
		File devices = new File(storageDir +  FILENAME_DEVICES);     
		if (devices.exists()) devices.delete();

		deviceList.clear();
		devicesArrayAdapter.notifyDataSetInvalidated();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		LogHelper.e("DBG", "onActivityResult" + requestCode + " result: " + resultCode);

		switch(requestCode){
		case BLUETOOTH:
			if (resultCode != RESULT_OK) {
				Toast.makeText(this, getResources().getString(R.string.userdidnotapprove), Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case SYSTEMID:
			switch (resultCode) {
			case RESULT_OK:
				// Missing extras keep the current values; setSystemId also updates the receiver's
				// system id.
				setSystemId(data.getIntExtra("SYSTEMID", systemId));
				strPlainPassword = (String)data.getCharSequenceExtra("PASSWORD");
				clearList = data.getIntExtra("CLEARLIST", clearList);
				
				File filesDir = getFilesDir();
				
				saveSystemSettings(filesDir.getAbsolutePath(), systemId, clearList);
				try {
					// If encryption throws, the previous encrypted bytes are saved again, so the
					// stored password is unchanged.
					byteEncryptedPassword = Crypto.encrypt(strPlainPassword);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				savePassword(filesDir.getAbsolutePath(), byteEncryptedPassword);
				if (clearList == Global.CLEAR_LIST)
					clearDevices(filesDir.getAbsolutePath());
				break;

		}
			break;
		case AUTHENTICATE:
			switch (resultCode) {
			case RESULT_OK:
				authorizationStatus = Crypto.getStatus();
				if (authorizationStatus == 1) {
					// The level arrives from Crypto as a string; it is only read when the status
					// is 1, so an unauthorized result keeps the old level.
					authorizationLevel = Integer.parseInt(Crypto.getLevel());
				}
				break;
			}
			break;
		case ELINK:
			// Result code 1 from the link screen is shown as a not-authorized dialog; other codes
			// are ignored.
			if (resultCode == 1){
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.stop)
				.setMessage(getResources().getString(R.string.checkyourstatus))
				.setTitle(getResources().getString(R.string.notauthorizedtitle))
				.setPositiveButton("OK", null)
				.show();
			}
			break;
		}


	}

	/**
	 * Sets the label to the searching text first, which is the state the search row and the
	 * discovery-finished handler check. The list is cleared before discovery when clearList asks
	 * for it, and a toast appears if the adapter refuses to start.
	 */
	public void startScanning(){
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		File filesDir = getFilesDir();
		searchView.setText(strSearching);
		progressBar.setVisibility(View.VISIBLE);

		if (clearList == Global.CLEAR_LIST) 
			clearDevices(filesDir.getAbsolutePath());

		if (!lelyControlBroadcastReceiver.getBluetoothAdapter().startDiscovery()){
			Toast.makeText(this, "start discovery failed!", Toast.LENGTH_LONG).show();
		}
		devicesArrayAdapter.notifyDataSetInvalidated();
	}
	/**
	 * Putting the idle text back first means a later discovery-finished event skips its UI reset
	 * and only stores the list.
	 */
	public void stopScanning(){
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		searchView.setText(strSearch);
		progressBar.setVisibility(View.GONE);
		lelyControlBroadcastReceiver.getBluetoothAdapter().cancelDiscovery();
		devicesArrayAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Same address merge as loadDevices: matching entries take the new id, name and system id, and
	 * an unknown address is added through the adapter.
	 */
	public void bluetoothDeviceDetected(Device device){

		boolean alreadyExists = false;
		Iterator<Device> iterator = deviceList.iterator();
		while (iterator.hasNext()) {
			Device iteratorDevice = iterator.next();
			if (iteratorDevice.getDeviceAddress().equals(device.getDeviceAddress())) {
				iteratorDevice.setDeviceID(device.getDeviceID());
				iteratorDevice.setDeviceName(device.getDeviceName());
				iteratorDevice.setSystemId(device.getSystemId());
				LogHelper.e("DETECT", "deviceID : " + device.getDeviceID() + " - name: " + device.getDeviceName() + " - sysid: "	+ device.getSystemId());
				alreadyExists = true;
			} 
		}

		if (alreadyExists == false) {
			devicesArrayAdapter.add(device);
		} else {
			devicesArrayAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * The UI resets only while still searching, so a manual stop is not repeated. The list is
	 * stored in either case.
	 */
	public void bluetoothActionDiscoveryFinished() {
		// The label text is compared with strSearching to tell a running scan from one already
		// stopped by hand.
		TextView textView_search = (TextView) findViewById(R.id.textView_search);
		final String shownText = textView_search.getText().toString();
		if (strSearching.equals(shownText)) {
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			searchView.setText(strSearch);
			progressBar.setVisibility(View.GONE);
			lelyControlBroadcastReceiver.getBluetoothAdapter().cancelDiscovery();
			devicesArrayAdapter.notifyDataSetInvalidated();
			if (deviceList.size() == 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.nodevicefound),Toast.LENGTH_SHORT).show();
			}
		}
		File filesDir = getFilesDir();
		storeDevices(filesDir.getAbsolutePath());
	}

	public int getSystemId() {
		return systemId;
	}
	/**
	 * Keeps the receiver's system id in step with the activity's, so it must only be called after
	 * the receiver is created.
	 */
	public void setSystemId(int systemId) {
		this.systemId = systemId;
		lelyControlBroadcastReceiver.setSystemId(systemId);
	}
	@Override
	public void update(Observable observable, Object data) {
		// The receiver wrapper sends either the string marker for discovery finished or a Device;
		// anything else is ignored.
		if ("actionDiscoveryFinished".equals(data)){	
			bluetoothActionDiscoveryFinished();
		} else if (data instanceof Device){
			bluetoothDeviceDetected((Device) data);
		}
	}

}
