/*
 * Creates and keeps up the SQLite schema of four linked tables: a record owns recorded maps, a map
 * owns devices, and a route joins two devices. Any version change, up or down, drops all four
 * tables and rebuilds them empty, so stored rows are lost. Foreign keys are switched on each time
 * a writable database is opened, which lets the ON DELETE CASCADE clauses remove dependent rows.
 */
package com.brivimex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {
	public DatabaseHandler(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        LogHelper.e("LELYCONTROL", "onCreate");
		db.execSQL("CREATE TABLE record (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "system_id INTEGER, " +
                "start_date TEXT, " +
                "end_date TEXT);");
        db.execSQL("CREATE TABLE recorded_map (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date TEXT, " +
                "record_id INTEGER, " +
                "FOREIGN KEY (record_id) REFERENCES record(id) ON DELETE CASCADE);");
        db.execSQL("CREATE TABLE device (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "recorded_map_id INTEGER, " +
                "ldn INTEGER, " +
                "name TEXT, " +
                "rssi INTEGER, " +
                "x REAL, " +
                "y REAL, "
                + "FOREIGN KEY (recorded_map_id) REFERENCES recorded_map(id) ON DELETE CASCADE);");
        // The key (start_id, end_id) allows one route per ordered device pair, and deleting either
        // device also deletes the route.
        db.execSQL("CREATE TABLE route (" +
                "start_id INTEGER, " +
                "end_id INTEGER, " +
                "lqi INTEGER, " +
                "state INTEGER, " +
                "PRIMARY KEY (start_id, end_id), " +
                "FOREIGN KEY (start_id) REFERENCES device(id) ON DELETE CASCADE, " +
                "FOREIGN KEY (end_id) REFERENCES device(id) ON DELETE CASCADE);"
                );
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.e("LELYCONTROL", "onUpgrade");
        // Tables are dropped in the reverse of their creation order, children before parents.
        db.execSQL("DROP TABLE IF EXISTS route;");
        db.execSQL("DROP TABLE IF EXISTS device;");
        db.execSQL("DROP TABLE IF EXISTS recorded_map;");
        db.execSQL("DROP TABLE IF EXISTS record;");
        onCreate(db);
	}

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.e("LELYCONTROL", "onDowngrade");
        // A downgrade is handled like an upgrade: every table is dropped and created again.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign-key enforcement off by default and sets it per connection, so it is
        // enabled on every open; a read-only database skips this step.
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys = ON;");
    }
}
