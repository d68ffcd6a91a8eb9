/*
 * Covers how RecordHandler builds a list delivered in pieces. An update with last = false buffers
 * the piece and returns true, while entities keeps its old contents. The piece flagged last
 * replaces entities with everything gathered and returns false. Also covered: the one-argument
 * update, the lock, and the attendee variant that gathers the same way.
 */
package com.mibevo.MibevoClient;

import static org.junit.Assert.*;

import org.junit.Test;

import com.mibevo.MibevoClient.entities.AttendeeEntity;
import com.mibevo.MibevoClient.entities.PortalEntity;

public class RecordHandlerTest {
	/**
	 * Each id doubles as the display name, and the empty status parses to OFFLINE.
	 */
	private static PortalEntity[] entities(String... ids) {
		PortalEntity[] list = new PortalEntity[ids.length];
		for (int i = 0; i < ids.length; i++) {
			list[i] = new PortalEntity(ids[i], PortalEntity.Type.MEMBER, ids[i], "", "", "", "");
		}
		return list;
	}

	/**
	 * Joins the ids into one string so that order shows at a glance: pieces a, b, c, d give
	 * "abcd".
	 */
	private static String ids(PortalEntity[] list) {
		StringBuilder s = new StringBuilder();
		for (PortalEntity e : list) {
			s.append(e.getId());
		}
		return s.toString();
	}

	@Test
	public void piecesAreGatheredUntilTheLastOneReplacesTheList() {
		RecordHandler rec = new RecordHandler(entities("x"));
		assertTrue(rec.update(entities("a", "b"), false));
		assertTrue(rec.update(entities("c"), false));
		assertTrue(rec.processingUpdates);
		assertEquals("x", ids(rec.entities));

		// The last piece ends the delivery: the shown list becomes x's replacement "abcd", and
		// processingUpdates is cleared.
		assertFalse(rec.update(entities("d"), true));
		assertFalse(rec.processingUpdates);
		assertEquals("abcd", ids(rec.entities));

		// A delivery in one piece replaces the list without what came before.
		assertFalse(rec.update(entities("e"), true));
		assertEquals("e", ids(rec.entities));
	}

	@Test
	public void aLocalChangeLeavesTheDeliveryInProgressAlone() {
		RecordHandler rec = new RecordHandler(entities());
		rec.update(entities("a"), false);
		// The one-argument update replaces the shown list at once, but the buffered "a" survives
		// and is joined by "b" when the last piece comes.
		rec.update(entities("local"));
		assertEquals("local", ids(rec.entities));
		assertTrue(rec.processingUpdates);
		rec.update(entities("b"), true);
		assertEquals("ab", ids(rec.entities));
	}

	@Test
	public void theLockIsHeldOnceUntilCleared() {
		RecordHandler rec = new RecordHandler(entities());
		assertTrue(rec.getLock());
		assertFalse(rec.getLock());
		rec.clearLock();
		assertTrue(rec.getLock());
	}

	@Test
	public void attendeesAreGatheredLikeRecords() {
		AttendeeRecordHandler rec = new AttendeeRecordHandler(new AttendeeEntity[0]);
		assertTrue(rec.update(new AttendeeEntity[] {new AttendeeEntity("u1", "Ann")}, false));
		assertEquals(0, rec.entities.length);
		assertFalse(rec.update(new AttendeeEntity[] {new AttendeeEntity("u2", "Bob")}, true));
		assertEquals(2, rec.entities.length);
		assertEquals("Bob", rec.entities[1].getDisplayName());
		assertFalse(rec.processingUpdates);
	}
}
