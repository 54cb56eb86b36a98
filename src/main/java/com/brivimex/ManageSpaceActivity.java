package com.brivimex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Deze klasse wordt gebruikt voor het configureren van Cache settings
 * zie AndroidManifest.xml
 *
 */
public class ManageSpaceActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Finishing at once means the system's manage-space entry opens and closes without
		// removing any app data.
		finish();
	}

}
