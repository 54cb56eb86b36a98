/*
 * Screen that pings one robot from another and shows the outcome. The From field is prefilled from
 * the shared NodeSettings, and the Ping button passes both trimmed fields and the status view to
 * the handler. Replies reach update only while the screen is started. A GET_PING_MESSAGE message
 * carries the status text, and the string PING_TIMER_FINISHED replaces it with the no-response
 * text.
 */
package com.brivimex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

public class PingActivity extends Activity implements OnClickListener, Observer
{
	private EditText fromRobot, toRobot, pingStatus;
	private LelyControlBtConHandler lelyControlBtConHandler = null;
	
	/** Called when the activity is first created. */
	 @Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.pingnode);
		
		TextView backButton = (TextView)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		TextView pingButton = (TextView)findViewById(R.id.pingButton);
		pingButton.setOnClickListener(this);
		
		setTitle(getResources().getString(R.string.app_name));
		
		fromRobot = (EditText)findViewById(R.id.fromrobot);
		toRobot = (EditText)findViewById(R.id.torobot);
		pingStatus = (EditText)findViewById(R.id.pingstatus);
		
		lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);	
		
		LogHelper.e("LELYCONTROL", "PingActivity::onCreate");
    }

	@Override
	public void onClick(View v) 
	{
    	switch (v.getId())
        {
			case R.id.backButton:
                this.finish();
				break;

			case R.id.pingButton:
				lelyControlBtConHandler.sendPingMessage(fromRobot.getText().toString().trim(),toRobot.getText().toString().trim(),pingStatus);
				break;
        }
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Observing starts here and stops in onStop, so replies sent while the screen is stopped
		// do not reach it.
		lelyControlBtConHandler.addObserver(this);
		
		NodeSettings ns = NodeSettings.getInstance();
		
		// The field is refilled on every start; for example, ldnID 12 and name R1 show as "12 R1".
		fromRobot.setText(ns.ldnID + " " + ns.name);
		fromRobot.invalidate();

		LogHelper.e("LELYCONTROL", "PingActivity::onStart");
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		lelyControlBtConHandler.deleteObserver(this);
		LogHelper.e("LELYCONTROL", "PingActivity::onStop");
	}
	
	// Handle all message from the bluetooth handler
	public void update(Observable observable, Object data) 
	{		
		if (data instanceof LelyControlBtConHandlerMsg)
		{
			LelyControlBtConHandlerMsg msg = (LelyControlBtConHandlerMsg)data;
			if (msg.key == Global.GET_PING_MESSAGE)
			{
				if (msg.data instanceof String)
				{
					// Message data of any other type is ignored.
					pingStatus.setText((String)msg.data);
					pingStatus.invalidate();
				}
			}
		}
		else if (data instanceof String)
		{
			// The check uses equals, so any string with this content triggers the no-response
			// text.
			if ("PING_TIMER_FINISHED".equals(data))
			{
				pingStatus.setText(getResources().getString(R.string.nopingresponse));
				pingStatus.invalidate();
			}
		}
	}

}
