package com.brivimex;

import android.app.Activity;
import android.content.Intent;

/**
 * An instance of lely system data.
 *
 */
public class MapSystemModel {
	
	/**
	 * Enable access state of the lely system (0 when not yet defined).
	 */
	private int accessLevel;
	
	/**
	 * Is the id of the lely system with which a connection is established.
	 */
	private int systemId;
	
	/**
	 * Indicates if the password is authorized or not.
	 */
	private boolean authorized;
	
	/**
	 * Represents the encrypted password entered by the user with the phone's
	 * private key encrypted.
	 */
	private byte[] byteEncryptedPasswordPhone;
	
	/**
	 * Pointer to the displaying activity to access resources.
	 */
	private MapNetworkActivity mapActivity;
	
	/**
	 * Contains the data to return when disconnecting from a device.
	 */
	private Intent backIntent;
	
	/**
	 * Constructor of the lely system data.
	 * Initializes the enable access state on undefined state.
	 * Initializes the byte encrypted password with the user phone's private
	 * key encrypted to a null length byte table.
	 * @param mapActivity the activity of the parent class
	 */
	public MapSystemModel(MapNetworkActivity mapActivity) {
		systemId = 0;
		authorized = false;
		// 0 means the enable access state is not yet defined.
		accessLevel = 0;
		// The array starts empty rather than null, so its length can be read before any password
		// is set.
		byteEncryptedPasswordPhone = new byte[0];
		this.mapActivity = mapActivity;
		// This starts empty; setBackIntent replaces it with a new Intent each time.
		backIntent = new Intent();
	}
	
	/**
	 * Gets the access level of the lely system.
	 * @return the access level of the lely system
	 */
	public int getAccessLevel() {
		return accessLevel;
	}
	
	/**
	 * Sets the access level of the lely system.
	 * @param accessLevel the access level of the lely system
	 */
	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}
	
	/**
	 * Gets the id of the lely system with which a connection is established.
	 * @return the id of the lely system
	 */
	public int getSystemId() {
		return systemId;
	}

	/**
	 * Sets the id of the lely system with which a connection is established.
	 * Actualizes also the lelyControlBroadcastReceiver with the id set on this method.
	 * @param systemId the id of the lely system
	 */
	public void setSystemId(int systemId) {
		this.systemId = systemId;
		// This also pushes the id to the activity's broadcast receiver, so mapActivity must be set
		// and must have a receiver.
		mapActivity.getLelyControlBroadcastReceiver().setSystemId(systemId);
	}
	
	/**
	 * Indicates if the password is authorized or not.
	 * @return true if the password is authorized, false if not
	 */
	public boolean isAuthorized() {
		return authorized;
	}
	
	/**
	 * Sets if the password is authorized or not.
	 * @param authorized true if the password is authorized, false if not
	 */
	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}
	
	/**
	 * Gets the encrypted password entered by the user phone's private
	 * key encrypted.
	 * @return the byte encrypted password
	 */
	public byte[] getByteEncryptedPasswordPhone() {
		// This returns the stored array itself, so changes made by the caller change this model.
		return byteEncryptedPasswordPhone;
	}
	
	/**
	 * Sets the encrypted password entered by the user phone's private
	 * key encrypted.
	 * @param byteEncryptedPasswordPhone the byte encrypted password to set
	 */
	public void setByteEncryptedPasswordPhone(byte[] byteEncryptedPasswordPhone) {
		// The reference is stored without a copy.
		this.byteEncryptedPasswordPhone = byteEncryptedPasswordPhone;
	}


    /**
     * Setter of the back intent. Fills the intent with data information to send back
     * as the result of the activity.
     * @param bluetoothAddress the address of the remote device to connect
     * @param deviceId the id of the device
     * @param deviceLabelName the name of the device to be displayed
     * @param encryptedPassword the byte encrypted password
     * @param level the connection level
     * @param authorized the authorization of the password
     * @param systemId the system id of the device
     */
    public void setBackIntent(String bluetoothAddress, int deviceId, String deviceLabelName, byte[] encryptedPassword, int level, boolean authorized, int systemId) {
        // A fresh Intent keeps extras from an earlier call from lingering.
        backIntent = new Intent();
        backIntent.putExtra("BTADDRESS", bluetoothAddress);
        backIntent.putExtra("ID", deviceId);
        backIntent.putExtra("NAME", deviceLabelName);
        backIntent.putExtra("PASSWORD_ENCRYPTED", encryptedPassword);
        backIntent.putExtra("LEVEL", level);
        backIntent.putExtra("AUTHORIZED", authorized);
        backIntent.putExtra("DEVICE_SYSTEM_ID", systemId);
        // SYSTEMID is copied from the intent that started the activity, defaulting to 0 when
        // absent. DEVICE_SYSTEM_ID comes from the argument.
        backIntent.putExtra("SYSTEMID", mapActivity.getIntent().getIntExtra("SYSTEMID", 0));
        // Each call resets the activity result, so the last call before finishing wins.
        mapActivity.setResult(Activity.RESULT_OK, backIntent);
    }

}
