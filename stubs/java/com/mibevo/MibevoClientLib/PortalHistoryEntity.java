package com.mibevo.MibevoClientLib;

/**
 * Stand-in for the conferencing engine's portal history entry: a portal the user signed in to.
 */
public class PortalHistoryEntity {
	private String server;

	public PortalHistoryEntity(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}
}
