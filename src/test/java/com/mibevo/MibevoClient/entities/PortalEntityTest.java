/*
 * Tests how PortalEntity parses type and status strings in any letter case, and that Equals
 * compares id and display name but not member status.
 */
package com.mibevo.MibevoClient.entities;

import static org.junit.Assert.*;

import org.junit.Test;

public class PortalEntityTest {
	@Test
	public void theEnginesNamesAreReadInAnyCase() {
		PortalEntity e = new PortalEntity("id", "Room", "Name", "", "", "busyInOwnRoom", "");
		assertEquals(PortalEntity.Type.ROOM, e.getType());
		// "Room" gives ROOM and "busyInOwnRoom" gives BUSY_IN_OWN_ROOM.
		assertEquals(PortalEntity.MemberStatus.BUSY_IN_OWN_ROOM, e.getMemberStatus());

		e = new PortalEntity("id", "kiosk", "Name", "", "", "", "");
		assertEquals(PortalEntity.Type.MEMBER, e.getType());
		// "kiosk" falls back to MEMBER, and an empty status gives OFFLINE.
		assertEquals(PortalEntity.MemberStatus.OFFLINE, e.getMemberStatus());
	}

	@Test
	public void equalsMatchesIdAndNameWhateverTheStatus() {
		PortalEntity a = new PortalEntity("id", PortalEntity.Type.MEMBER, "Ann", "", "", "ONLINE", "");
		PortalEntity b = new PortalEntity(a);
		b.memberStatus = PortalEntity.MemberStatus.BUSY;
		assertTrue(a.Equals(b));
		b.setDisplayName("Bob");
		// Changing only the display name breaks equality, and null never matches.
		assertFalse(a.Equals(b));
		assertFalse(a.Equals(null));
	}
}
