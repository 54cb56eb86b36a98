/*
 * Checks the map's layout and storage rules without any screen: how MapPlacement lays devices out
 * on a grid from their neighbour lists, and how MapDAO saves, reads back, filters, sorts and
 * deletes records with their maps. The device helper builds nodes whose neighbour LQI comes from
 * the neighbour's id. The record helper saves a two-map record that the storage tests read back
 * field by field. Each storage test clears the database first, so records from earlier tests do
 * not change the counts.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ralvetec.noderouteinfo.RouteEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/** The rules the map rests on: MapPlacement's grading of neighbours and MapDAO's records. */
@RunWith(RobolectricTestRunner.class)
public class MapStoreTest {

	/**
	 * Each neighbour entry gets an LQI of -10 minus the neighbour's id, so node 12's link to 11
	 * has -21, as the read-back test expects.
	 */
	private static Device device(int id, int... neighbours) {
		Device device = new Device(id, "Node " + id, "", 160);
		for (int neighbour : neighbours)
			device.addNeighbor(new RouteEntry(id, neighbour, 1, 5, -10 - neighbour, 0));
		return device;
	}

	/**
	 * Returns the grid cell holding device, with the row as x and the column as y. It fails if the
	 * device is missing or placed more than once.
	 */
	private static Point cell(Device[][] grid, Device device) {
		Point found = null;
		for (int i = 0; i < grid.length; i++)
			for (int j = 0; j < grid[i].length; j++)
				if (device.equals(grid[i][j])) {
					assertTrue("placed once", found == null);
					found = new Point(i, j);
				}
		assertNotNull("placed", found);
		return found;
	}

	@Test
	public void theNodeWithMostNeighboursIsPlacedFirstWithItsNeighboursAround() {
		LinkedList<Device> devices = new LinkedList<Device>(Arrays.asList(
				device(1, 2), device(2, 1, 3, 4), device(3, 2), device(4, 2), device(5)));
		Device[][] grid = new MapPlacement(devices).getPlacementDevice();
		// Node 2 has the most neighbours, three, and must land at (1, 1); each of 1, 3 and 4 must
		// sit in one of the cells around it.
		assertEquals(new Point(1, 1), cell(grid, devices.get(1)));
		for (int id : new int[] {1, 3, 4}) {
			// Ids 1 to 5 sit at list indexes 0 to 4, so every id here maps to index id - 1.
			Point p = cell(grid, devices.get(id == 1 ? 0 : id - 1));
			assertTrue(Math.abs(p.x - 1) <= 1 && Math.abs(p.y - 1) <= 1);
		}
		// Node 5 has no neighbours but must still be placed.
		cell(grid, devices.get(4));

		LinkedList<Device> few = new LinkedList<Device>(Arrays.asList(device(7), device(8), device(9)));
		Device[][] small = new MapPlacement(few).getPlacementDevice();
		// Three unlinked nodes fill the cells in list order: (0, 0), then (1, 0), then (0, 1).
		assertEquals(new Point(0, 0), cell(small, few.get(0)));
		assertEquals(new Point(1, 0), cell(small, few.get(1)));
		assertEquals(new Point(0, 1), cell(small, few.get(2)));
	}

	@Test
	public void aHubWithMoreThanFourNeighboursAndASecondClusterAreAllPlaced() {
		LinkedList<Device> star = new LinkedList<Device>();
		int[] leaves = new int[39];
		for (int i = 0; i < leaves.length; i++) {
			leaves[i] = i + 2;
			star.add(device(i + 2, 1));
		}
		star.addFirst(device(1, leaves));
		// One hub is linked to 39 leaves with ids 2 to 40, and every one of the 40 devices must
		// still get exactly one cell.
		Device[][] grid = new MapPlacement(star).getPlacementDevice();
		for (Device device : star)
			cell(grid, device);

		LinkedList<Device> clusters = new LinkedList<Device>(Arrays.asList(
				device(1, 2), device(2, 1, 3), device(3, 2), device(4, 5), device(5, 4), device(6)));
		// Two linked groups, 1-2-3 and 4-5, plus the lone node 6 must all be placed.
		grid = new MapPlacement(clusters).getPlacementDevice();
		for (Device device : clusters)
			cell(grid, device);
	}

	/**
	 * Saves a record whose two maps each hold the connected node and its neighbour connectedId +
	 * 1. A map's date keeps the first 17 characters of start and appends m twice, so map 1 gets
	 * seconds "11". For map 1 the neighbour's RSSI is -71 and its y position is 0.5 + 1/10 = 0.6.
	 * The end date keeps start's first 11 characters and sets the time to 23:59:59.
	 */
	static Record record(MapDAO dao, int systemId, String start, int connectedId) {
		ArrayList<RecordedMap> maps = new ArrayList<RecordedMap>();
		for (int m = 0; m < 2; m++) {
			Device connected = device(connectedId, connectedId + 1);
			connected.setRssi(1);
			Device other = device(connectedId + 1, connectedId);
			other.setRssi(-70 - m);
			maps.add(new RecordedMap(start.substring(0, 17) + m + "" + m, new ArrayList<Device>(Arrays.asList(connected, other)),
					new ArrayList<Float>(Arrays.asList(0.25f, 0.75f)), new ArrayList<Float>(Arrays.asList(0.5f, 0.5f + m / 10f))));
		}
		Record record = new Record(systemId, device(connectedId), start, start.substring(0, 11) + "23:59:59", maps);
		dao.saveRecord(record);
		return record;
	}

	@Test
	public void aSavedRecordComesBackWithItsMapsDevicesAndNeighbours() {
		MapDAO dao = MapDAO.getInstance(RuntimeEnvironment.getApplication());
		dao.open();
		dao.clearDataBase();
		record(dao, 160, "2026-12-01 10:00:00", 11);
		ArrayList<Record> records = dao.getListRecords(160, Global.RECORD_SORTING_DATE);
		assertEquals(1, records.size());
		Record record = records.get(0);
		assertEquals("2026-12-01 10:00:00", record.getStartDate());
		assertEquals(11, record.getConnectedDevice().getDeviceID());
		// getListRecords returns records without their maps, so the maps are loaded separately and
		// added to the record.
		record.addRecordsList(dao.getRecordedMapList(record));
		assertEquals(2, record.getSize());
		RecordedMap second = record.get(1);
		assertEquals("2026-12-01 10:00:11", second.getDate());
		assertEquals(12, second.getDevice(1).getDeviceID());
		assertEquals(-71, second.getDevice(1).getRssi());
		assertEquals(0.6f, second.getPosition(1).y, 0.0001f);
		RouteEntry neighbour = second.getDevice(1).getRoutesNeighbors().get(0);
		assertEquals(11, neighbour.getNextHopId());
		assertEquals(-21, neighbour.getLqi());
		// The neighbour entry comes back with its next hop 11, its LQI of -21 and the 5 the helper
		// set.
		assertEquals(5, neighbour.getIsMaster());
	}

	@Test
	public void recordsAreFilteredBySystemAndSortedAsAsked() {
		MapDAO dao = MapDAO.getInstance(RuntimeEnvironment.getApplication());
		dao.open();
		dao.clearDataBase();
		record(dao, 160, "2026-12-01 10:00:00", 11);
		record(dao, 26, "2026-12-03 10:00:00", 21);
		record(dao, 160, "2026-12-02 10:00:00", 12);
		// System id 0 lists every system. Date sorting puts the latest start first;
		// date-and-system sorting puts system 26 before 160, then the latest start first within a
		// system.
		assertEquals(2, dao.getListRecords(160, Global.RECORD_SORTING_DATE).size());
		assertEquals("2026-12-02 10:00:00", dao.getListRecords(160, Global.RECORD_SORTING_DATE).get(0).getStartDate());
		ArrayList<Record> all = dao.getListRecords(0, Global.RECORD_SORTING_DATE_SYSTEM_ID);
		assertEquals(26, all.get(0).getSystemId());
		assertEquals(26, all.get(0).getConnectedDevice().getSystemId());
		assertEquals("2026-12-02 10:00:00", all.get(1).getStartDate());
		assertEquals("2026-12-01 10:00:00", all.get(2).getStartDate());
		assertEquals("2026-12-03 10:00:00", dao.getListRecords(0, Global.RECORD_SORTING_DATE).get(0).getStartDate());

		ArrayList<Record> delete = new ArrayList<Record>();
		delete.add(dao.getListRecords(26, Global.RECORD_SORTING_DATE).get(0));
		// Only the records passed in are deleted.
		dao.clearDataBase(delete);
		assertEquals(0, dao.getListRecords(26, Global.RECORD_SORTING_DATE).size());
		assertEquals(2, dao.getListRecords(0, Global.RECORD_SORTING_NONE).size());

		dao.saveRecord(new Record(26, device(21), "2026-12-04 10:00:00", "2026-12-04 11:00:00", new ArrayList<RecordedMap>()));
		// A record saved with no maps reads back with a connected device id of 0, not 21.
		assertEquals(0, dao.getListRecords(26, Global.RECORD_SORTING_DATE).get(0).getConnectedDevice().getDeviceID());
	}
}
