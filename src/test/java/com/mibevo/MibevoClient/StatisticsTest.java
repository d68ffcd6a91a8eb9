/*
 * Checks that Statistics copies each slot of the raw int array into its field, and that an array
 * of the wrong length leaves the derived fields null.
 */
package com.mibevo.MibevoClient;

import static org.junit.Assert.*;

import org.junit.Test;

public class StatisticsTest {
	@Test
	public void unpacksEachCounterFromItsSlot() {
		int[] raw = new int[Statistics.NUM_STATISTICS];
		// Slot i holds 100 + i, so every asserted value names its slot: "112/113/114" comes from
		// slots 12 to 14. cpuUtil leaves out the value 122.
		for (int i = 0; i < raw.length; i++)
			raw[i] = 100 + i;
		raw[Statistics.RESOLUTION_WIDTH_INDEX] = 1280;
		raw[Statistics.RESOLUTION_HEIGHT_INDEX] = 720;
		raw[Statistics.CPU_COUNT_INDEX] = 4;
		Statistics s = new Statistics(raw);
		assertEquals(100, s.txAvailTotal);
		assertEquals(109, s.rxActualTotal);
		assertEquals("1280x720", s.resolution);
		assertEquals("112/113/114", s.frameRate);
		assertEquals("115/116", s.layers);
		assertEquals(120, s.rtt);
		assertArrayEquals(new int[] {121, 123, 124, 125, 126}, s.cpuUtil);
	}

	@Test
	public void ignoresAnArrayOfAnotherLength() {
		Statistics s = new Statistics(new int[3]);
		assertNull(s.resolution);
		assertNull(s.cpuUtil);
	}
}
