/*
 * Groups route entries under a node id and a type, where 0 marks a neighbour list and 1 a route
 * list, as toString labels them. Equality uses only id and type, so one id can appear once per
 * type, and addRouteEntry skips an entry equal by RouteEntry.equals to one already stored.
 */
package com.ralvetec.noderouteinfo;

import java.util.ArrayList;

public class Node {
	
	private int id;
	private int type;
	
	private ArrayList<RouteEntry> routeEntryList = new ArrayList<RouteEntry>();
	
	public Node(int id, int type) {
		this.id = id;
		this.type = type;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Node) {
			Node node = (Node) o;
			if (node.id == this.id && node.type == this.type) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		switch (type) {
			case 0:
				return "Node " + id + ": Neighbours";
			case 1:
				return "Node " + id + ": Routes";
		}
		return "Node " + id + ": Unknown";
	}

	public void addRouteEntry(RouteEntry routeEntry) {
		if (!routeEntryList.contains(routeEntry)) {
			routeEntryList.add(routeEntry);
		}
	}
	
	public int getRouteEntryCount() {
		return routeEntryList.size();
	}
	
	public RouteEntry getRouteEntry(int index) {
		return routeEntryList.get(index);
	}
}
