package com.brivimex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VersionInfoActivity extends Activity implements OnClickListener {

	private EditText  editVersion, editRelease;
	private TextView  textCopyright;
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState); 
		
		// Must run before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.versioninfo);
	    
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    ((TextView) findViewById(R.id.backButton)).setOnClickListener(this);

	    editVersion = (EditText) findViewById(R.id.versionNumber);
	    editRelease = (EditText) findViewById(R.id.releaseDate);
	    // Removing the key listener stops typing into these fields while they still show their
	    // text.
	    editVersion.setKeyListener(null);
	    editRelease.setKeyListener(null);
	    
	    textCopyright = (TextView) findViewById(R.id.textCopyright);
		
	    // The version code holds the release date as yyyyMMdd
	    String sDate;
	    Date releaseDate = null;	    
	    PackageInfo pInfo = null;
	    try {
	    	pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	sDate = pInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			sDate = "";
			e.printStackTrace();
		}
	    
	    // Adds a single leading zero when the code is not eight digits, so 1234567 becomes
	    // 01234567.
	    if (sDate.length() != 8) sDate = "0"+sDate;
	    SimpleDateFormat sdfRead = new SimpleDateFormat(Global.DATE_FORMATTER);
	    try {
			releaseDate = sdfRead.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    
	    // The month is an abbreviation in the device's default locale, for example 05 Mar 2019.
	    SimpleDateFormat sdfWrite = new SimpleDateFormat("dd MMM yyyy");
	    String sReleaseDate = sdfWrite.format(releaseDate);
	    
	    editVersion.setText(pInfo.versionName);
	    editRelease.setText(sReleaseDate);
	    textCopyright.setText(
	    		"(c) Copyright Example Dairy Systems B.V. 2014-2019." +
	    	    "  All rights reserved.\n\n" + "Visit http://www.dairy-systems.example");
	}

	@Override
	public void onClick(View v) {
		finish(); // close this screen and return
	}

}
