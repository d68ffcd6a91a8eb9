package com.mibevo.MibevoClient;

import java.util.Arrays;

import com.mibevo.MibevoClient.entities.PortalEntity;

/**
 * One of ApplicationJni's record lists (rooms, contacts, search, ...). The engine delivers a list
 * in pieces: each piece but the last comes with complete false and is only gathered; the last one
 * replaces entities with everything gathered. The search list also keeps the portal's paging
 * counts, which ApplicationJni sets and reads.
 */
public class RecordHandler {

	public PortalEntity[] entities;
	/**
	 * True from the first piece of a delivery until its last one arrives.
	 */
	public boolean processingUpdates = false;
	public int numPortalRecords = 0;
	/**
	 * Indices of -1 mean no cached range.
	 */
	public int startCacheIndex = -1;
	public int endCacheIndex = -1;
	public int maxCacheRecords = 0;
	public int numCacheRecords = 0;
	public int numMyRoomsRemoved = 0;

	private PortalEntity[] gathered = null;
	private boolean locked = false;

	public RecordHandler(PortalEntity[] entities) {
		this.entities = entities;
	}

	/**
	 * Replaces the list at once, leaving any delivery in progress to go on.
	 */
	public void update(PortalEntity[] newEntities) {
		entities = newEntities;
	}

	/**
	 * Returns true when the piece was only gathered, so there is nothing new to show yet. With
	 * complete true the pieces gathered and this one, in order, become entities and false is
	 * returned: the caller tells its screen. Example: (a,b) false, then (c) true gives a,b,c.
	 */
	public boolean update(PortalEntity[] newEntities, boolean complete) {
		PortalEntity[] all = newEntities;
		if (processingUpdates) {
			all = Arrays.copyOf(gathered, gathered.length + newEntities.length);
			System.arraycopy(newEntities, 0, all, gathered.length, newEntities.length);
		}
		if (!complete) {
			gathered = all;
			processingUpdates = true;
			return true;
		}
		gathered = null;
		processingUpdates = false;
		entities = all;
		return false;
	}

	/**
	 * Takes the lock and returns true, or returns false when it is already held.
	 */
	public synchronized boolean getLock() {
		if (locked) {
			return false;
		}
		locked = true;
		return true;
	}

	public synchronized void clearLock() {
		locked = false;
	}
}
