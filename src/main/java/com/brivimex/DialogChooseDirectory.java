/*
 * Lets the user browse folders, starting at the ROOT extra, and pick a file whose name ends with
 * the EXTENSION extra. The chosen file's absolute path goes back to the caller as FILENAME with
 * RESULT_OK. getDir fills two lists side by side: item holds the names that are shown and path
 * holds the matching paths. Below the root, path starts with two extra entries that are not shown,
 * the root and the parent. List clicks, the back key and the back button all index path with that
 * offset in mind.
 */
package com.brivimex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DialogChooseDirectory extends ListActivity implements OnClickListener {

	private String root;
	private List<String> item = null;
	private List<String> path = null;
	/**
	 * Only getDir changes this, and only after a folder was listed successfully, so it always
	 * matches the folder on screen.
	 */
	private String currentDir = "";
	private String fileExtension = "";
	
	private TextView pathView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.choosefile);
	    pathView = (TextView) findViewById(R.id.path);
	    
	    root = getIntent().getStringExtra("ROOT");
	    currentDir = root;

	    fileExtension = getIntent().getStringExtra("EXTENSION");
	    
	    TextView backButton = (TextView) findViewById(R.id.backButton);
	    backButton.setOnClickListener(this);
	    
	    try {
			getDir(root);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private void getDir(String dirPath) throws IOException
	{
	    File f = new File(dirPath);
	    File[] files = f.listFiles();

		// listFiles() gives null when the folder cannot be listed. A toast is shown and the shown
		// folder, its path list and its list adapter are left as they were.
		if (files == null) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdcardnotavailable), Toast.LENGTH_SHORT).show();
			return;
		}

		pathView.setText(" " + dirPath);
		currentDir = dirPath;

	    item = new ArrayList<String>();
	    path = new ArrayList<String>();
	    
	    // Add go to root folder only when it's not the current root folder
	    if (!dirPath.equals(root))
	    {
	        path.add(root);
	        path.add(f.getParent());
	    }

	    for(int i = 0; i < files.length; i++)
	    {
	            File file = files[i];

	            // Hidden and unreadable entries are skipped. Folders are always listed, with a
	            // trailing slash, and files are listed only when their name ends with
	            // fileExtension.
	            if (!file.isHidden() && file.canRead())
	            {
	            	if (file.isDirectory()) {
	            		path.add(file.getPath());
	                    item.add(file.getName() + "/");
					}
					else {
						if (file.getName().endsWith(fileExtension))
						{
							path.add(file.getPath());
							item.add(file.getName());
						}
					}
	            }
	    }

	    ArrayAdapter<String> fileList =
	            new ArrayAdapter<String>(this, R.layout.row, item);
	    setListAdapter(fileList);
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    File file;
	    
	    if (!currentDir.equals(root)) {
			// Adds the offset of the two unshown entries; e.g. the first shown row (0) below the
			// root reads path index 2.
			position += 2;
		}
	    
	    file = new File(path.get(position));

	    if (file.isDirectory())
	    {
	            if(file.canRead())
	            {
	                    try {
						getDir(path.get(position));
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	            else
	            {
	                    new AlertDialog.Builder(this)
	                    .setIcon(R.drawable.alert)
	                    .setTitle("[" + file.getName() + "] folder can't be read!")
	                    .setPositiveButton("OK", null).show();
	            }
	    }
	    else
	    {
	    	// A file was picked, so its absolute path is returned to the caller and the chooser
	    	// closes.
	    	Intent in = new Intent(this, AuthenticationActivity.class);
	    	in.putExtra("FILENAME", file.getAbsolutePath());
	    	setResult(RESULT_OK, in);
			finish();
	    }
	}

	@Override
	public void onBackPressed() {
	    
	    // Below the root, back opens the parent stored at path index 1; at the root the default
	    // back handling closes the activity.
	    if (!currentDir.equals(root)) {
			try {
				getDir(path.get(1));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    else
	    	super.onBackPressed();  // finish the activity
	}


	@Override
	public void onClick(View v) {
	    // The on-screen back button follows the same rule as the back key: it goes to the parent,
	    // or finishes at the root.
	    if (!currentDir.equals(root)) {
			try {
				getDir(path.get(1));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    else
	    	finish();  // finish the activity
	}
}
