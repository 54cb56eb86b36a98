package com.brivimex;

import java.util.LinkedList;
import java.util.Observable;

/**
 * The model of the map expandable list.
 *
 */
public class MapListModel extends Observable {


    /**
     * Linked list of the reachables devices, i.e. directly connected devices by BLE.
     */
    private LinkedList<Device> reachableDevices;

    /**
     * Linked list of the unreachables devices, i.e. indirectly connected devices by BLE.
     */
    private LinkedList<Device> unreachableDevices;

    /**
     * Linked list of reachables devices which are being refreshed.
     */
    private LinkedList<Device> refreshingList;

    /**
     * The last clicked device of the list.
     */
    private int listLastClick;

    /**
     * true if the node is being connected to a device.
     */
    private boolean connecting;

    /**
     * The connected Device
     */
    private Device connectedDevice;

    /**
     * true if the list is being refreshed.
     */
    private boolean discovering;

    /**
     * The activity which contains the list.
     */
    private MapNetworkActivity mapActivity;

    /**
     * Cstor
     *
     * @param aMapActivity The MapNetworkActivity which contains the list.
     */
    public MapListModel(MapNetworkActivity aMapActivity) {
        mapActivity = aMapActivity;
        // -1 means no reachable device is selected.
        listLastClick = -1;
        reachableDevices = new LinkedList<Device>();
        unreachableDevices = new LinkedList<Device>();
        refreshingList = new LinkedList<Device>();
        connecting = false;
        discovering = false;
        // The adapter shows a device with id 0 as "no connected device".
        connectedDevice = new Device(0, "", "", 0);
    }

    /**
     * Getter of activity
     *
     * @return the mapActivity
     */
    public MapNetworkActivity getMapActivity() {
        return mapActivity;
    }

    /**
     * Getter of reachableDevices
     *
     * @return the reachableDevices
     */
    public LinkedList<Device> getReachableDevices() {
        // This returns the live list. refresh and clearAll replace the list object, so a reference
        // kept from before them still holds the old contents.
        return reachableDevices;
    }

    /**
     * Getter of unreachableDevices
     *
     * @return the unreachableDevices
     */
    public LinkedList<Device> getUnreachableDevices() {
        return unreachableDevices;
    }

    /**
     * Getter of refreshingList
     *
     * @return the refreshingList
     */
    public LinkedList<Device> getRefreshingList() {
        return refreshingList;
    }


    /**
     * Getter of listLastClick
     *
     * @return the listLastClick
     */
    public int getListLastClick() {
        return listLastClick;
    }

    /**
     * Setter of listLastClick
     *
     * @param listLastClick the listLastClick to set
     */
    public void setListLastClick(int listLastClick) {
        this.listLastClick = listLastClick;
        // Observers are notified on every selection change, including a change to -1.
        setChanged();
        notifyObservers();
    }


    /**
     * Getter of connecting
     *
     * @return true if the node is being connected.
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Setter of connecting. Also sets the Refresh Menu Item visibility.
     *
     * @param aConnecting the connecting to set
     */
    public void setConnecting(boolean aConnecting) {
        connecting = aConnecting;
        // This does not notify observers; it only toggles whether the activity allows a refresh.
        if (connecting) {
            mapActivity.setRefreshPossible(false);
        }
        else {
            mapActivity.setRefreshPossible(true);
        }
    }


    /**
     * Getter of discovering
     *
     * @return the discovering
     */
    public boolean isDiscovering() {
        return discovering;
    }

    /**
     * Setter of discovering and notifies the model'vue that the list is refreshing (or not).
     *
     * @param discovering the discovering to set
     */
    public void setDiscovering(boolean discovering) {
        this.discovering = discovering;
        this.setChanged();
        notifyObservers();
    }

    /**
     * Getter of connectedDevice.
     *
     * @return The connected Device.
     */
    public Device getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Setter of connectedDevice.
     *
     * @param connectedDevice The Device to connect to.
     */
    public void setConnectedDevice(Device connectedDevice) {
        this.connectedDevice = connectedDevice;
        // A connected device must not also be listed as reachable. Removing it shifts the indices,
        // so the selection is cleared.
        reachableDevices.remove(connectedDevice);
        refreshingList.remove(connectedDevice);
        setListLastClick(-1);
    }


    /**
     * Add a device to the reachable devices of the model.
     *
     * @param aDevice        The device to add
     * @param isDirectlyReal If the device is directly connected.
     * @return true if the device is added to the list, false otherwise.
     */
    public boolean addReachableDevice(Device aDevice, boolean isDirectlyReal) {
        // The connected device is never listed. Devices are matched with equals, so duplicates are
        // skipped.
        if (!aDevice.equals(getConnectedDevice())) {
            if (!getReachableDevices().contains(aDevice)) {
                getUnreachableDevices().remove(aDevice);
                // New devices go to the front of both lists. refreshingList records every device
                // seen during the current discovery.
                getRefreshingList().addFirst(aDevice);
                getReachableDevices().addFirst(aDevice);
                if (isDirectlyReal) { //If the device is directly connected, the list is not refreshing and this device is the only one to be.
                    setListLastClick(0);// in the list which has been clicked during the last refreshing.
                }
                else {
                    if (getListLastClick() != -1) { //List is refreshing, user clicked on a device, the refreshing must not change the clicked device.
                        // For example, a selection at index 2 becomes 3 and still points at the
                        // same device.
                        setListLastClick(getListLastClick() + 1);
                    }
                }
                setChanged();
                notifyObservers("listModel");
                return true;
            }
            else { // aDevice is already in the list
                // The device is already listed but not yet seen in this discovery. Recording it
                // keeps it reachable at the next refresh.
                if (!getRefreshingList().contains(aDevice)) {
                    getRefreshingList().addFirst(aDevice);
                    setChanged();
                    notifyObservers("listModel");
                    return true;
                }
            }
        }
        // false when the device is the connected one or was already seen in this discovery.
        return false;
    }

    /**
     * Add an unreachable device to the unreachable devices lists of the model.
     *
     * @param aDevice The device to add.
     */
    public void addUnreachableDevice(Device aDevice) {
        // Appended at the end. Ignored if the device is connected, reachable or already listed.
        if ((!aDevice.equals(getConnectedDevice())) && (!reachableDevices.contains(aDevice)) && (!unreachableDevices.contains(aDevice))) {
            unreachableDevices.add(aDevice);
            setChanged();
            notifyObservers("listModel");
        }
    }

    /**
     * Set a device as the last clicked device in the list.
     *
     * @param aDevice The device to set.
     */
    public void setSelectedDevice(Device aDevice) {
        // indexOf gives -1 for a device not in the reachable list, which clears the selection.
        setListLastClick(reachableDevices.indexOf(aDevice));
    }

    /**
     * The refresh method of a FULL REFRESH.
     * Sets the list and notifies the activity.
     *
     * @param aDeviceClicked The last clicked device.
     */
    public void refresh(Device aDeviceClicked) {
        // Reachable devices not seen in this discovery move to the unreachable list. They cannot
        // already be there: adding a reachable device removes it from that list, and
        // addUnreachableDevice skips reachable ones.
        for (Device aDevice : reachableDevices) {
            if (!refreshingList.contains(aDevice)) {
                unreachableDevices.add(aDevice);
            }
        }
        // The devices seen become the new reachable list, most recently seen first. The next
        // discovery starts with an empty refreshingList.
        reachableDevices = new LinkedList<Device>();
        reachableDevices.addAll(refreshingList);
        refreshingList = new LinkedList<Device>();
        // Indices have changed, so the selection is looked up again by device.
        setSelectedDevice(aDeviceClicked);
        // setChanged is needed again because the notifyObservers in setListLastClick cleared the
        // changed flag.
        setChanged();
        notifyObservers();
    }

    /**
     * Empties the reachableDevices, refreshingList, resets listLastClick.
     */
    public void clearAll() {
        reachableDevices = new LinkedList<Device>();
        unreachableDevices = new LinkedList<Device>();
        refreshingList = new LinkedList<Device>();
        // The constructor uses an id-0 device, but this sets null. The adapter's getChildView
        // turns null into the "no connected device" row.
        connectedDevice = null;
        setListLastClick(-1);
        setChanged();
        notifyObservers("listModel");
    }
}
