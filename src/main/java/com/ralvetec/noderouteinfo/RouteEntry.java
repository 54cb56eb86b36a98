/*
 * Holds one row of node route information: a hop id and next hop, a hop count, a master flag, a
 * link-quality value, and a type of 0 for a neighbour or 1 for a route. equals compares type,
 * hopId and nextHopId and decides duplicates in Node lists, while routeEquals compares the five
 * value fields and ignores type. toString formats the row by type for the list adapter.
 */
package com.ralvetec.noderouteinfo;

import java.io.Serializable;

public class RouteEntry implements Serializable, Cloneable {

	private int hopId;
	private int nextHopId;
	private int hops;
	private int isMaster;
	private int lqi;
	private int type;
	
	public RouteEntry(int hopid, int nexthopid, int hops, int isMaster, int lqi, int type) {
		this.hopId = hopid;
		this.nextHopId = nexthopid;
		this.hops = hops;
		this.isMaster = isMaster;
		this.lqi = lqi;
		this.type = type;
	}
	
	/**
	 * Entries match on type, hop id and next hop: a node's neighbours share its hop id and differ
	 * in the next hop.
	 * hops, isMaster and lqi never count, so setRouteEntry leaves an entry's identity unchanged.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof RouteEntry) {
			RouteEntry routerEntry = (RouteEntry) o;
			if (routerEntry.type != this.type) {
				return false;
			}
			if (routerEntry.hopId == this.hopId && routerEntry.nextHopId == this.nextHopId) {
				return true;
			}
		}	
		return false;
	}
	/**
     * Default equality doesn't account for all the aspects 
     * of this object.
     * @param obj the route to compare
     */
    public boolean routeEquals(Object obj) {

        // Unlike equals, type is not compared, so a neighbour and a route entry with the same five
        // values count as equal here.
        if (obj instanceof RouteEntry) {
            RouteEntry route = (RouteEntry) obj;
            
            if (route.hopId != this.hopId){
            	return false;
            }
            if (route.nextHopId != this.nextHopId){
            	return false;
            }
            if (route.hops != this.hops){
            	return false;
            }
            if (route.isMaster != this.isMaster){
            	return false;
            }
            if (route.lqi != this.lqi){
            	return false;
            }

        }
        else{
            return false;
        }
        return true;

    }
	
	@Override
	public RouteEntry clone() {

		RouteEntry routerEntry = null;
		try {
			// A shallow copy is complete because every field is an int; since the class implements
			// Cloneable, the catch is not expected to run, and null would be returned if it did.
			routerEntry = (RouteEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace(System.err);
		}
		return routerEntry;
	}
	
	public int getHopId() {
		return hopId;
	}
	
	public int getNextHopId() {
		return nextHopId;
	}
	
	public int getHops() {
		return hops;
	}
	
	public int getIsMaster() {
		return isMaster;
	}
	
	/**
	 * 5 maps to Slave and 6 to Master; the extended form gives full words and "other" for any
	 * other value, the short form gives S or M and an empty string otherwise.
	 */
	public String getStringIsMaster(boolean extended) {
		if (extended){
			switch (isMaster){
				case 5:
					return "Slave";
				case 6:
					return "Master";
				default:
					return "other";
			}
		} else{
			switch (isMaster){
			case 5:
				return "S";
			case 6:
				return "M";
			default:
				return "";
			}
		}		
	}
	
	public int getLqi() {
		return lqi;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Changes the values in place, so a Node list holding this object shows them without re-adding
	 * it.
	 */
	public void setRouteEntry(int hops, int isMaster, int lqi) {
		this.hops = hops;
		this.isMaster = isMaster;
		this.lqi = lqi;
	}
	
	@Override
	public String toString() {
		// Neighbours print the next hop as Id, because addNeighbor stores the owning node as hop
		// id; type 0 with nextHopId 7, isMaster 6 and lqi 200 prints "Id: 7, isMaster: Master,
		// lqi: 200".
		switch (type) {
			case 0:
				return "Id: " + nextHopId + ", isMaster: " + getStringIsMaster(true) + ", lqi: " + lqi;
			case 1:
				return "HopId: " + hopId + ", NexHopId: " + nextHopId + ", Hops: " + hops;
		}
		return "Id: " + hopId + " Unknown Type";
	}
}
