package com.mibevo.MibevoClient.entities;

import java.io.Serializable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mibevo.MibevoClient.R;

/**
 * A portal record: a member, a room, a legacy device or a scheduled room extension. The engine
 * fills the public fields (GetSelfAccountData and the update callbacks); the screens read them
 * through the getters.
 */
public class PortalEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {MEMBER, ROOM, LEGACY, SCHEDROOMEXT};
	/**
	 * Every ringing and alerting status shows as busy, like BUSY and BUSY_IN_OWN_ROOM.
	 */
	public enum MemberStatus {ONLINE, OFFLINE, BUSY, BUSY_IN_OWN_ROOM, RINGING, RING_ACCEPTED, RING_REJECTED, RING_NO_ANSWER, ALERTING, ALERT_CANCELLED};
	/**
	 * Any room status other than EMPTY or FULL shows as occupied.
	 */
	public enum RoomStatus {EMPTY, OCCUPIED, FULL};

	public String id = "";
	public Type type = Type.MEMBER;
	public String displayName = "";
	public String tenant = "";
	public String extension = "";
	public String phone = "";
	public String icon = "";
	public MemberStatus memberStatus = MemberStatus.OFFLINE;
	public RoomStatus roomStatus = RoomStatus.EMPTY;
	public String roomUrl = "";
	public String roomPin = "";
	public boolean locked = false;
	public boolean hasPin = false;
	public boolean canJoinMeeting = true;
	public boolean isContact = false;
	private boolean isSelected = false;

	public PortalEntity() {
	}

	public PortalEntity(PortalEntity entity) {
		id = entity.id;
		type = entity.type;
		displayName = entity.displayName;
		tenant = entity.tenant;
		extension = entity.extension;
		phone = entity.phone;
		icon = entity.icon;
		memberStatus = entity.memberStatus;
		roomStatus = entity.roomStatus;
		roomUrl = entity.roomUrl;
		roomPin = entity.roomPin;
		locked = entity.locked;
		hasPin = entity.hasPin;
		canJoinMeeting = entity.canJoinMeeting;
		isContact = entity.isContact;
		isSelected = entity.isSelected;
	}

	/**
	 * type and memberStatus are the constants' names in any case, with or without the
	 * underscores: "Room", "busyInOwnRoom". An unknown type gives MEMBER, an unknown or empty
	 * status OFFLINE.
	 */
	public PortalEntity(String name, String type, String displayName, String extension, String tenant, String memberStatus, String icon) {
		this(name, parse(Type.class, type, Type.MEMBER), displayName, extension, tenant, memberStatus, icon);
	}

	public PortalEntity(String name, Type type, String displayName, String extension, String tenant, String memberStatus, String icon) {
		this.id = name;
		this.type = type;
		this.displayName = displayName;
		this.tenant = tenant;
		this.extension = extension;
		this.memberStatus = parse(MemberStatus.class, memberStatus, MemberStatus.OFFLINE);
		this.icon = icon;
	}

	private static <E extends Enum<E>> E parse(Class<E> enumType, String name, E otherwise) {
		String plain = (name == null) ? "" : name.replace("_", "");
		for (E e : enumType.getEnumConstants()) {
			if (e.name().replace("_", "").equalsIgnoreCase(plain)) {
				return e;
			}
		}
		return otherwise;
	}

	/**
	 * Capital E makes this an overload, not an override of equals. It compares id and display
	 * name, so a record whose status changed still matches; a null obj gives false.
	 */
	public boolean Equals(PortalEntity obj) {
		return (obj != null && id.equals(obj.id) && displayName.equals(obj.displayName));
	}

	/**
	 * The status icon, chosen as the lists choose it. A room (isRoom, or type ROOM): lock beats
	 * full, full beats PIN, PIN beats empty, anything else is occupied. A legacy device gets the
	 * legacy icon. A member: online, busy for every busy, ringing and alerting status, else offline.
	 */
	public Bitmap getIcon(Context context, boolean isRoom) {
		int id;
		if (isRoom || type == Type.ROOM) {
			if (locked) {
				id = R.drawable.room_lock;
			} else if (roomStatus == RoomStatus.FULL) {
				id = R.drawable.room_full;
			} else if (hasPin) {
				id = R.drawable.room_keypad;
			} else if (roomStatus == RoomStatus.EMPTY) {
				id = R.drawable.room;
			} else {
				id = R.drawable.room_contact;
			}
		} else if (type == Type.LEGACY) {
			id = R.drawable.legacy;
		} else {
			switch (memberStatus) {
				case ONLINE:
					id = R.drawable.contact_status_available;
					break;
				case OFFLINE:
					id = R.drawable.contact_status_offline;
					break;
				default:
					id = R.drawable.contact_status_busy;
					break;
			}
		}
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getTenant() {
		return tenant;
	}

	public String getExtension() {
		return extension;
	}

	public String getPhone() {
		return phone;
	}

	public MemberStatus getMemberStatus() {
		return memberStatus;
	}

	public RoomStatus getRoomStatus() {
		return roomStatus;
	}

	public String getRoomUrl() {
		return roomUrl;
	}

	public String getRoomPin() {
		return roomPin;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean hasPin() {
		return hasPin;
	}

	public void setHasPin(boolean hasPin) {
		this.hasPin = hasPin;
	}

	public boolean canJoinMeeting() {
		return canJoinMeeting;
	}

	public boolean getIsContact() {
		return isContact;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}
}
