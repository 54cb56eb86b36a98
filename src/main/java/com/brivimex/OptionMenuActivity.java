/*
 * Menu that opens the node settings, password, ping, signal strength and route info screens. It
 * receives an access level in the AUTHORIZATION extra and passes it on to the settings and
 * password screens. It closes itself whenever any screen it started ends with RESULT_OK.
 */
package com.brivimex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

/**
 * Options menu of the LelyControl application
 */
public class OptionMenuActivity extends Activity implements OnClickListener 
{
	private int accessLevel = 0; 
	private NodeSettings nodeSettings = NodeSettings.getInstance();
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.option_menu);
		Intent it = getIntent();
		accessLevel = it.getIntExtra("AUTHORIZATION", 0);
    }

	@Override
	public void onStart() 
	{

		super.onStart();
		// Listeners are set on each start. Setting one again replaces the earlier one, so repeated
		// starts do not stack handlers.
		TextView exitButton = (TextView)findViewById(R.id.backButton);
        exitButton.setOnClickListener(this);
        
		TextView nodeSettingsButton = (TextView)findViewById(R.id.nodesettings);
		nodeSettingsButton.setOnClickListener(this);

		TextView passwordButton = (TextView)findViewById(R.id.password);
		passwordButton.setOnClickListener(this);

		TextView pingButton = (TextView)findViewById(R.id.ping);
		pingButton.setOnClickListener(this);
		
		TextView signalStrengthButton = (TextView)findViewById(R.id.signalstrength);
		signalStrengthButton.setOnClickListener(this);
		
		TextView routeInfoButton = (TextView)findViewById(R.id.noderouteinfo);
		routeInfoButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
    {
		Intent intent;
		switch (v.getId())
        {
			case R.id.backButton:            
				this.finish();
                break;
                
			case R.id.nodesettings:
				intent = new Intent(this, NodeSettingsActivity.class);
				intent.putExtra("AUTHORIZATION", accessLevel);
				// All screens share request code 0, so onActivityResult cannot tell which one
				// returned.
				this.startActivityForResult(intent, 0);
				break;
    		
			case R.id.password:
				intent = new Intent(this, PasswordActivity.class);
				intent.putExtra("AUTHORIZATION", accessLevel);
				// The password screen shows this text when it starts and treats a null value as
				// empty.
				intent.putExtra("PASSWORD", nodeSettings.strPlainPassword);
				this.startActivityForResult(intent, 0);
				break;
    			
			case R.id.ping:
				intent = new Intent(this, PingActivity.class);
				// No AUTHORIZATION extra is sent to the ping, signal strength or route info
				// screens.
				this.startActivityForResult(intent, 0);
				break;
				
				
			case R.id.signalstrength:
				intent = new Intent(this, NodeLqiActivity.class);
				this.startActivityForResult(intent, 0);
				break;
				
			case R.id.noderouteinfo:
				intent = new Intent(this, NodeRouteInfoActivity.class);
				this.startActivityForResult(intent, 0);
				break;
		}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Settings report RESULT_OK after a save with status 0, and the password screen after
    	// status 1. A successful save therefore returns past this menu to its caller.
    	if (resultCode == RESULT_OK)
       	{	
        	// Close this menu as well when a started activity finished with RESULT_OK
        	this.finish();
       	}
    }
}
