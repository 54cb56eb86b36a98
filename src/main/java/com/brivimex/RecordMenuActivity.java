/*
 * Lists recorded sessions from MapDAO for one system id, in a sort order kept in a private file,
 * and lets the user open a session, tick sessions for deletion or clear them all. onCreate builds
 * the views, restores the sort order and checks storage permission. Only after it is granted does
 * startRecordMenu open the DAO, register this activity as its observer and fill the list. update
 * is the single entry for later events: DAO changes reload the list, and the adapter's row
 * listeners send either a position to open or a tick message. listRecords is shared with the
 * adapter, and the sort order is saved each time the screen stops.
 */
package com.brivimex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RecordMenuActivity extends Activity implements Observer
{
	private Button backButton;
	private Button deleteRecords;
	private Button settingsButton;
	private AutoCompleteTextView systemIdTextView;
	private RecordMenuSettings settings;
	private TextView deletionTextView;
	private ListView recordsListView;
	private RecordMenuListAdapter mapMenuListAdapter;
	private int systemId;
	private int recordSorting;
	private MapDAO mapDAO;
	/**
	 * Backing list of the adapter: the adapter's clear and addAll change this same list, so
	 * positions reported by row listeners index straight into it.
	 */
	private ArrayList <Record> listRecords = new ArrayList <Record> ();
	/**
	 * Records ticked for deletion. Record does not override equals, so contains and remove match
	 * by object identity.
	 */
	private ArrayList <Record> listRecordsDeletion = new ArrayList <Record> ();
	/**
	 * Appended to the app's private files directory; the file holds one int, the sort mode.
	 */
	private static final String FILENAME_RECORD_MENU_SETTINGS = "/recordMenuSettings.dat";

	@Override 
	public void onCreate (Bundle savedInstanceState)
	{
		LogHelper.e ("LELYCONTROL", "onCreateMapMenuActivity" );
		super.onCreate(savedInstanceState);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView (R.layout.record_menu);

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		backButton = (Button) findViewById (R.id.backButton);
		settingsButton = (Button) findViewById (R.id.settingsButton);
		deleteRecords = (Button) findViewById (R.id.deleteRecords);
		systemIdTextView = (AutoCompleteTextView) findViewById (R.id.selectedSystemIdEditText);
		deletionTextView = (TextView) findViewById (R.id.deletionTextView);
		recordsListView = (ListView) findViewById (R.id.listViewRecords);
		// The adapter works on listRecords, which is still empty here.
		mapMenuListAdapter = new RecordMenuListAdapter (this, listRecords);
		deletionTextView.setOnClickListener (deletionTextViewClickListener);
		recordsListView.setAdapter (mapMenuListAdapter);
		settings = (RecordMenuSettings) findViewById (R.id.layoutRecordSettings);
		// Gives the settings panel a back reference so it can read and change the sort order
		// through this activity.
		settings.setRecordMenuActivity (this);
		// A tap on the background closes the settings panel. Clearing the text field's focus also
		// fires its focus listener, which commits the typed system id.
		findViewById (R.id.mapMenuLayout).setOnClickListener (new View.OnClickListener()
		{
					public void onClick(View view)
					{
						systemIdTextView.clearFocus ();
						settings.setVisibility (View.GONE); 
						deleteRecords.setVisibility (View.VISIBLE); 
					}
		});
	
		systemIdTextView.setOnFocusChangeListener (systemIdTextViewFocusListener);
		systemIdTextView.setOnEditorActionListener (clearFocusEditorActionListener);
		// Suggestions come from the LIST_SYSTEM_ID extra; threshold 1 shows them after the first
		// typed character.
		ArrayAdapter <Integer> systemIdAdapter = new ArrayAdapter <Integer> (this, android.R.layout.select_dialog_item, getIntent ().getIntegerArrayListExtra ("LIST_SYSTEM_ID"));
		systemIdTextView.setAdapter (systemIdAdapter);
		systemIdTextView.setThreshold (1);

		backButton.setOnClickListener (backButtonClickListener);
		settingsButton.setOnClickListener (settingsButtonClickListener);
		deleteRecords.setOnClickListener (clearRecordsClickListener);

		// Runs after settings is assigned, since loading ends by notifying the panel, and before
		// any DAO exists, so a list refresh here returns early.
		loadRecordMenuSettings (getFilesDir ().getAbsolutePath ());
		
		/**
		 * Request "WRITE_EXTERNAL_STORAGE" before starting the record
		 * menu.
		 */
		checkAuthorization (RecordMenuActivity.this);
	}

	/**
	 * Has three outcomes. With the permission already granted, the record menu starts at once.
	 * After an earlier denial, a snackbar explains and requests again on OK. Otherwise the
	 * permission is requested directly. Both requesting paths continue in
	 * onRequestPermissionsResult.
	 */
	private void checkAuthorization (Activity activity)
	{
		/**
		 * Check if the WRITE_EXTERNAL_STORAGE permission is already
		 * available.
		 */
		if (ContextCompat.checkSelfPermission (activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			/**
			 * shouldShowRequestPermissionRationale() returns true if
			 * the user has previously denied the request, and returns
			 * false if a user has denied a permission and selected the
			 * Don't ask again option in the permission request
			 * dialog, or a policy has prohibited the permission.
			 */
			if (ActivityCompat.shouldShowRequestPermissionRationale (activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				/**
				 * Show an explanation to the user; the permission is
				 * requested again once the user confirms it.
				 */
				Snackbar.make (findViewById (R.id.mapMenuLayout), R.string.permExplainStorageBackupCreate, Snackbar.LENGTH_INDEFINITE).setAction ("OK", new View.OnClickListener ()
				{
					@Override
					public void onClick (View view)
					{
						/**
						 * Request the permission, in this case
						 * "WRITE_EXTERNAL_STORAGE".
						 */
						ActivityCompat.requestPermissions (activity, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Global.PERMISSION_REQUEST_WRITE_STORAGE);
					}
				}).show ();
			} 
			else 
			{
				/**
				 * In this case, request the permission directly. No
				 * need to show a notification to the user.
				 */
				ActivityCompat.requestPermissions (activity, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Global.PERMISSION_REQUEST_WRITE_STORAGE);
			}
		}
		else
		{
			/**
			 * If the permission is granted the start the
			 * RecordMenuActivity.
			 */
			startRecordMenu ();
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults) 
	{
		/**
		 * If the request is cancelled, the result arrays are
		 * empty.
		 */
		if (requestCode == Global.PERMISSION_REQUEST_WRITE_STORAGE) 
		{
			// Only one permission is requested, so exactly one granted result is needed. An empty
			// array from a cancelled request closes the screen.
			if ((grantResults.length == 1) && (grantResults [0] == PackageManager.PERMISSION_GRANTED)) 
			{
				/**
				 * Permission granted: start the record menu.
				 */
				startRecordMenu ();
			} 
			else 
			{
				/**
				 * Permission denied: close the activity.
				 */
				finish ();
			}
		}
	}


	/**
	 * This method is use to start the RecordMenuActivity. At the
	 * beginning the methods initialize the attribute "mapDAO" and add
	 * the current activity as an observer of this object. Then
	 * database connection is opened and the system identifier
	 * corresponding to the robot number is set in order to show
	 * saved mapping session on this specify robot.
	 */
	public void startRecordMenu ()
	{
		// Registers as observer before opening, and sets the system id last. setSystemId then
		// lists records because mapDAO is no longer null. A missing SYSTEMID extra gives 0.
		mapDAO = MapDAO.getInstance (this);
		mapDAO.addObserver (this);
		mapDAO.open ();
		setSystemId (getIntent ().getIntExtra ("SYSTEMID", 0));
	}

	@Override
	public void onDestroy ()
	{
		// The DAO is a single instance that outlives this screen.
		if (mapDAO != null) mapDAO.deleteObserver (this);
		super.onDestroy ();
	}

	@Override
	public void onStop ()
	{
		super.onStop ();
		// Saved on every stop, so a sort order chosen in the settings panel survives the next
		// start.
		saveRecordMenuSettings (getFilesDir ().getAbsolutePath ());
	}

	public void loadRecordMenuSettings (String filesPath)
	{
		File f = new File (filesPath + FILENAME_RECORD_MENU_SETTINGS);
		if (!f.exists ())
		{
			// Default sorting is by date and system id. The read below is still attempted and, failing, sets the same
			// default.
			recordSorting = Global.RECORD_SORTING_DATE_SYSTEM_ID;
		}
		// Declared outside the try so the catch can close a stream that opened but failed to read.
		DataInputStream DIS = null;
		try
		{
			DIS = new DataInputStream (new FileInputStream (f));
			// A missing file throws from the FileInputStream constructor, and a file under four
			// bytes throws on readInt. Both reach the catch, which sets the default.
			recordSorting = DIS.readInt ();
			DIS.close ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			recordSorting = Global.RECORD_SORTING_DATE_SYSTEM_ID;
			if (DIS != null)
			{
				try
				{
					DIS.close ();
				}
				catch (IOException closeError)
				{
					closeError.printStackTrace ();
				}
			}
		}
		// Lets the settings panel show the sort order just loaded.
		settings.recordFilterChanged ();
	}

	public void saveRecordMenuSettings (String filesPath)
	{
		File f = new File (filesPath + FILENAME_RECORD_MENU_SETTINGS);
		try
		{
			// FileOutputStream truncates the file, so it always holds just the latest int.
			DataOutputStream DOS = new DataOutputStream (new FileOutputStream (f));
			DOS.writeInt (recordSorting);
			DOS.close ();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
	}

	// ----------------------------------------------------------------------------
	// ---------------------------- RecordMenuSettings ----------------------------
	// ----------------------------------------------------------------------------

	public boolean isForDeletion (Record record)
	{
		return listRecordsDeletion.contains (record);
	}

	public int getRecordSorting ()
	{
		return recordSorting;
	}

	public void setRecordSorting (int recordSorting)
	{
		// Changing the order reloads the list at once.
		this.recordSorting = recordSorting;
		setListRecords ();
	}

	/** @return the systemId */
	public int getSystemId ()
	{
		return systemId;
	}

	/** @param systemId the systemId to set */
	public void setSystemId (int systemId)
	{
		// 0 turns on the system id column and the sort-by-system-id option, and any other value
		// turns both off. The field is rewritten with the number and the cursor is put at its end,
		// so setSystemId(0) shows "0".
		this.systemId = systemId;
		String str = "" + systemId;
		systemIdTextView.setText (str);
		systemIdTextView.setSelection (str.length ());
		if (systemId == 0)
		{
			mapMenuListAdapter.setDisplaySystemId (true);
			settings.getRecordSortingSystemId ().setEnabled (true);
		}
		else
		{
			mapMenuListAdapter.setDisplaySystemId (false);
			settings.getRecordSortingSystemId ().setEnabled (false);
		}
		setListRecords ();
	}

	public void recordSelected (int position)
	{
		// The position indexes listRecords as filled by the last setListRecords call.
		Record record = listRecords.get (position);
		// The maps of a session are loaded only when it is opened, so the list itself needs no
		// query per row.
		record.addRecordsList (mapDAO.getRecordedMapList (record));
		Intent myIntent = new Intent (RecordMenuActivity.this, MapRecordActivity.class);
		myIntent.putExtra ("record", record);
		startActivity (myIntent);
	}

	public void setListRecords ()
	{
		// Until storage permission is granted no DAO is open; startRecordMenu lists the records.
		if (mapDAO == null) return;
		// clear and addAll change listRecords, so the size check below sees the new contents, and
		// the delete button is off while nothing is listed.
		mapMenuListAdapter.clear ();
		mapMenuListAdapter.addAll (mapDAO.getListRecords (systemId, recordSorting));
		mapMenuListAdapter.notifyDataSetChanged ();
		if (listRecords.size () == 0) deleteRecords.setEnabled (false);
		else deleteRecords.setEnabled (true);
	}

	/**
	 * Ticking adds the record at the reported position to the deletion set and shows the open
	 * dustbin. Unticking removes it, and the dustbin closes only once the set is empty.
	 */
	public void recordCheckBoxChanged (RecordMenuListAdapter.MessageRecordDeleteClickListener messageRecordDeleteClickListener)
	{
		if (messageRecordDeleteClickListener.isForDeletion ())
		{
			listRecordsDeletion.add (listRecords.get (messageRecordDeleteClickListener.getPosition ()));
			deletionTextView.setBackgroundResource (R.drawable.dustbin_opened);
		}
		else
		{
			listRecordsDeletion.remove (listRecords.get (messageRecordDeleteClickListener.getPosition ()));
			if (listRecordsDeletion.size () == 0) deletionTextView.setBackgroundResource (R.drawable.dustbin_closed);
		}
	}

	@Override
	public void update (Observable observable, Object data)
	{
		// DAO notifications reopen it and reload the list. An Integer comes from a row's info
		// click and opens that record. A MessageRecordDeleteClickListener comes from a row's
		// checkbox. Other data is ignored.
		if (observable instanceof MapDAO)
		{
			mapDAO.open ();
			setListRecords ();
			return;
		}
		if (data instanceof Integer)
		{
			recordSelected (((Integer) data).intValue ());
			return;
		}
		if (data instanceof RecordMenuListAdapter.MessageRecordDeleteClickListener)
		{
			recordCheckBoxChanged ((RecordMenuListAdapter.MessageRecordDeleteClickListener) data);
			return;
		}
	}
	
	// ----------------------------------------------------------------------------
	// ------------------------------- Listeners ----------------------------------
	// ----------------------------------------------------------------------------

	private View.OnClickListener backButtonClickListener = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			finish ();
		}
	};

	private View.OnClickListener settingsButtonClickListener = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			// INVISIBLE keeps the delete button's space in the layout while the panel is shown;
			// GONE on the panel frees its space.
			if (settings.getVisibility () == View.GONE)
			{
				systemIdTextView.clearFocus ();
				settings.setVisibility (View.VISIBLE); 
				deleteRecords.setVisibility (View.INVISIBLE); 
				settings.bringToFront ();
			}
			else 
			{
				settings.setVisibility (View.GONE); 
				deleteRecords.setVisibility (View.VISIBLE); 
			}
		}
	};

	private View.OnClickListener clearRecordsClickListener = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			// A yes clears the whole database and drops every selection. The list is not reloaded
			// here.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// This clears all records, not only the selected ones, so no selection is left.
						mapDAO.clearDataBase ();
						listRecordsDeletion.clear ();
						deletionTextView.setBackgroundResource (R.drawable.dustbin_closed);
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder (RecordMenuActivity.this);
			builder.setMessage (R.string.areyousureclearallDB);
			builder.setPositiveButton (android.R.string.yes, dialogClickListener);
			builder.setNegativeButton (android.R.string.no, dialogClickListener);
			builder.show ();
		}
	};

	private android.view.View.OnFocusChangeListener systemIdTextViewFocusListener = new View.OnFocusChangeListener ()
	{
		@Override
		public void onFocusChange (View v, boolean hasFocus)
		{
			InputMethodManager imm = (InputMethodManager) getBaseContext ().getSystemService (Context.INPUT_METHOD_SERVICE);
			// On losing focus the keyboard is hidden and the text is committed. For example, " 42
			// " is trimmed and becomes system id 42. Empty text gives 0, and selecting all lets
			// the next typing replace that "0".
			if (!hasFocus)
			{
				imm.hideSoftInputFromWindow (v.getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS);
				if (!systemIdTextView.getText ().toString ().trim ().equals (""))
				{
					// The field takes digits only; a number too long for an int names no system, so
					// all systems are listed, as for empty text.
					try
					{
						setSystemId (Integer.parseInt (systemIdTextView.getText ().toString ().trim ()));
					}
					catch (NumberFormatException e)
					{
						setSystemId (0);
					}
				}
				else 
				{
					setSystemId (0);
					systemIdTextView.selectAll ();
				}
			}
			else
			{
				// Gaining focus brings up the keyboard and hides the settings panel.
				imm.showSoftInput (v, InputMethodManager.SHOW_IMPLICIT);
				settings.setVisibility (View.GONE); 
			}
		}
	};

	private TextView.OnEditorActionListener clearFocusEditorActionListener = new TextView.OnEditorActionListener ()
	{
		@Override
		public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
		{
			// The Done key clears focus, which commits the id through the focus listener.
			// Returning false lets the default Done handling run too.
			if (actionId == EditorInfo.IME_ACTION_DONE) 
			{
				v.clearFocus ();
			}
			return false;
		}
	};

	private View.OnClickListener deletionTextViewClickListener = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			// With three records ticked, the prompt ends in " (3)". A yes deletes only those,
			// empties the selection and reloads. With nothing ticked, only an information dialog
			// is shown.
			if (listRecordsDeletion.size () != 0)
			{
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							mapDAO.clearDataBase (listRecordsDeletion);
							listRecordsDeletion.clear ();
							setListRecords ();
							deletionTextView.setBackgroundResource (R.drawable.dustbin_closed);
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder (RecordMenuActivity.this);
				builder.setMessage (getResources ().getString (R.string.areyousureclearDB) + " (" + listRecordsDeletion.size () + ")");
				builder.setPositiveButton (android.R.string.yes, dialogClickListener);
				builder.setNegativeButton (android.R.string.no, dialogClickListener);
				builder.show ();
			}
			else 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder (RecordMenuActivity.this);
				builder.setMessage (R.string.noSelectedRecord);
				builder.setPositiveButton (android.R.string.yes, null);
				builder.show ();
			}
		}
	};
}
