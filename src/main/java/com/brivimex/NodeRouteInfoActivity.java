/*
 * Shows a node's route table in an expandable list. While the activity is started, it observes the
 * connection handler and asks it for route info. Replies tagged GET_ROUTE_INFO arrive through
 * update, and gotRouteInfo unpacks each one into the adapter and refreshes the list. Observing
 * stops in onStop, so replies that arrive while the screen is stopped are not applied.
 */
package com.brivimex;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvetec.noderouteinfo.NodeRouteInfoExpandableListAdapter;
import com.ralvetec.noderouteinfo.RouteEntry;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NodeRouteInfoActivity extends Activity implements OnClickListener, Observer
{
	/**
	 * Holds the rows shown in the list, and gotRouteInfo is the only method here that adds to it.
	 */
	private NodeRouteInfoExpandableListAdapter nrieListViewAdapter = new NodeRouteInfoExpandableListAdapter(this);
	private LelyControlBtConHandler lelyControlBtConHandler = null;
	
	/** Called when the activity is first created. */
	 @Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.noderouteinfo);
		
		TextView backButton = (TextView)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		ExpandableListView nrieListView = (ExpandableListView)findViewById(R.id.nodinfolist);
		
		setTitle(getResources().getString(R.string.app_name));
		
		lelyControlBtConHandler = LelyControlBtConHandler.getInstance(this);	
		nrieListView.setAdapter(nrieListViewAdapter);

		LogHelper.e("LELYCONTROL", "onCreateNode");
    }

	@Override
	public void onStart() 
	{
		super.onStart();
		lelyControlBtConHandler.addObserver(this);
		LogHelper.e("LELYCONTROL", "onStartNode");

		// The observer is registered just above, before this request is sent, so the reply cannot
		// reach the handler's observers before this activity is among them.
		lelyControlBtConHandler.sendGetRouteInfo();
	}
	
	@Override
	public void onClick(View v) 
    {
        this.finish();
    }
	
	@Override
	public void onStop() 
	{
		super.onStop();
		lelyControlBtConHandler.deleteObserver(this);
		LogHelper.e("LELYCONTROL", "onStopNode");
	}
	
	/**
	 * Expects index 0 to hold the node ID as an Integer and every later index to hold a
	 * RouteEntry. Type 0 marks a neighbour, which is added without the node ID; any other type is
	 * a route entry filed under that node. For example, [7, neighbour, route] adds node 7, one
	 * neighbour and one route of node 7. An empty list throws IndexOutOfBoundsException at get(0).
	 */
	public void gotRouteInfo(ArrayList<Object> nodeInfo)
	{
		int nodeID = (Integer)nodeInfo.get(0);
		nrieListViewAdapter.addNode(nodeID);
		for (int i = 1; i < nodeInfo.size(); i++)
		{
			RouteEntry re = (RouteEntry)nodeInfo.get(i);
			if (re.getType() == 0)
			{
				nrieListViewAdapter.addNeighbor(re);
			}
			else
			{
				nrieListViewAdapter.addRouteEntry(nodeID, re);
			}
		}
		nrieListViewAdapter.notifyDataSetChanged();
	}
	
	// Handle all message from the bluetooth handler
	public void update(Observable observable, Object data) 
	{		
		if (data instanceof LelyControlBtConHandlerMsg)
		{
			LelyControlBtConHandlerMsg msg = (LelyControlBtConHandlerMsg)data;
			if (msg.key == Global.GET_ROUTE_INFO)
			{
				if (msg.data instanceof ArrayList<?>)
				{
					gotRouteInfo((ArrayList<Object>)msg.data);
				}
			}
		}
	}
}
