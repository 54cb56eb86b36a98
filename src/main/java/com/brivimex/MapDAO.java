/*
 * Stores recorded network maps in an SQLite file inside a folder on external storage, through a
 * single shared instance that is also an Observable. Data nests as record, recorded_map, device
 * and route tables, each child row pointing to its parent through a foreign key declared ON DELETE
 * CASCADE. open must be called before the query methods, which use the db field it sets.
 * saveRecord writes a record top down, getListRecords returns record summaries without maps,
 * getRecordedMapList rebuilds the maps of one record, and the save and clear methods notify
 * observers after changing data.
 */
package com.brivimex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.os.Environment;

import com.ralvetec.noderouteinfo.RouteEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

public class MapDAO extends Observable
{
	/**
	 * SQLite Database informations
	 */
	private static final String NAME = "mapDatabase.db";
	/**
	 * Folder name on external storage that holds the database file.
	 */
	private static final String FILE = "LelyControl";
	private static final int VERSION = 1;

	/**
	 * DAO instance variable
	 */
	private static MapDAO mapDAO = null;

	/**
	 * Database variables
	 */
	private SQLiteDatabase db = null;
	private DatabaseHandler dbHandler = null;

	/**
	 * Device table informations
	 */
	private static final String DEVICE_TABLE_NAME = "device";
	private static final String DEVICE_ID = "id";
	private static final String DEVICE_RECORDED_MAP_ID = "recorded_map_id";
	private static final String DEVICE_LDN = "ldn";
	private static final String DEVICE_NAME = "name";
	private static final String DEVICE_RSSI = "rssi";
	private static final String DEVICE_X = "x";
	private static final String DEVICE_Y = "y";
	public static final String DEVICE_TABLE_CREATE = "CREATE TABLE " + DEVICE_TABLE_NAME + " ("
					+ DEVICE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DEVICE_RECORDED_MAP_ID + " INTEGER, "
					+ DEVICE_LDN + " INTEGER, "
					+ DEVICE_NAME + " TEXT, "
					+ DEVICE_RSSI + " INTEGER, "
					+ DEVICE_X + " REAL, "
					+ DEVICE_Y + " REAL, "
					+ "FOREIGN KEY (" + DEVICE_RECORDED_MAP_ID + ") REFERENCES " + MapDAO.RECORDED_MAP_TABLE_NAME + "(" + MapDAO.RECORDED_MAP_ID + ") ON DELETE CASCADE);";
	public static final String DEVICE_TABLE_DROP = "DROP TABLE IF EXISTS " + DEVICE_TABLE_NAME + ";";

	/**
	 * Recorded Map table informations
	 */
	private static final String RECORDED_MAP_TABLE_NAME = "recorded_map";
	private static final String RECORDED_MAP_ID = "id";
	private static final String RECORDED_MAP_DATE = "date";
	private static final String RECORDED_MAP_RECORD_ID = "record_id";
	public static final String RECORDED_MAP_TABLE_CREATE = "CREATE TABLE " + RECORDED_MAP_TABLE_NAME + " ("
					+ RECORDED_MAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ RECORDED_MAP_DATE + " TEXT, "
					+ RECORDED_MAP_RECORD_ID + " INTEGER, "
					+ "FOREIGN KEY (" + RECORDED_MAP_RECORD_ID + ") REFERENCES " + MapDAO.RECORD_TABLE_NAME + "(" + MapDAO.RECORD_ID + ") ON DELETE CASCADE);";
	public static final String RECORDED_MAP_TABLE_DROP = "DROP TABLE IF EXISTS " + RECORDED_MAP_TABLE_NAME + ";";

	/**
	 * Record table informations
	 */
	private static final String RECORD_TABLE_NAME = "record";
	private static final String RECORD_ID = "id";
	private static final String RECORD_SYSTEMID = "system_id";
	private static final String RECORD_START_DATE = "start_date";
	private static final String RECORD_END_DATE = "end_date";
	public static final String RECORD_TABLE_CREATE = "CREATE TABLE " + RECORD_TABLE_NAME + " ("
					+ RECORD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ RECORD_SYSTEMID + " INTEGER, "
					+ RECORD_START_DATE + " TEXT, "
					+ RECORD_END_DATE + " TEXT);";
	public static final String RECORD_TABLE_DROP = "DROP TABLE IF EXISTS " + RECORD_TABLE_NAME + ";";

	/**
	 * Route table informations
	 */
	private static final String ROUTE_TABLE_NAME = "route";
	private static final String ROUTE_START_ID = "start_id";
	private static final String ROUTE_END_ID = "end_id";
	private static final String ROUTE_LQI = "lqi";
	private static final String ROUTE_STATE = "state";
	/**
	 * A route row links two device rows of the same recorded map; the composite primary key allows
	 * one row per start and end pair.
	 */
	public static final String ROUTE_TABLE_CREATE = "CREATE TABLE " + ROUTE_TABLE_NAME + " ("
					+ ROUTE_START_ID + " INTEGER, "
					+ ROUTE_END_ID + " INTEGER, "
					+ ROUTE_LQI + " INTEGER, "
					+ ROUTE_STATE + " INTEGER, "
					+ "PRIMARY KEY (" + ROUTE_START_ID + ", " + ROUTE_END_ID + "), "
					+ "FOREIGN KEY (" + ROUTE_START_ID + ") REFERENCES " + DEVICE_TABLE_NAME + "(" + DEVICE_ID + ") ON DELETE CASCADE, "
					+ "FOREIGN KEY (" + ROUTE_END_ID + ") REFERENCES " + DEVICE_TABLE_NAME + "(" + DEVICE_ID + ") ON DELETE CASCADE);";
	public static final String ROUTE_TABLE_DROP = "DROP TABLE IF EXISTS " + ROUTE_TABLE_NAME + ";";

	/**
	 * Constructor of the DAO, the database file is stored on the external storage
	 *
	 * @param context used by the database handler
	 */
	private MapDAO(Context context)
	{
		// If the folder neither exists nor can be created, dbHandler stays null and no database is
		// set up.
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + FILE);
		boolean dir = file.exists();
		if (!dir)
			dir = file.mkdir();
		if (dir)
		{
			final String basePath = Environment.getExternalStorageDirectory() + File.separator + FILE + File.separator;
			this.dbHandler = new DatabaseHandler(context, basePath + NAME, null, VERSION);
		}
	}

	/**
	 * Get the instance of the DAO
	 *
	 * @param context in which the DAO is referenced
	 * @return map database DAO instance
	 */
	public static MapDAO getInstance(Context context)
	{
		// Created on the first call; a context passed on later calls is ignored.
		if (MapDAO.mapDAO == null)
			MapDAO.mapDAO = new MapDAO(context);
		return MapDAO.mapDAO;
	}

	/**
	 * Open the database with writable permissions
	 *
	 * @return SQLiteDatabase instance
	 */
	public SQLiteDatabase open()
	{
		// Must run before any other query method, since they all use this db field.
		this.db = this.dbHandler.getWritableDatabase();
		return this.db;
	}

	/**
	 * Closes the database
	 */
	public void close() { this.db.close(); }

	/**
	 * Remove all the previous records
	 */
	public void clearDataBase()
	{
		// Deletes only record rows; their maps, devices and routes depend on the declared
		// cascading foreign keys.
		String req = "delete from " + RECORD_TABLE_NAME + ";";
		this.db.execSQL(req);
		setChanged();
		notifyObservers();
	}
    
    /**
     * Remove the given records
     */
    public void clearDataBase(ArrayList<Record> recordList)
    {
        
        // Each record is located by system id and by its start and end dates, matched with LIKE
        // through bound arguments; the matching id is deleted and observers are notified once per
        // record, so an empty list notifies nobody.
        for (Record r : recordList)
        {
            String select = "select "+RECORD_ID+" from "+RECORD_TABLE_NAME+" where "+RECORD_SYSTEMID+" = "+r.getSystemId()+
            " and "+RECORD_START_DATE+" like ? and "+RECORD_END_DATE+" like ?";

            Cursor cursor = this.db.rawQuery(select, new String[] { String.valueOf(r.getStartDate()), String.valueOf(r.getEndDate()) });
            cursor.moveToFirst();
            // The record must already be stored, as the first row is read without checking the
            // result of moveToFirst.
            int recordId = cursor.getInt(0);
            
            cursor.close();
            
            String req = "delete from " + RECORD_TABLE_NAME + " where "+RECORD_ID+" = " + recordId + ";";
            this.db.execSQL(req);
            setChanged();
            notifyObservers();
            
        }
    }
	/**
	 * Return the list of saved records in the DB, depending on the parameters
	 *
	 * @param systemId (use 0 to ignore this parameter)
	 * @param order 1: descending by recording date, 2: by system id, 3: by system id then descending by recording date, any other value: no order
	 *
	 * @return the matching records
	 */
	public ArrayList<Record> getListRecords(int systemId, int order)
	{
		ArrayList<Record> recordList = new ArrayList<Record>();
		String req;
		// A systemId of 0 selects every record and any other value filters on it; an order value
		// matching no case leaves the rows in database order.
		if (systemId == 0)
			req = "select " + RECORD_SYSTEMID + ", " + RECORD_START_DATE + ", " + RECORD_END_DATE + ", " + RECORD_ID + " from " + RECORD_TABLE_NAME;
		else
			req = "select " + RECORD_SYSTEMID + ", " + RECORD_START_DATE + ", " + RECORD_END_DATE + ", " + RECORD_ID + " from " + RECORD_TABLE_NAME + " where " + RECORD_SYSTEMID + " = " + systemId;
		switch (order)
		{
			case Global.RECORD_SORTING_SYSTEM_ID:
				req += " order by " + RECORD_SYSTEMID;
				break;
			case Global.RECORD_SORTING_DATE:
				req += " order by " + RECORD_START_DATE + " desc";
				break;
			case Global.RECORD_SORTING_DATE_SYSTEM_ID:
				req += " order by " + RECORD_SYSTEMID + ", " + RECORD_START_DATE + " desc";
				break;
		}

		Cursor cursor = this.db.rawQuery(req, null);

		if (cursor.moveToFirst())
		{
			do
			{
				int recordSystemId = cursor.getInt(0);
				String startDate = cursor.getString(1);
				String endDate = cursor.getString(2);
				// Looks up, among the devices of all maps of this record, one whose rssi column
				// equals 1; the aliases repeat the table names, so the qualified column names
				// resolve.
				String req2 = "SELECT " + DEVICE_TABLE_NAME + "." + DEVICE_LDN + ", " + DEVICE_TABLE_NAME + "." + DEVICE_NAME + " FROM " +
								DEVICE_TABLE_NAME + " device INNER JOIN " + RECORDED_MAP_TABLE_NAME + " recorded_map ON " +
								DEVICE_TABLE_NAME + "." + DEVICE_RECORDED_MAP_ID + " = " + RECORDED_MAP_TABLE_NAME + "." + RECORDED_MAP_ID + " " +
								"WHERE " + RECORDED_MAP_TABLE_NAME + "." + RECORDED_MAP_RECORD_ID + " = " + cursor.getInt(3) + " AND " + DEVICE_TABLE_NAME + "." + DEVICE_RSSI + " = 1";
				Cursor cursor2 = this.db.rawQuery(req2, null);
				// A record without such a device shows device 0 with an empty name.
				int deviceID = 0;
				String deviceName = "";
				if (cursor2.moveToFirst()) {
					deviceID = cursor2.getInt(0);
					deviceName = cursor2.getString(1);
				}
				cursor2.close();
				Device device = new Device(deviceID, deviceName, "", recordSystemId);
				// The record carries no maps here; getRecordedMapList loads them for a chosen
				// record.
				ArrayList<RecordedMap> recordedMap = null;
				Record record = new Record(recordSystemId, device, startDate, endDate, recordedMap);
				recordList.add(record);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return recordList;
	}

	/**
	 * Return the list of saved recordedMap in the DB of the specified Record
	 *
	 * @param record to search for recordedMap's
	 *
	 * @return the recorded maps of the record
	 */
	public ArrayList<RecordedMap> getRecordedMapList(Record record)
	{
		ArrayList<RecordedMap> recordedMapList = new ArrayList<RecordedMap>();

		/**
		 * Search for the recordedMap associated to the record
		 */
		String req = "select " + RECORD_ID + " from " + RECORD_TABLE_NAME + " where " + RECORD_SYSTEMID + " = " + record.getSystemId()
						+ " and " + RECORD_START_DATE + " like ?"
						+ " and " + RECORD_END_DATE + " like ?";

		Cursor cursor = this.db.rawQuery(req, new String[] { String.valueOf(record.getStartDate()), String.valueOf(record.getEndDate()) });
		cursor.moveToFirst();
		int recordId = cursor.getInt(0);
		cursor.close();

		// Map ids are gathered into an array first and each map is then queried on its own; the i
		// bound keeps writes within the array sized from getCount.
		req = "select " + RECORDED_MAP_ID + " from " + RECORDED_MAP_TABLE_NAME + " where " + RECORDED_MAP_RECORD_ID + " = " + recordId;
		cursor = this.db.rawQuery(req, null);
		int rmListSize = cursor.getCount();
		int[] mapId = new int[rmListSize];
		if (cursor.moveToFirst())
		{
			int i = 0;
			do
			{
				mapId[i++] = cursor.getInt(0);
			} while (cursor.moveToNext() && i < rmListSize);
		}
		cursor.close();
		for (int i = 0; i < rmListSize; i++)
		{
			req = "select " + RECORDED_MAP_DATE + " from " + RECORDED_MAP_TABLE_NAME + " where " + RECORDED_MAP_ID + " = " + mapId[i];
			cursor = this.db.rawQuery(req, null);
			cursor.moveToFirst();
			String date = cursor.getString(0);
			cursor.close();

			ArrayList<Device> deviceList = new ArrayList<Device>();
			ArrayList<Float> mapX = new ArrayList<Float>();
			ArrayList<Float> mapY = new ArrayList<Float>();
			/**
			 * Search for the devices of the recorded map
			 */
			req = "select " + DEVICE_ID + ", " + DEVICE_LDN + ", " + DEVICE_NAME + ", " + DEVICE_RSSI + ", " + DEVICE_X + ", " + DEVICE_Y + " from " + DEVICE_TABLE_NAME + " where " + DEVICE_RECORDED_MAP_ID + " = " + mapId[i];
			cursor = this.db.rawQuery(req, null);
			if (cursor.moveToFirst())
			{
				do
				{
					int deviceLdn = cursor.getInt(1);
					String deviceName = cursor.getString(2);
					// The device id column is read only to look up routes; the rebuilt Device uses
					// the stored ldn.
					Device device = new Device(deviceLdn, deviceName, "0", record.getSystemId());
					int rssi = cursor.getInt(3);
					device.setRssi(rssi);
					float x = cursor.getFloat(4);
					// Positions go into parallel lists, so index k of mapX and mapY belongs to the
					// k-th device added to deviceList.
					mapX.add(x);
					float y = cursor.getFloat(5);
					mapY.add(y);

					/**
					 * Search for the devices routes of the recorded map
					 */
					String req2 = "SELECT " + DEVICE_TABLE_NAME + "." + DEVICE_LDN + ", " + ROUTE_TABLE_NAME + "." + ROUTE_LQI + ", " + ROUTE_TABLE_NAME + "." + ROUTE_STATE +
									" FROM " + DEVICE_TABLE_NAME + " device INNER JOIN " + ROUTE_TABLE_NAME + " route ON " +
									DEVICE_TABLE_NAME + "." + DEVICE_ID + " = " + ROUTE_TABLE_NAME + "." + ROUTE_END_ID + " " +
									"where " + ROUTE_TABLE_NAME + "." + ROUTE_START_ID + " = " + cursor.getInt(0);

					Cursor cursor2 = this.db.rawQuery(req2, null);

					if (cursor2.moveToFirst())
					{
						do
						{
							int routeEndLdn = cursor2.getInt(0);
							int routeState = cursor2.getInt(2);
							// Columns are read by index, 1 being lqi and 2 state, and are passed
							// to the constructor as state then LQI.
							int routeLqi = cursor2.getInt(1);
							RouteEntry routeEntry = new RouteEntry(deviceLdn, routeEndLdn, 0, routeState, routeLqi, 0);
							device.addNeighbor(routeEntry);
						} while (cursor2.moveToNext());
					}
					cursor2.close();
					deviceList.add(device);
				} while (cursor.moveToNext());
			}
			cursor.close();
			RecordedMap recordedMap = new RecordedMap(date, deviceList, mapX, mapY);
			recordedMapList.add(recordedMap);
		}

		return recordedMapList;
	}

	/**
	 * Writes a record, then its maps, devices and routes in that order, because each child row
	 * needs its parent's generated id, which is read back by querying on the values just inserted
	 * rather than taken from the return value of insert.
	 */
	public void saveRecord(Record record)
	{
		ContentValues values;
		String req;
		//Saving the Record
		values = new ContentValues();
		values.put(RECORD_SYSTEMID, record.getSystemId());
		values.put(RECORD_START_DATE, record.getStartDate());
		values.put(RECORD_END_DATE, record.getEndDate());
		this.db.insert(RECORD_TABLE_NAME, null, values);
		// If two records share system id and dates, the first matching row's id is used.
		req = "select " + RECORD_ID + " from " + RECORD_TABLE_NAME + " where " + RECORD_SYSTEMID + " = " + record.getSystemId()
						+ " and " + RECORD_START_DATE + " like ?"
						+ " and " + RECORD_END_DATE + " like ?";

		Cursor cursor = this.db.rawQuery(req, new String[] { String.valueOf(record.getStartDate()), String.valueOf(record.getEndDate()) });
		cursor.moveToFirst();
		int recordId = cursor.getInt(0);
		cursor.close();

		//Saving the recorded maps
		for (int i = 0, endI = record.getSize(); i < endI; i++)
		{
			RecordedMap recordedMap = record.get(i);
			values = new ContentValues();
			values.put(RECORDED_MAP_DATE, recordedMap.getDate());
			values.put(RECORDED_MAP_RECORD_ID, recordId);
			this.db.insert(RECORDED_MAP_TABLE_NAME, null, values);

			// The map's id is found by its date within this record, so two maps of one record with
			// the same date resolve to the same id.
			req = "select " + RECORDED_MAP_ID + " from " + RECORDED_MAP_TABLE_NAME + " where " + RECORDED_MAP_DATE + " like ? and " + RECORDED_MAP_RECORD_ID + " = " + recordId;
			cursor = this.db.rawQuery(req, new String[] { String.valueOf(record.get(i).getDate()) });
			cursor.moveToFirst();
			int recordedMapId = cursor.getInt(0);
			cursor.close();

			//Saving the devices of each recorded map
			for (int j = 0, endJ = recordedMap.getSize(); j < endJ; j++)
			{
				Device device = recordedMap.getDevice(j);
				PointF position = recordedMap.getPosition(j);
				values = new ContentValues();
				values.put(DEVICE_RECORDED_MAP_ID, recordedMapId);
				values.put(DEVICE_LDN, device.getDeviceID());
				values.put(DEVICE_NAME, device.getDeviceName());
				values.put(DEVICE_RSSI, device.getRssi());
				values.put(DEVICE_X, position.x);
				values.put(DEVICE_Y, position.y);
				this.db.insert(DEVICE_TABLE_NAME, null, values);
			}
			//Saving the routes of each device of each recorded map
			for (int j = 0, endJ = recordedMap.getSize(); j < endJ; j++)
			{

				Device device = recordedMap.getDevice(j);
				for (int k = 0, endK = device.getRoutesNeighbors().size(); k < endK; k++)
				{

					final RouteEntry routeEntry = device.getRoutesNeighbors().get(k);

					// The start row is the device whose ldn equals the route's hop id and the end
					// row the one matching the next hop id, both within the current map, so both
					// ends must be among the map's devices.
					String req2 = "select " + DEVICE_ID + " from " + DEVICE_TABLE_NAME + " where " + DEVICE_LDN + " = " + routeEntry.getHopId() + " and " + DEVICE_RECORDED_MAP_ID + " = " + recordedMapId;
					Cursor cursor2 = this.db.rawQuery(req2, null);
					cursor2.moveToFirst();
					int startId = cursor2.getInt(0);
					cursor2.close();

					req2 = "select " + DEVICE_ID + " from " + DEVICE_TABLE_NAME + " where " + DEVICE_LDN + " = " + routeEntry.getNextHopId() + " and " + DEVICE_RECORDED_MAP_ID + " = " + recordedMapId;
					cursor2 = this.db.rawQuery(req2, null);
					cursor2.moveToFirst();
					int endId = cursor2.getInt(0);
					cursor2.close();

					values = new ContentValues();
					values.put(ROUTE_START_ID, startId);
					values.put(ROUTE_END_ID, endId);
					values.put(ROUTE_LQI, routeEntry.getLqi());
					// getIsMaster's value fills the state column, which getRecordedMapList reads
					// back as the route state.
					values.put(ROUTE_STATE, routeEntry.getIsMaster());

					// SQLiteDatabase.insert returns -1 rather than throwing when a row breaks a
					// constraint, so a repeated start and end pair in the same map is not stored
					// twice.
					this.db.insert(ROUTE_TABLE_NAME, null, values);
				}
			}
		}

		// Observers are notified once, after the whole record is written.
		setChanged();
		notifyObservers();
	}

}
