package com.mibevo.MibevoClient;

import com.mibevo.MibevoClient.entities.AttendeeEntity;

/**
 * The conference attendee list, delivered in pieces as RecordHandler's lists are.
 */
public class AttendeeRecordHandler {

	public AttendeeEntity[] entities;
	public boolean processingUpdates = false;

	private AttendeeEntity[] gathered = null;

	public AttendeeRecordHandler(AttendeeEntity[] entities) {
		this.entities = entities;
	}

	public void update(AttendeeEntity[] newEntities) {
		entities = newEntities;
	}

	/**
	 * Returns true when the piece was only gathered; with complete true everything gathered
	 * becomes entities and false is returned, so the caller tells its screen.
	 */
	public boolean update(AttendeeEntity[] newEntities, boolean complete) {
		AttendeeEntity[] all = processingUpdates ? AttendeeEntity.merge(gathered, newEntities) : newEntities;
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
}
