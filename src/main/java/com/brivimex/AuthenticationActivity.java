/*
 * Shows, read-only, the user details, machine flags and expiry date that Crypto holds for the
 * Bluetooth address passed in the "MACADDRESS" extra, and lets the user import or delete the key
 * file behind them. onStart calls Crypto.init with the app's files directory and that address,
 * then fills every field from Crypto's getters and colours the date by Crypto.getStatus. The
 * choose button first makes sure both storage permissions are granted, requesting the missing ones
 * and continuing in onRequestPermissionsResult, then opens DialogChooseDirectory; onActivityResult
 * passes the picked file to Crypto.saveAuthenticationKey. The result and fileHasChanged fields
 * carry state from those handlers to onStop.
 */
package com.brivimex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The activity is its own click listener for the back, choose and delete controls, and onClick
 * tells them apart by view id.
 */
public class AuthenticationActivity extends Activity implements View.OnClickListener {

    /**
     * External storage permission request code
     */
    private static final int RESULT_PARAMS_EXTERNAL_STORAGE = 11;

    /**
     * Filled from Crypto's getters in onStart and blanked by the delete confirmation.
     */
    private EditText userFirst;
    private EditText userEmail;
    private EditText date;

    /**
     * Each shows "Yes" or "No" for whether some machine name from Crypto.getMachinesList contains
     * vector, discovery or juno.
     */
    private EditText levelVector;
    private EditText levelDiscovery;
    private EditText levelJuno;

    private EditText bluetoothAddress;

    /**
     * Set to -1 together with setResult(-1) once a key is saved or deleted; onStop reads it with
     * fileHasChanged to decide on Crypto.restoreKey.
     */
    private int result = 0;
    private boolean fileHasChanged = false;

    /**
     * Both storage permissions are needed before the picker browses external storage;
     * missingPermissions trims this list to the ones not yet granted.
     */
    String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.authentication);

        // get all the stuff
        userFirst = (EditText) findViewById(R.id.userFirst);
        userEmail = (EditText) findViewById(R.id.userEmail);
        date = (EditText) findViewById(R.id.expirationdate);

        levelVector = (EditText) findViewById(R.id.levelvector);
        levelDiscovery = (EditText) findViewById(R.id.leveldiscovery);
        levelJuno = (EditText) findViewById(R.id.leveljuno);

        bluetoothAddress = (EditText) findViewById(R.id.bluetoothaddress);

        // fields are read-only
        userFirst.setKeyListener(null);
        userEmail.setKeyListener(null);
        date.setKeyListener(null);
        levelVector.setKeyListener(null);
        levelDiscovery.setKeyListener(null);
        levelJuno.setKeyListener(null);
        bluetoothAddress.setKeyListener(null);

        // Reset on every creation, so a new instance starts as if no key was saved or deleted.
        fileHasChanged = false;
        result = 0;

        LogHelper.e("LELYCONTROL", "AuthenticationActivity::onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();

        File filesDir = getFilesDir();
        ((TextView) findViewById(R.id.backButton)).setOnClickListener(this);
        Button choose = (Button) findViewById(R.id.choosebutton);
        Button delete = (Button) findViewById(R.id.deleteKey);
        choose.setOnClickListener(this);
        delete.setOnClickListener(this);
        // Delete starts disabled each time and is enabled only when Crypto.init returns -1 or 0.
        delete.setEnabled(false);
        String macAddress = getIntent().getStringExtra("MACADDRESS");
        bluetoothAddress.setText(macAddress);

        // A return of -1 shows the invalid-file alert, enables delete and calls Crypto.restoreKey;
        // 0 only enables delete; any other value leaves delete disabled.
        int isok = Crypto.init(filesDir.getAbsolutePath(), macAddress);
        if (isok == -1){
        	new AlertDialog.Builder(this).setIcon(R.drawable.error).setTitle(getResources().getString(R.string.authorizationfilenotvalid)).setPositiveButton("OK", null).show();
        	delete.setEnabled(true);
			Crypto.restoreKey(filesDir.getAbsolutePath());
        }
        if (isok == 0) {
            delete.setEnabled(true);
        }

        LogHelper.e("machines",Crypto.getMachinesList().toString());
        
        userFirst.setText(Crypto.getUserName());
        userFirst.invalidate();
        userEmail.setText(Crypto.getUserLastName());
        userEmail.invalidate();

        Map<String, String> machines = Crypto.getMachinesList();
        // initialize to "No"
        levelVector.setText("No");
        levelDiscovery.setText("No");
        levelJuno.setText("No");
        String machine;
        // The else-if order picks at most one flag per name: a machine named "vector-juno" turns
        // on Vector but not Juno.
        for (Map.Entry<String ,String> entry : machines.entrySet()) {
            machine = entry.getKey();
            LogHelper.e("LELYCONTROL",
                    "machine : "+machine+" -> "+entry.getValue());
            if (machine.toLowerCase().contains("vector")) {
                levelVector.setText("Yes");
            } else if (machine.toLowerCase().contains("discovery")) {
                levelDiscovery.setText("Yes");
            } else if (machine.toLowerCase().contains("juno")) {
                levelJuno.setText("Yes");
            }
        }
        levelVector.invalidate();
        levelDiscovery.invalidate();
        levelJuno.invalidate();

        // An empty string shows as a blank date; otherwise the text is parsed with
        // Global.DATE_FORMATTER and reformatted as day, short month name and four-digit year.
        String sdate = Crypto.getDate();
        if (sdate.length() != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(Global.DATE_FORMATTER);
            Date dateC = null;
            try {
                dateC = sdf.parse(sdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            sdf = new SimpleDateFormat("dd MMM yyyy");
            sdate = sdf.format(dateC);
        } else {
            sdate = "";
        }
        date.setText(sdate);
        // Status 1 shows the date in green; any other status shows it in red and sets the Vector
        // flag back to "No", and status 2 adds the datetampered warning.
        int state = Crypto.getStatus();
        if (state == 1) {
            date.setTextColor(Color.argb(255, 0, 150, 0));
        } else {
            levelVector.setText("No");

            date.setTextColor(Color.RED);
            if (state == 2) {
                new AlertDialog.Builder(this).setIcon(R.drawable.alert)
                        .setTitle("Warning!").setMessage(getResources().getString(R.string.datetampered))
                        .setPositiveButton("OK", null).show();

            }
        }
        date.invalidate();
        LogHelper.e("LELYCONTROL", "AuthenticationActivity::onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (result == 0 && fileHasChanged) {
            File filesDir = getFilesDir();
            Crypto.restoreKey(filesDir.getAbsolutePath());
        }

        LogHelper.e("LELYCONTROL", "AuthenticationActivity::onStop");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to any other request code are ignored.
        if (requestCode != RESULT_PARAMS_EXTERNAL_STORAGE){
            return;
        }

        // An empty result array, which Android returns when the request is interrupted, leaves the
        // screen unchanged.
        if (grantResults.length > 0) {
            // Every requested permission must be granted; the denied ones are listed.
            String message = "";
            Boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    message += "\n" + permissions[i];
                    granted = false;
                }
            }

            if (!granted) {
                // On any denial only a short Snackbar appears and the picker stays closed; the
                // user has to press choose again.
                Snackbar.make(findViewById(R.id.main_layout), R.string.permStorageDenied, Snackbar.LENGTH_SHORT).show();
            } else {
                chooseAuthenticationKey();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choosebutton:
                // With both permissions granted the picker opens at once; otherwise only the
                // missing ones are requested, after a Toast when the system says a rationale
                // should be shown. Either request ends in onRequestPermissionsResult.
                if (hasWritePermission()) {
                    chooseAuthenticationKey();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "We need to access to your phone to import your Lely Key file. " +
                            "Please give permission to continue using application.", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(this, this.missingPermissions(PERMISSIONS),
                            RESULT_PARAMS_EXTERNAL_STORAGE);
                } else {
                    // request all missing permissions
                    String[] permToRequest = this.missingPermissions(PERMISSIONS);

                    ActivityCompat.requestPermissions(this, permToRequest,
                            RESULT_PARAMS_EXTERNAL_STORAGE);
                }
                break;
            case R.id.deleteKey:
            // Deletion waits for the Yes button; its handler removes the key through Crypto and
            // blanks every field to how the screen looks with no key.
            File filesDir = getFilesDir();
        	new AlertDialog.Builder(this)
        		.setMessage(getResources().getString(R.string.areyousuredeletekey))
        		.setIcon(R.drawable.lelycontrol)
        		.setCancelable(false)	
        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        			public void onClick(
        					DialogInterface dialog, int id) {
        				Crypto.deleteAuthenticationKey(filesDir.getAbsolutePath());
        				// -1 is Activity.RESULT_OK, so the caller learns that the key changed.
        				setResult(-1);
        				result = -1;
        				userFirst.setText("");
        		        userFirst.invalidate();
        				userEmail.setText("");
        				userEmail.invalidate();
        				levelVector.setText("No");
        				levelVector.invalidate();
        				levelDiscovery.setText("No");
        				levelDiscovery.invalidate();
        				levelJuno.setText("No");
        				levelJuno.invalidate();
        				date.setText("");
        				date.invalidate();
        			}
        		})
        		.setNegativeButton("No", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog,
        					int id) {
        				dialog.cancel();
        			}
        		}).show();
            break;
            case R.id.backButton:
            finish();
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK (-1) answer from the picker is handled; its FILENAME extra names the
        // chosen file.
        if(resultCode == -1) {
        	File filesDir = getFilesDir();
        	String filename = (String) data.getCharSequenceExtra("FILENAME");
            Crypto.saveAuthenticationKey(filesDir.getAbsolutePath(), filename);
            fileHasChanged = true;
            setResult(-1);
            result = -1;
        }
    }

    public void chooseAuthenticationKey() {
        // The picker gets the extension to show and the external storage root to start from;
        // request code 0 is the one onActivityResult receives.
        Intent intent = new Intent(this, DialogChooseDirectory.class);
        intent.putExtra("EXTENSION", ".lelykey");
        intent.putExtra("ROOT", Environment.getExternalStorageDirectory().getPath());
        startActivityForResult(intent, 0);
    }

    /**
     * Check if a specific permission is granted.
     * @param permission one of Manifest.permission string
     * @return true if granted, false otherwise.
     */
    private boolean hasPermission(String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Remove already granted from permission string array.
     */
    private String[] missingPermissions(String[] permissions){
        // Keeps the input order, and returns an empty array when everything is already granted.
        ArrayList<String> list = new ArrayList<String>();
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                list.add(permission);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Short hand check for request to write in storage permission.
     * @return true if granted, false otherwise.
     */
    private boolean hasWritePermission() {
        // Both are required, so a user who granted only one still goes through the request path in
        // onClick.
        return (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
