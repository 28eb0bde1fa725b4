package org.lanvivio.capella.datascience.thredds.server.model;

import java.util.List;

/**
 * The tree node under a server that holds its published resources.
 */
public class ThreddsPublishedResourcesNode {

	private final ThreddsServer server;

	public ThreddsPublishedResourcesNode(ThreddsServer server) {
		this.server = server;
	}

	public ThreddsServer getServer() {
		return server;
	}

	/** The server's published resources now. */
	public List<ThreddsPublishedResource> getChildren() {
		return server.getPublishedResources();
	}

	public String getLabel() {
		return "Published Resources (" + getChildren().size() + ")";
	}
}
