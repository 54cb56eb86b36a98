/*
 * Presents a MapListModel as a three-group expandable list. Group 0 holds the connected device as
 * a single row, group 1 the reachable devices and group 2 the unreachable ones. Every count, child
 * and id is read live from the model's lists, and update calls notifyDataSetChanged whenever the
 * observed model notifies, so rows are rebuilt from its current state. On a reachable row, a
 * connect button is shown only at the index equal to the model's listLastClick, and it hands that
 * device to the activity.
 */
package com.brivimex;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

/**
 * Class that manages the expandable list of nodes of the MapNetworkActivity.
 *
 */
public class MapExpandableListAdapter extends BaseExpandableListAdapter implements Observer {

    /**
     * Model of the list
     */
    private MapListModel mapListModel;

    /**
     * Listener on the connection button of the list.
     */
    public View.OnClickListener connectionOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View aView) {
            // Marking the model as connecting also makes it tell the activity that refresh is no
            // longer possible, before scanning stops and the device changes.
            mapListModel.setConnecting(true);
            mapListModel.getMapActivity().stopScanning();
            // Group 1 is the reachable list, and the button is only made clickable on the row
            // whose index equals listLastClick, so this fetches the device shown on that row.
            mapListModel.getMapActivity().changeConnectedDevice(getChild(1, mapListModel.getListLastClick()));
        }
    };


    /**
     * Constructor.
     *
     * @param aMapListModel The MapListModel of the expandableList.
     */
    public MapExpandableListAdapter(MapListModel aMapListModel) {
        mapListModel = aMapListModel;
    }



    @Override
    public int getChildrenCount(int aGroupPosition) {
        // Group 0 always reports one row, even with no connected device; getChildView then draws a
        // placeholder row.
        if (aGroupPosition == 0) {
            return 1;
        }
        else {
            // Any position other than 0 or 1 is treated as the unreachable group.
            if (aGroupPosition == 1) {
                return mapListModel.getReachableDevices().size();
            }
            else {
                return mapListModel.getUnreachableDevices().size();
            }
        }
    }



    @Override
    public Object getGroup(int aGroupPosition) {
        if (aGroupPosition == 0) {
            return mapListModel.getConnectedDevice();
        }
        else {
            if (aGroupPosition == 1) {
                return mapListModel.getReachableDevices();
            }
            else {
                return mapListModel.getUnreachableDevices();
            }
        }
    }



    @Override
    public int getGroupCount() {
        // The group count is fixed at three, even when both device lists are empty.
        return 3;
    }



    @Override
    public long getGroupId(int aGroupPosition) {
        return aGroupPosition;
    }



    @Override
    public Device getChild(int aGroupPosition, int aChildPosition) {
        // The child position is ignored here, and the result is null after the model's clearAll.
        if (aGroupPosition == 0) {
            return mapListModel.getConnectedDevice();
        }
        else {
            if (aGroupPosition == 1) {
                return mapListModel.getReachableDevices().get(aChildPosition);
            }
            else {
                return mapListModel.getUnreachableDevices().get(aChildPosition);
            }
        }
    }



    @Override
    public long getChildId(int aGroupPosition, int aChildPosition) {
        if (aGroupPosition == 0) {
            // After MapListModel.clearAll no device is connected, and the row gets id 0.
            return mapListModel.getConnectedDevice() == null ? 0 : mapListModel.getConnectedDevice().getDeviceID();
        }
        else {
            if (aGroupPosition == 1) {
                return mapListModel.getReachableDevices().get(aChildPosition).getDeviceID();
            }
            else {
                return mapListModel.getUnreachableDevices().get(aChildPosition).getDeviceID();
            }

        }
    }



    @Override
    public boolean hasStableIds() {
        return false;
    }



    @Override
    public View getGroupView(int aGroupPosition, boolean isExpanded, View aConvertView, ViewGroup aParent) {
        LayoutInflater layoutInflater;
        layoutInflater = mapListModel.getMapActivity().getLayoutInflater();

        // A recycled header view is reused; each case below resets both the text and the progress
        // bar, so no state carries over from another group.
        if (aConvertView == null) {
            aConvertView = layoutInflater.inflate(R.layout.text_view_map_list, null);
        }


        switch (aGroupPosition) {
            case 0:
                ((TextView) aConvertView.findViewById(R.id.text)).setText(mapListModel.getMapActivity().getString(R.string.connectedDevice));
                aConvertView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                break;

            case 1:
                ((TextView) aConvertView.findViewById(R.id.text)).setText(mapListModel.getMapActivity().getString(R.string.reachableDevices));
                // The spinner shows only on the reachable header while discovering; setDiscovering
                // notifies observers, which redraws this header.
                if (mapListModel.isDiscovering()) {
                    aConvertView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
                else {
                    aConvertView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
                break;

            case 2:
                ((TextView) aConvertView.findViewById(R.id.text)).setText(mapListModel.getMapActivity().getString(R.string.unreachableDevices));
                aConvertView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                break;
        }
        return aConvertView;
    }



    @Override
    public View getChildView(int aGroupPosition, int aChildPosition, boolean isLastChild, View aConvertView, ViewGroup aParent) {
        View showingView;
        LayoutInflater mInflater;
        Device elementDevice;
        mInflater = mapListModel.getMapActivity().getLayoutInflater();
        // A new row is inflated on every call and aConvertView is ignored, so button visibility
        // and listeners set below never leak onto another row.
        showingView = mInflater.inflate(R.layout.node_map_list, null);

        if (aGroupPosition == 0) { //Connected Device
            if (mapListModel.getConnectedDevice() != null) {
                elementDevice = mapListModel.getConnectedDevice();
            }
            else {
                // A device with id 0 stands for "none" and sends the row into the placeholder
                // branch further down.
                elementDevice = new Device(0, "", "", 0);
            }
        }
        else {
            if (aGroupPosition == 1) { //Reachable Devices
                elementDevice = mapListModel.getReachableDevices().get(aChildPosition);
                Button connectButton = (Button) showingView.findViewById(R.id.connectionButton);
                // Button.setAllCaps exists only from API level 14.
                if (Build.VERSION.SDK_INT >= 14) {
                    connectButton.setAllCaps(false);
                }
                // With listLastClick at -1 (the model's reset value), no index matches and every
                // connect button is hidden. With 2, only the third reachable row shows it.
                if (aChildPosition == mapListModel.getListLastClick()) { //The selected device is the last clicked in the list.
                    connectButton.setVisibility(View.VISIBLE);
                    connectButton.setFocusable(true);
                    connectButton.setClickable(true);
                    connectButton.setOnClickListener(connectionOnClickListener);
                }
                else { //The device is not the last clicked in the list.
                    // Hidden rows also lose focus and clickability, so only one row can trigger a
                    // connection.
                    connectButton.setVisibility(View.GONE);
                    connectButton.setFocusable(false);
                    connectButton.setClickable(false);
                }
            }
            else {// Unreachable Devices
                elementDevice = mapListModel.getUnreachableDevices().get(aChildPosition);
            }

        }

        // Id 0 means no device. The model starts with a Device of id 0 as its connected device, so
        // the first draw shows the "no connected device" text.
        if (elementDevice.getDeviceID() != 0) {
            ((TextView) showingView.findViewById(R.id.deviceId)).setText("" + elementDevice.getDeviceID());
            ((TextView) showingView.findViewById(R.id.deviceName)).setText("" + elementDevice.getDeviceName());
            int id = elementDevice.idImage();
            ((ImageView) showingView.findViewById(R.id.image)).setImageResource(id);
        }
        else { //No device Connected
            ((TextView) showingView.findViewById(R.id.deviceId)).setText("");
            ((TextView) showingView.findViewById(R.id.deviceName)).setText(R.string.noConnectedDevice);
            ((ImageView) showingView.findViewById(R.id.image)).setImageResource(R.drawable.lelylogo_bw);
        }
        return showingView;
    }



    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row can be selected, including the placeholder row of group 0.
        return true;
    }


    @Override
    public void update(Observable observable, Object arg) {
        // The notification argument is ignored; any change redraws the whole list.
        notifyDataSetChanged();
    }

}
