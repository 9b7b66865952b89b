// Stand-in for the network topology library's Node: the device the discovery adds, with only the
// members this program calls.
package com.adventnet.nms.topodb;

public class Node {

	private final String displayName;
	private final String type;

	public Node(String displayName, String type) {
		this.displayName = displayName;
		this.type = type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}
}
