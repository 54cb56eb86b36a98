package com.brivimex;

/**
 * Gebruikt om gegegens van de Global scope te bekijken
 *
 */
public class Global {

	//TODO uitzetten in distributie!
	public static final boolean DEBUG = false;

    public static final String MACHINECODE_JUNO100 = "Juno 100";
    public static final String MACHINECODE_JUNO150 = "Juno 150";
    public static final String MACHINECODE_DISCOVERY90 = "Discovery 90";

    public static final String MACHINECODE_VECTOR_MFR = "Vector MFR";
    public static final String MACHINECODE_VECTOR_CRANE = "Vector Crane";
    public static final String MACHINECODE_VECTOR_FEEDGRABBER = "Vector FeedGrabber";
    public static final String MACHINECODE_VECTOR_BARNDOOR = "Vector Barndoor";

    /**
     * Only the Discovery 90, Juno 100 and Juno 150 codes are listed here, in this order; the
     * Vector codes are not part of this array.
     */
    public static final String[] MachineCodes = new String[]{MACHINECODE_DISCOVERY90, MACHINECODE_JUNO100, MACHINECODE_JUNO150};


	
	/**
	 * LogHelper prefixes every tag with "LC___", so this becomes "LC___LELYCONTROL", 16
	 * characters, within the 23-character tag limit.
	 */
	public static final String TAG = "LELYCONTROL";

    public static final int KEY_LENGTH = 16;
    public static final String LELYKEY = ".lelykey";

    public static final int REQUEST_CODE_BKP = 10;
    public static final int REQUEST_MAP = 11;
    public static final int REQUEST_OPTION_MENU = 12;

    public static final String BACKUP = ".bkp";
    public static final int BKP_FILE_TYPE = 66;

	public static final int PERMISSION_REQUEST_READ_STORAGE = 0;
	public static final int PERMISSION_REQUEST_WRITE_STORAGE = 1;
    public static final int PERMISSION_REQUEST_LOCATION = 0;
    public static final int PERMISSION_REQUEST_STORAGE_BACKUP_RESTORE = 2;

    public static final int STATUS_NOT_AUTHORIZED = 0;
    public static final int STATUS_AUTHORIZED = 1;
    public static final int ACCESS_LEVEL_FARMER = 0;
    public static final int ACCESS_LEVEL_TECH = 1;

	public static final String LELY_BACKUP = "Lely Backup";
	/**
	 * Resolves to "JunoBackup.bkp".
	 */
	public static final String FILENAME_BACKUP = "JunoBackup" + BACKUP;
	/**
	 * The leading slash means this is appended straight onto a directory path.
	 */
	public static final String FILENAME_MACADDRESS = "/macAddress.dat";

  	/**
  	 * Pattern for a plain eight-digit year-month-day stamp.
  	 */
  	public static String DATE_FORMATTER = "yyyyMMdd";
  	/**
  	 * Begins with an underscore so it can be appended directly to a base file name, giving
  	 * "name_yyyyMMdd_HHmmss".
  	 */
  	public static String DATE_FORMATTER_BKP = "_yyyyMMdd_HHmmss";

	public static final int ERROR_DATE_TAMPERED = 2;

    public static final int DECRYPT_OK = 0;
    public static final int DECRYPT_KO = -1;

    public static final int CLEAR_LIST = 0;
    public static final int NOT_CLEAR_LIST = 1;
	
	public static final int NO_FILE_AVAILABLE = 1;

    /**
     * These values are bit flags: DATE_SYSTEM_ID is DATE | SYSTEM_ID (0x01 | 0x02 = 0x03), and
     * NONE has no bits set.
     */
    public static final int RECORD_SORTING_NONE = 0x0;
    public static final int RECORD_SORTING_DATE = 0x01;
    public static final int RECORD_SORTING_SYSTEM_ID = 0x02;
    public static final int RECORD_SORTING_DATE_SYSTEM_ID = 0x03;

    /**
     * Same flag layout as the sorting values: ID_NAME is ID | NAME (0x01 | 0x02 = 0x03).
     */
    public static final int DEVICE_LABEL_NONE = 0x0;
    public static final int DEVICE_LABEL_ID = 0x01;
    public static final int DEVICE_LABEL_NAME = 0x02;
    public static final int DEVICE_LABEL_ID_NAME = 0x03;

    /**
     * Lynx message ids come in request/reply pairs in the 2000-2023 range; each reply id is paired
     * with its SEND_ id.
     */
    public static final int GET_COMPUTER_TYPE = 2011;
    public static final int SEND_COMPUTER_TYPE = 2010;

    /**
     * Send from device to Lynx to request the node key
     */
    public static final int SEND_GET_NODE_KEY = 2016;
    /**
     * Reply from Lynx with the node key
     */
    public static final int GET_NODE_KEY = 2017;
    /**
     * Send from device to Lynx to set the node key
     */
    public static final int SEND_SET_NODE_KEY = 2014;
    /**
     * Status value for the node-key exchange, distinct from the settings status values below.
     */
    public static final int SEND_KEY_OK = 0x01;

    // Lynx settings menu >> start.
    public static final int SEND_GET_NODE_SETTING = 2000;
    public static final int GET_NODE_SETTING = 2001;
    public static final int SEND_SET_NODE_SETTING = 2002;
    public static final int SEND_SET_NODE_SETTING_KEY = 2003;
    /**
     * Settings replies use 0x00 for a plain settings update and 0x02 for a key update.
     */
    public static final int SEND_SETTINGS_OK = 0x00;
    public static final int SEND_SETTINGS_KEY_OK = 0x02;
    // Lynx settings menu >> end.

    // Route menu >> start.
    public static final int SEND_GET_ROUTE_INFO = 2004;
    public static final int GET_ROUTE_INFO = 2005;
	/**
	 * used to send message to request current RSSI of a specific node
	 */
	public static final int SEND_GET_RSSI_INFO = 2022;
	/**
	 *  used to send message for currently received RSSI, MAC and SystemID of a specific node from NodeModule
	 */
	public static final int GET_RSSI_INFO = 2023;

    // Route menu >> end.

    // Ask/Give permission Lynx to connect menu
    /**
     * Used to ask the Lynx controller for permission to use it in the Droid.
     */
    public static final int ASK_PERMISSION_TO_CONNECT = 2018;
    /**
     * Used to get the permission from the Lynx.
     */
    public static final int GET_PERMISSION_TO_CONNECT = 2019;

    /**
     * Used to send the permission from the Lynx.
     */
    public static final int PERMISSION_TO_CONNECT = 2020;

    // Ask/Give permission Lynx to connect menu
    /**
     * used to send PING request to Lynx
     */
    public static final int SEND_PING_MESSAGE = 2006;
    /**
     * used to receive PING reply from Lynx
     */
    public static final int GET_PING_MESSAGE = 2007;
    // LQI (route error table).
    /**
     * used to send LQI request to Lynx
     */
    public static final int SEND_GET_LQI = 2012;
    /**
     * used to receive LQI reply from Lynx
     */
    public static final int GET_LQI = 2013;

    // LQI Error table
    public static final int LQI_THRESHOLD_ORANGE= -15;
    /**
     * Red lies below orange, so a reading at or below -20 is also below -15.
     */
    public static final int LQI_THRESHOLD_RED= -20;
    public static final int MAP_MODE_NEIGHBORS = 0;
    public static final int MAP_MODE_RSSI = 1;
    /**
     * RSSI thresholds are ordered BLACK -100 < RED -80 < ORANGE -75.
     */
    public static final int RSSI_THRESHOLD_BLACK= -100;
    public static final int RSSI_THRESHOLD_ORANGE= -75;
    public static final int RSSI_THRESHOLD_RED= -80;

    public static final int MINIMUM_VERSION_MACHINE_CODE = 42;
    public static final int MSG_MACHINE_CODE_REQ = 1395;
    public static final int MSG_MACHINE_CODE_REPLY = 1396;

    public static final int MB_BACKUP = 768;
    public static final int MB_SP_SRV = 219;
    public static final int MB_SP_CLT = 218;

    // Lynx settings menu >> start.
    public static final int MSG_SP_SRV = 1622;
    public static final int MSG_SP_CLT = 1621;
    // Lynx settings menu >> end.

    public static final int MB_SW = 512;
    public static final int MB_CANSRV = 245;
    public static final int MB_CANZIG = 57;
    public static final int MB_CANCLT = 244;

    /**
     * The 99xx ids form the message set for the software-update transfer.
     */
    public static final int MSG_ACK = 9993;
    public static final int MSG_ABORT_TRANSFER = 9982;
    public static final int MSG_ACKENDUPD = 9983;
    public static final int MSG_CRC = 9994;
    public static final int MSG_CRCCHECK = 9991;

    public static final int MSG_CTS = 9988;
    public static final int MSG_ENDBLOCK = 9984;
    public static final int MSG_ENDUPD = 9998;
    public static final int MSG_GOUPD = 9997;
    public static final int MSG_GVERSION = 9996;
    public static final int MSG_MISSING_P = 9995;
    public static final int MSG_PROGERR = 9990;

    public static final int MSG_PROGRESS = 9986;
    public static final int MSG_REQBLOCK = 9985;
    public static final int MSG_RTS = 9989;
    public static final int MSG_START = 9987;
    public static final int MSG_SVERSION = 9992;
    public static final int MSG_SWUPD = 9999;
}
