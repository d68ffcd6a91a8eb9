package com.mibevo.MibevoClient.webproxy;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PACMethodsTest {
	PACMethods pac = new PACMethods("10.1.2.3");

	@Test
	public void hostNameHelpers() {
		assertTrue(pac.dnsDomainIs("www.example.com", ".example.com"));
		assertFalse(pac.dnsDomainIs("www.example.org", ".example.com"));
		assertEquals(2, pac.dnsDomainLevels("www.example.com"));
		assertTrue(pac.isPlainHostName("intranet"));
		assertFalse(pac.isPlainHostName("www.example.com"));
		// A plain name matches when it is the first label of the full name; home is not.
		assertTrue(pac.localHostOrDomainIs("www", "www.example.com"));
		assertFalse(pac.localHostOrDomainIs("home", "www.example.com"));
	}

	@Test
	public void shellExpressionMatchesPiecesInOrder() {
		assertTrue(pac.shExpMatch("x.a.b", "*.a.b"));
		assertTrue(pac.shExpMatch("anything", "*"));
		// Pieces must match in order, so a reversed suffix fails.
		assertFalse(pac.shExpMatch("a.b.x", "*.b.a"));
	}

	@Test
	public void netMaskAndOwnAddress() {
		assertTrue(pac.isInNet("10.1.2.3", "10.1.0.0", "255.255.0.0"));
		assertFalse(pac.isInNet("10.2.2.3", "10.1.0.0", "255.255.0.0"));
		assertEquals("10.1.2.3", pac.myIpAddress());
	}

	@Test
	public void dateAndTimeRanges() {
		// The ranges are checked against the current clock, so the arguments come from Calendar: a
		// single number matches today's day or this year, and next year fails.
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_MONTH);
		assertTrue(pac.dateRange(today));
		assertTrue(pac.dateRange(now.get(Calendar.YEAR)));
		assertFalse(pac.dateRange(now.get(Calendar.YEAR) + 1));
		assertTrue(pac.dateRange(1, 31));
		assertTrue(pac.timeRange(0, 23));
		assertTrue(pac.timeRange(now.get(Calendar.HOUR_OF_DAY)));
	}

	@Test
	public void keepsOnlyTheScriptsResult() {
		// Before printString nothing counts as a result; afterwards getOutputString returns the
		// printed text unchanged.
		assertFalse(pac.gotResult());
		pac.printString("PROXY proxy.example.com:8080");
		assertTrue(pac.gotResult());
		assertEquals("PROXY proxy.example.com:8080", pac.getOutputString());
	}
}
