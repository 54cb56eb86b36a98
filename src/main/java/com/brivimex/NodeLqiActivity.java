/*
 * Portrait screen without a title that shows each GET_LQI reply: element 0 in the address field,
 * element 1 as the signal text with element 2 as its colour. While started, it observes the shared
 * handler and asks for a new value every second; onStop removes the observer and cancels the
 * timer, and onStart sets both up again.
 */
package com.brivimex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity showing the robot's LDN address and signal strength
 *
 */
public class NodeLqiActivity extends Activity implements View.OnClickListener, Observer {

	private EditText edLdnId, edSignalStrength;
	
	private LelyControlBtConHandler lelyControlBtConHandler = null;
	
	private Timer updateTimer;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.nodelqi);

		TextView backButton = (TextView) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
		edLdnId = (EditText) findViewById(R.id.robotldnaddress);
		edSignalStrength = (EditText) findViewById(R.id.robotlqi);
        
        // Fetched once here; onStart and onStop reuse it to add and remove this observer.
        lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);
        
        LogHelper.e("LELYCONTROL", "NodeLqiActivity::onCreate");
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		lelyControlBtConHandler.addObserver(this);

        LogHelper.e("LELYCONTROL", "NodeLqiActivity::onStart");
        
        //a cancelled timer cannot be reused, so create a new one each start
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				lelyControlBtConHandler.sendGetLqi();
			}
		}, 0, 1000);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		lelyControlBtConHandler.deleteObserver(this);
		// Cancelling stops further requests; this timer is not used again.
		updateTimer.cancel();
		
        LogHelper.e("LELYCONTROL", "NodeLqiActivity::onStop");
	}
	
	/**
	 * Only the back text has this listener, so any click here closes the screen.
	 */
	public void onClick(View v) {
		finish();
	}
	
	private void gotLqi(ArrayList<Integer> lqiAr) {
        // Element 0 is shown only here; the settings view shows elements 1 and 2 alone.
        edLdnId.setText(String.valueOf(lqiAr.get(0)));
        edSignalStrength.setText(String.valueOf(lqiAr.get(1)));
        edSignalStrength.setTextColor(lqiAr.get(2));
    }

	@Override
	public void update(Observable observable, Object data) {
		// Only GET_LQI is handled; every other message is ignored.
		if (data instanceof LelyControlBtConHandlerMsg) {
        	LelyControlBtConHandlerMsg msg = (LelyControlBtConHandlerMsg) data;
            if (msg.key == Global.GET_LQI && msg.data instanceof ArrayList<?>) {
                @SuppressWarnings("unchecked")
                ArrayList<Integer> lqiAr = (ArrayList<Integer>) msg.data;
                gotLqi(lqiAr);
            }
        }
	}
}
