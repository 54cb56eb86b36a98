/*
 * Draws a network map as a RelativeLayout: device labels plus, for each route between displayed
 * devices, a line with LQI and state labels, and one RSSI line per device. Every view is kept in a
 * shared MapMapModel, which this view also observes, reacting to string keys for relayout, mode
 * change, translation, scale and an added circle. createLines fills the model's lists and attaches
 * only the set for the current map mode, and mapModeChanged later detaches both sets and
 * reattaches the matching one. setMapMapModel has to be called before any other method.
 */
package com.brivimex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvetec.noderouteinfo.RouteEntry;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class Map extends RelativeLayout implements Observer
{
	/**
	 * Shared model holding every child view list and the display flags; all methods and both
	 * listeners dereference it, so it must be set before use.
	 */
	private MapMapModel mapMapModel;
	/**
	 * Toggles an LQI label between its value and the two-space hidden marker. The label's position
	 * in the LQI list equals its line's position in the neighbor-line list because createLines
	 * appends both together, so indexOf on the clicked view finds the route's LQI.
	 */
	OnClickListener lqiClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextView textView = ((TextView) v);
			if (textView.getText().equals("  "))
			{
				int newLqi = mapMapModel.getListNeighborsLines().get(mapMapModel.getListLqiView().indexOf(v)).getLqi();
				textView.setText("" + newLqi);
				// The all-shown flag is recomputed by scanning the labels and stopping at the
				// first hidden one; with three labels where only the clicked one was hidden, the
				// scan finds none and sets true.
				boolean allLqi = true;
				for (int i = 0, endI = mapMapModel.getListLqiView().size(); allLqi && i < endI; ++i)
					allLqi = !mapMapModel.getListLqiView().get(i).getText().toString().equals("  ");
				mapMapModel.setAllLqiDisplayed(allLqi);
			} else
			{
				textView.setText("  ");
				mapMapModel.setAllLqiDisplayed(false);
			}
		}
	};

	/**
	 * Same toggle for the state labels, which start hidden and also get a background drawable
	 * while showing their value.
	 */
	OnClickListener stateClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextView textView = ((TextView) v);
			if (textView.getText().equals("  "))
			{
				String newState = "" + mapMapModel.getListNeighborsLines().get(mapMapModel.getListStateView().indexOf(v)).getState();
				textView.setText(newState);
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.device_state_background));
				boolean allState = true;
				for (int i = 0, endI = mapMapModel.getListStateView().size(); allState && i < endI; ++i)
					allState = !mapMapModel.getListStateView().get(i).getText().toString().equals("  ");
				mapMapModel.setAllStateDisplayed(allState);
			} else
			{
				textView.setText("  ");
				v.setBackgroundDrawable(null);
				mapMapModel.setAllStateDisplayed(false);
			}
		}
	};

	public void setMapMapModel(MapMapModel mapMapModel) { this.mapMapModel = mapMapModel; }

	public Map(Context context) { super(context); }

	public Map(Context context, AttributeSet attrs) { super(context, attrs); }

	public Map(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	/**
	 * Clears every child, device labels included, and resets the model's lists for zero devices.
	 */
	public void refresh()
	{
		removeAllViews();
		mapMapModel.resetLists(0);
	}

	/**
	 * Centers the device label in this view, applies the model's device scale, marks a connected
	 * device with a border and records it in the model, then keeps the label in the device list
	 * whose size removeLines uses.
	 */
	public void newDevice(Device device, boolean connected)
	{
		TextView deviceTextView = device.getTextViewDevice(getContext(), mapMapModel.getDeviceLabel());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		deviceTextView.setTranslationX(getWidth() / 2 - deviceTextView.getWidth() / 2);
		deviceTextView.setTranslationY(getHeight() / 2 - deviceTextView.getHeight() / 2);
		LogHelper.e("DBG", "scale: " + mapMapModel.getDevicesScale());
		try
		{
			deviceTextView.setScaleX(mapMapModel.getDevicesScale());
			deviceTextView.setScaleY(mapMapModel.getDevicesScale());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (connected)
		{
			deviceTextView.setBackgroundResource(R.drawable.border_map);
			mapMapModel.setConnectedDevice(device);
		}
		mapMapModel.getListViewDevices().add(deviceTextView);
		addView(deviceTextView, lp);
	}

	/**
	 * Unlike refresh, device labels stay attached, and the reset receives the current device count
	 * instead of zero.
	 */
	public void removeLines()
	{
		removeRoutesLqiState();
		removeRssi();
		mapMapModel.resetLists(mapMapModel.getListViewDevices().size());
	}

	public void removeRoutesLqiState()
	{
		for (NeighborLine neighborLine : mapMapModel.getListNeighborsLines())
			removeView(neighborLine);
		for (TextView lqiView : mapMapModel.getListLqiView())
			removeView(lqiView);
		for (TextView stateView : mapMapModel.getListStateView())
			removeView(stateView);
	}

	public void removeRssi()
	{
		for (RssiLine rssiLine : mapMapModel.getListRssiLines())
			removeView(rssiLine);
	}

	public void addRoutesLqiState()
	{
		for (NeighborLine neighborLine : mapMapModel.getListNeighborsLines())
			addView(neighborLine);
		for (TextView lqiView : mapMapModel.getListLqiView())
			addView(lqiView);
		for (TextView stateView : mapMapModel.getListStateView())
			addView(stateView);
	}

	public void addRssi()
	{
		// Slots can be null, since createLines fills no slot for the origin device.
		for (RssiLine rssiLine : mapMapModel.getListRssiLines())
			if (rssiLine != null)
				addView(rssiLine);
	}
	
	public void mapModeChanged()
	{
		// Both line sets are detached first, so a mode other than neighbors or RSSI leaves only
		// the devices visible.
		removeRoutesLqiState();
		removeRssi();
		switch (mapMapModel.getMapMode())
		{
			case Global.MAP_MODE_NEIGHBORS:
				addRoutesLqiState();
				break;
			case Global.MAP_MODE_RSSI:
				addRssi();
				break;
			
		}
	}
	
	/**
	 * Builds a neighbor line, LQI label and state label for each route whose next hop is in the
	 * list, and an RSSI line for each device other than the origin; all views go into the model
	 * but are attached only when they match the current mode.
	 */
	public void createLines(LinkedList<Device> deviceList, Device originDevice)
	{
		LogHelper.e("LELYCONTROL", "createLines");
		mapMapModel.setLineCreation(true);
		int neighborsIndex = 0;
		for (int i = 0, endI = deviceList.size(); i < endI; ++i)
		{
			LinkedList<RouteEntry> deviceNeighbors = deviceList.get(i).getRoutesNeighbors();
			for (int j = 0, endJ = deviceNeighbors.size(); j < endJ; ++j)
			{
				// The next hop is found by probing with a Device that carries only its id, relying
				// on Device.equals; -1 means the hop isn't displayed, so the route is skipped
				// without using a line index.
				int index = deviceList.indexOf(new Device(deviceNeighbors.get(j).getNextHopId(), "", "", 0));
				if (index != -1)
				{
					NeighborLine neighborsLine = new NeighborLine(getContext(), deviceNeighbors.get(j).getLqi(), deviceNeighbors.get(j).getStringIsMaster(false));
					mapMapModel.getListNeighborsLines().add(neighborsLine);

					// Both end devices register this line index in their per-device lists, the
					// next hop's with the offset of 60.
					mapMapModel.getListAssociatedNeighbors()[i].add(neighborsIndex);
					mapMapModel.getListAssociatedNeighbors()[index].add(neighborsIndex + 60);

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					TextView lqiView = new TextView(getContext());
					// When all LQI values are shown, the label shows the LQI. Otherwise it holds the
					// two-space hidden marker.
					if (mapMapModel.isAllLqiDisplayed())
					{
						lqiView.setText("" + deviceNeighbors.get(j).getLqi());
					} else
						lqiView.setText("  ");
					// Below the red threshold the label is red, below the orange threshold orange,
					// otherwise green; the color is set even while the label is hidden.
					if (deviceNeighbors.get(j).getLqi() < Global.LQI_THRESHOLD_RED)
						lqiView.setTextColor(getResources().getColor(R.color.Red));
					else if (deviceNeighbors.get(j).getLqi() < Global.LQI_THRESHOLD_ORANGE)
						lqiView.setTextColor(getResources().getColor(R.color.Orange));
					else
						lqiView.setTextColor(getResources().getColor(R.color.Green));
					lqiView.setPadding(15, 15, 15, 15);
					lqiView.setOnClickListener(lqiClickListener);
					mapMapModel.getListLqiView().add(lqiView);

					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					TextView stateView = new TextView(getContext());
					stateView.setText("  ");
					stateView.setPadding(9, 6, 9, 6);
					stateView.setOnClickListener(stateClickListener);
					mapMapModel.getListStateView().add(stateView);
					// routes mode
					if (mapMapModel.getMapMode() == Global.MAP_MODE_NEIGHBORS)
					{
						addView(neighborsLine);
						addView(lqiView, lp);
						addView(stateView, lp2);
					}

					++neighborsIndex;
				}
			}
			Device device = deviceList.get(i);
			if (!device.equals(originDevice))
			{
				RssiLine rssiLine = new RssiLine(getContext(), device.getRssi());
				// Stored at the device's own index, so the array lines up with deviceList.
				mapMapModel.getListRssiLines()[i] = rssiLine;
				// RSSI mode
				if (mapMapModel.getMapMode() == Global.MAP_MODE_RSSI)
					addView(rssiLine);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Dispatches on the string the model passes to notifyObservers; an unknown or null key
		// does nothing.
		if ("invalidate".equals(data))
		{
			requestLayout();
			invalidate();
		} else if ("mapModeChanged".equals(data))
			mapModeChanged();
		else if ("translation".equals(data))
		{
			setTranslationX(mapMapModel.getMapTranslationX());
			setTranslationY(mapMapModel.getMapTranslationY());
		} else if ("scale".equals(data))
		{
			setScaleX(mapMapModel.getMapScale());
			setScaleY(mapMapModel.getMapScale());
		} else if ("addCircle".equals(data))
		{
			addView(mapMapModel.getCircle());
		}
	}
}
