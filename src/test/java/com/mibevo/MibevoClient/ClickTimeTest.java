/*
 * Checks that a 50 ms ClickTime stays unexpired until its time has passed, and that reset starts
 * the wait again.
 */
package com.mibevo.MibevoClient;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClickTimeTest {
	@Test
	public void expiresOnlyAfterItsDuration() throws InterruptedException {
		ClickTime click = new ClickTime(50);
		assertFalse(click.isExpired());
		Thread.sleep(80);
		assertTrue(click.isExpired());
		click.reset();
		assertFalse(click.isExpired());
	}
}
