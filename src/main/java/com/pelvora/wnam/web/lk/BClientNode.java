/*
 * Wraps a client as a tree node for JSON output, with getId and getText exposing the client's id
 * and name and nodes holding child nodes, which BClientController leaves null on leaves.
 */
package com.pelvora.wnam.web.lk;

import com.pelvora.wnam.documents.BClient;

import java.util.List;

public class BClientNode {
	private BClient bclient;
	private List<BClientNode> nodes;
	
	public BClientNode(BClient bclient) {
		this.bclient = bclient;
	}
	
	public BClient getBclient() {
		return bclient;
	}
	
	public void setBclient(BClient bclient) {
		this.bclient = bclient;
	}

	public List<BClientNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<BClientNode> nodes) {
		this.nodes = nodes;
	}

	public String getId() {
		return bclient.getId();
	}

	public String getText() {
		return bclient.getName();
	}
}
