package com.brivimex;

import android.graphics.Point;

import com.ralvetec.noderouteinfo.RouteEntry;

import java.util.LinkedList;

/**
 * Class that manages the placement of nodes in a tab.
 * The placement is done so as to display very near nodes close.
 *
 */
public class MapPlacement {

    /**
     * The list of devices to place in the tab.
     */
    private LinkedList<Device> deviceList;
    /**
     * The devices graded according to their number of neighbors.
     */
    private LinkedList<Device>[] gradedDeviceList;
    /**
     * The number of devices connected to the application device.
     */
    private int nbDevices;
    /**
     * The devices to place.
     */
    private LinkedList<Device>[] toPlaceDevice;
    /**
     * The coordinates where to place the devices.
     */
    private LinkedList<Point>[] toPlaceCoordinates;
    /**
     * The linked list of devices not placed.
     */
    private LinkedList<Device> notPlaced;
    /**
     * The matrix of Devices to place.
     */
    private Device[][] placementDevice;
    /**
     * The number of rows in the tab.
     */
    private int nbRow;
    /**
     * The number of columns in the tab.
     */
    private int nbColumn;

    /**
     * Constructor. Compute the placement of all the devices.
     *
     * @param aDeviceList The devices to place.
     */
    public MapPlacement(LinkedList<Device> aDeviceList) {
        deviceList = aDeviceList;
        // Five buckets, indexed by neighbour count 0 to 4.
        gradedDeviceList = new LinkedList[5];
        nbDevices = aDeviceList.size();
        toPlaceDevice = new LinkedList[5];
        toPlaceCoordinates = new LinkedList[5];
        for (int i = 0; i < 5; i++) {
            gradedDeviceList[i] = new LinkedList<Device>();
            toPlaceDevice[i] = new LinkedList<Device>();
            toPlaceCoordinates[i] = new LinkedList<Point>();
        }

        // The bucket index is the size of getRoutesNeighbors; four or more neighbours share
        // bucket 4.
        for (int i = 0; i < nbDevices; i++) {
            gradedDeviceList[Math.min(aDeviceList.get(i).getRoutesNeighbors().size(), 4)].add(aDeviceList.get(i));
        }

        // This gives a near-square grid: rows = ceil(sqrt(n)) and columns = ceil(n / rows).
        // Math.ceil returns double, so the division is not truncated. n = 10 gives 4 rows and
        // ceil(2.5) = 3 columns, which is 12 cells.
        nbRow = (int) Math.ceil(Math.sqrt(nbDevices));
        nbColumn = (int) Math.ceil(nbDevices / Math.ceil(Math.sqrt(nbDevices)));
        placementDevice = new Device[nbRow][nbColumn];

        // addNeighbors never queues a device with no neighbours. These devices start in notPlaced
        // and fill empty cells.
        notPlaced = new LinkedList<Device>();
        notPlaced.addAll(gradedDeviceList[0]);

        // With fewer than 5 devices the grid can lack cell (1,1); for example, n = 2 gives 2 rows
        // and 1 column.
        if (nbDevices < 5) {
            placement4();
        }
        else {
            // With 5 or more devices the grid is at least 3 rows by 2 columns, so (1,1) exists.
            int nbToPut = placement();

            // Placing queued neighbours alternates with seeding new clusters from notPlaced until
            // a round queues nothing new.
            do {
                nbToPut = placeAll(nbToPut) + placeNotPlaced();
            }
            while (nbToPut != 0);

            // Devices that are neither in the grid nor queued are collected and put into the
            // remaining empty cells, and the neighbours this queues are placed in turn.
            for (int i = 0; i < deviceList.size(); i++) {
                Device aDevice = deviceList.get(i);
                if (!isAlreadyPlaced(aDevice)) {
                    notPlaced.add(aDevice);
                }
            }

            nbToPut = placeNotPlaced();
            while (nbToPut != 0) {
                nbToPut = placeAll(nbToPut) + placeNotPlaced();
            }
        }

    }

    /**
     * Method used when the number of node is inferior to 5.
     */
    public void placement4() {
        // The row alternates 0, 1 and the column advances every two devices. n = 3 fills (0,0),
        // (1,0), (0,1).
        for (int i = 0; i < nbDevices; i++) {
            placementDevice[i % 2][i / 2] = deviceList.get(i);
        }
    }

    /**
     * Initialize the placement by a device with most neighbors.
     *
     * @return Returns the number of neighbors.
     */
    public int placement() {
        // The start device comes from the highest non-empty neighbour bucket. It goes at (1,1) so
        // the cells above and to the left exist. Returns 0 when every device is isolated.
        Device startDevice;
        if (gradedDeviceList[4].size() != 0) {
            startDevice = gradedDeviceList[4].get(0);
            placementDevice[1][1] = startDevice;
            return addNeighbors(startDevice, new Point(1, 1));
        }

        if (gradedDeviceList[3].size() != 0) {
            startDevice = gradedDeviceList[3].get(0);
            placementDevice[1][1] = startDevice;
            return addNeighbors(startDevice, new Point(1, 1));
        }

        if (gradedDeviceList[2].size() != 0) {
            startDevice = gradedDeviceList[2].get(0);
            placementDevice[1][1] = startDevice;
            return addNeighbors(startDevice, new Point(1, 1));
        }

        if (gradedDeviceList[1].size() != 0) {
            startDevice = gradedDeviceList[1].get(0);
            placementDevice[1][1] = startDevice;
            return addNeighbors(startDevice, new Point(1, 1));
        }

        return 0;
    }

    /**
     * Place all the devices to place.
     *
     * @param nbToPut The number of devices to place.
     * @return Returns the number of devices still queued.
     */
    public int placeAll(int nbToPut) {
        Point toPut;
        Device device;
        int meanwhile = 0;

        // nbToPut grows by the neighbours each placement queues and drops by one per device.
        // meanwhile caps one call at 30 placements; the devices left queued are returned for the
        // next call.
        while (nbToPut > 0 && meanwhile < 30) {

            // Queued devices with more neighbours are placed first. toPlaceDevice[k] and
            // toPlaceCoordinates[k] are parallel: each entry pairs a device with the cell of the
            // placed neighbour it goes next to.
            if (toPlaceDevice[4].size() != 0) {
                device = toPlaceDevice[4].get(0);
                toPut = toPlaceCoordinates[4].get(0);
                nbToPut += place(toPut, device);
                // remove(Object) drops the first equal entry, which is entry 0 here, so the two
                // lists stay aligned.
                toPlaceDevice[4].remove(device);
                toPlaceCoordinates[4].remove(toPut);
            }
            else {
                if (toPlaceDevice[3].size() != 0) {
                    device = toPlaceDevice[3].get(0);
                    toPut = toPlaceCoordinates[3].get(0);
                    nbToPut += place(toPut, device);
                    toPlaceDevice[3].remove(device);
                    toPlaceCoordinates[3].remove(toPut);
                }
                else {
                    if (toPlaceDevice[2].size() != 0) {
                        device = toPlaceDevice[2].get(0);
                        toPut = toPlaceCoordinates[2].get(0);
                        nbToPut += place(toPut, device);
                        toPlaceDevice[2].remove(device);
                        toPlaceCoordinates[2].remove(toPut);
                    }
                    else {
                        if (toPlaceDevice[1].size() != 0) {
                            device = toPlaceDevice[1].get(0);
                            toPut = toPlaceCoordinates[1].get(0);
                            nbToPut += place(toPut, device);
                            toPlaceDevice[1].remove(device);
                            toPlaceCoordinates[1].remove(toPut);
                        }
                        else {
                            device = toPlaceDevice[0].get(0);
                            toPut = toPlaceCoordinates[0].get(0);
                            nbToPut += place(toPut, device);
                            toPlaceDevice[0].remove(device);
                            toPlaceCoordinates[0].remove(toPut);
                        }
                    }
                }
            }
            meanwhile++;
            nbToPut--;
        }
        return nbToPut;
    }

    /**
     * Place the device around the point position.
     *
     * @param aPoint  The point of reference.
     * @param aDevice The device to place.
     * @return Returns the number of neighbors of the placed device.
     */
    public int place(Point aPoint, Device aDevice) {
        int i = aPoint.x;
        int j = aPoint.y;

        // Free cells around row i, column j are tried in this order: previous column, next row,
        // next column, previous row, then the four diagonals.
        if (j > 0 && placementDevice[i][j - 1] == null) {
            placementDevice[i][j - 1] = aDevice;
            return addNeighbors(aDevice, new Point(i, j - 1));
        }

        if (i < nbRow - 1 && placementDevice[i + 1][j] == null) {
            placementDevice[i + 1][j] = aDevice;
            return addNeighbors(aDevice, new Point(i + 1, j));
        }

        if (j < nbColumn - 1 && placementDevice[i][j + 1] == null) {
            placementDevice[i][j + 1] = aDevice;
            return addNeighbors(aDevice, new Point(i, j + 1));
        }

        if (i > 0 && placementDevice[i - 1][j] == null) {
            placementDevice[i - 1][j] = aDevice;
            return addNeighbors(aDevice, new Point(i - 1, j));
        }

        if (j > 0 && i > 0 && placementDevice[i - 1][j - 1] == null) {
            placementDevice[i - 1][j - 1] = aDevice;
            return addNeighbors(aDevice, new Point(i - 1, j - 1));
        }

        if (j < nbColumn - 1 && i > 0 && placementDevice[i - 1][j + 1] == null) {
            placementDevice[i - 1][j + 1] = aDevice;
            return addNeighbors(aDevice, new Point(i - 1, j + 1));
        }

        if (i < nbRow - 1 && j < nbColumn - 1 && placementDevice[i + 1][j + 1] == null) {
            placementDevice[i + 1][j + 1] = aDevice;
            return addNeighbors(aDevice, new Point(i + 1, j + 1));
        }

        if (j > 0 && i < nbRow - 1 && placementDevice[i + 1][j - 1] == null) {
            placementDevice[i + 1][j - 1] = aDevice;
            return addNeighbors(aDevice, new Point(i + 1, j - 1));
        }

        // All eight surrounding cells are taken or off the grid. The device waits in notPlaced for
        // any empty cell and queues no neighbours.
        notPlaced.add(aDevice);

        return 0;
    }

    /**
     * Add all the direct neighbors of aDevice placed by order of number of their neighbors.
     *
     * @param aDevice The device to place.
     * @param aPoint  The coordinate where to place aDevice.
     * @return Returns the number of neighbors to place.
     */
    public int addNeighbors(Device aDevice, Point aPoint) {

        int noeudTest;
        int nbToPlace = 0;
        Device aNeighbour;

        LinkedList<RouteEntry> collectionNeighbours = aDevice.getRoutesNeighbors();

        // Buckets are scanned from 4 down, so neighbours with more neighbours are queued first.
        // The lookup uses a Device built from the next hop id, which matches only if Device.equals
        // compares ids. Next hops outside deviceList are never found.
        for (int i = gradedDeviceList.length - 1; i >= 0; i--) {
            for (int j = 0; j < collectionNeighbours.size(); j++) {
                noeudTest = gradedDeviceList[i].indexOf(new Device(collectionNeighbours.get(j).getNextHopId(), "", "", 0));

                if (noeudTest != -1) {
                    aNeighbour = gradedDeviceList[i].get(noeudTest);
                    // Skipping placed or queued devices means a device is never queued twice.
                    if (!isAlreadyPlaced(aNeighbour)) {
                        toPlaceDevice[i].add(aNeighbour);
                        toPlaceCoordinates[i].add(aPoint);
                        // A queued device no longer needs an empty cell from placeNotPlaced.
                        notPlaced.remove(aNeighbour);
                        nbToPlace++;
                    }
                }
            }
        }

        return nbToPlace;
    }

    /**
     * Test if a device is already placed or waiting to be placed.
     * @param aDevice The device to test.
     * @return true if aDevice is already placed or waiting to be placed, false otherwise.
     */
    public boolean isAlreadyPlaced(Device aDevice) {
        // Queued devices count as placed, so callers do not queue them again.
        for (int i = 0; i < 5; i++) {
            if (toPlaceDevice[i].contains(aDevice)) {
                return true;
            }

        }

        for (int i = 0; i < nbRow; i++) {
            for (int j = 0; j < nbColumn; j++) {
                if (aDevice.equals(placementDevice[i][j])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Used when all the possible connected devices are not placed. Just put them in order of arrival in the notPlaced list in an empty tile.
     * @return Returns the number of devices to place.
     */
    public int placeNotPlaced() {
        Device toPut;
        int nbToPlace = 0;

        // Empty cells are filled row by row with notPlaced in arrival order. Each device placed
        // queues its own neighbours, and the returned count feeds the next placeAll round.
        for (int i = 0; notPlaced.size() != 0 && i < nbRow; i++) {
            for (int j = 0; notPlaced.size() != 0 && j < nbColumn; j++) {
                if (placementDevice[i][j] == null) {
                    toPut = notPlaced.getFirst();
                    placementDevice[i][j] = toPut;
                    notPlaced.removeFirst();
                    nbToPlace += addNeighbors(toPut, new Point(i, j));
                }
            }

        }
        // The list is emptied even when the grid ran out of empty cells first.
        notPlaced = new LinkedList<Device>();
        return nbToPlace;
    }

    /**
     * As the attribute is private, only a getter exists.
     *
     * @return Returns the tab whith all the devices displayed in a spatially consistant order.
     */
    public Device[][] getPlacementDevice() {
        return placementDevice;
    }

    /**
     * As the attribute is private, only a getter exists.
     *
     * @return Returns the number of rows in the tab.
     */
    public int getNbRow() {
        return nbRow;
    }

    /**
     * As the attribute is private, only a getter exists.
     *
     * @return Returns the number of columns in the tab.
     */
    public int getNbColumn() {
        return nbColumn;
    }

}
