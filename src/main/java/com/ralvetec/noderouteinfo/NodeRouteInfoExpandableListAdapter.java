/*
 * Feeds an expandable list in which each group is a Node and its children are that node's route
 * entries, both drawn as text in the nrierow layout. Every add method builds a probe Node, appends
 * it when no equal node is stored, then fetches the stored one through indexOf, so entries always
 * land on the single instance kept in the list. Groups stay in the order first added and are never
 * removed.
 */
package com.ralvetec.noderouteinfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.brivimex.R;

import java.util.ArrayList;

public class NodeRouteInfoExpandableListAdapter extends BaseExpandableListAdapter  {

	private Activity mActivity;
	
	private ArrayList<Node> nodeList = new ArrayList<Node>();
	
	public NodeRouteInfoExpandableListAdapter(Activity activity) {
		mActivity = activity;
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		return nodeList.get(groupPosition).getRouteEntry(childPosition);
	}

	/**
	 * Ids are positions, which stay stable as hasStableIds claims because nodes and entries are
	 * only ever appended.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
							 View convertView, ViewGroup parent) {
		LayoutInflater inflater = mActivity.getLayoutInflater();  
		// A recycled row is reused when given; group and child rows share this layout and
		// TextView.
		if (convertView == null)	
			convertView = inflater.inflate(R.layout.nrierow, null);
		TextView tv = (TextView)convertView.findViewById(R.id.nrietv);
		RouteEntry routeEntry = nodeList.get(groupPosition).getRouteEntry(childPosition);
		tv.setText(routeEntry.toString());
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		return nodeList.get(groupPosition).getRouteEntryCount();
	}

	public Object getGroup(int groupPosition) {
		return nodeList.get(groupPosition);
	}

	public int getGroupCount() {
		return nodeList.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
							 ViewGroup parent) {
		LayoutInflater inflater = mActivity.getLayoutInflater();  
		if (convertView == null)	
			convertView = inflater.inflate(R.layout.nrierow, null);
		TextView tv = (TextView)convertView.findViewById(R.id.nrietv);
		tv.setText(nodeList.get(groupPosition).toString());
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void addNode(int nodeId) {
		
		Node node = new Node(nodeId, 0);
		
		if (!nodeList.contains(node)) {
			nodeList.add(node);
		}
	}
	
	/**
	 * Stored in the node's neighbour list (type 0) with nodeId as hop id, the neighbour as next
	 * hop and hops 0.
	 */
	public void addNeighbor(int nodeId, int neighbourNodeId, int isMaster, int lqi) {
		
		Node node = new Node(nodeId, 0);
		
		if (!nodeList.contains(node)) {
			nodeList.add(node);
		}
		
		int index = nodeList.indexOf(node);
		Node existingNode = nodeList.get(index);
		existingNode.addRouteEntry(new RouteEntry(nodeId, neighbourNodeId, 0, isMaster, lqi, 0));
	}
	
	/**
	 * The entry is filed under a type 0 node with its own hop id, whatever type the entry itself
	 * carries.
	 */
	public void addNeighbor(RouteEntry neighbour) {
		
		Node node = new Node(neighbour.getHopId(), 0);
		
		if (!nodeList.contains(node)) {
			nodeList.add(node);
		}
		
		int index = nodeList.indexOf(node);
		Node existingNode = nodeList.get(index);
		existingNode.addRouteEntry(neighbour);
	}
	
	/**
	 * Route list (type 1) for nodeId; a later call with the same hopId and nextHopId is dropped
	 * even if hops differ, since RouteEntry.equals ignores hops.
	 */
	public void addRouteEntry(int nodeId, int hopId, int nextHopId, int hops) {
		
		Node node = new Node(nodeId, 1);
		
		if (!nodeList.contains(node)) {
			nodeList.add(node);
		}
		
		int index = nodeList.indexOf(node);
		Node existingNode = nodeList.get(index);
		existingNode.addRouteEntry(new RouteEntry(hopId, nextHopId, hops, 0, 0, 1));
	}
	
	public void addRouteEntry(int nodeId, RouteEntry routeEntry) {
		
		Node node = new Node(nodeId, 1);
		
		if (!nodeList.contains(node)) {
			nodeList.add(node);
		}
		
		int index = nodeList.indexOf(node);
		Node existingNode = nodeList.get(index);
		existingNode.addRouteEntry(routeEntry);
	}
}
