/*
 * Checks the logon-screen text that PasswordPolicyResponse builds from its expired, grace and
 * expiration fields, and that it reads a generalized time string as UTC.
 */
package com.caldazo.jaas.ldap.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class PasswordPolicyResponseTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Marks the password as expiring only when it is not expired and the offset is nonzero, so a
	 * zero offset sets no flag; the expiration date is now plus the offset.
	 */
	private static String text(boolean expired, int grace, long expiresInMillis) {
		PasswordPolicyResponse response = new PasswordPolicyResponse();
		response.setPwdExpired(expired);
		response.setGraceLoginsRemaining(grace);
		response.setPwdExpiring(!expired && expiresInMillis != 0);
		response.setPwdExpirationDate(System.currentTimeMillis() + expiresInMillis);
		return response.toString();
	}

	@Test
	void expiredTextCountsGraceLogins() {
		assertTrue(text(true, 1, 0).startsWith("Your password has expired. You have 1 grace login remaining. Please"));
		assertTrue(text(true, 3, 0).startsWith("Your password has expired. You have 3 grace logins remaining. Please"));
		// A grace count of -1 leaves out the grace sentence.
		assertTrue(text(true, -1, 0).startsWith("Your password has expired. Please create"));
	}

	@Test
	void expiringTextCountsDays() {
		assertTrue(text(false, -1, DAY).startsWith("Your password will expire in a day. Please change"));
		assertTrue(text(false, -1, 5 * DAY).startsWith("Your password will expire in 5 days. "));
		// With one hour left, less than a day, the text says the password is about to expire.
		assertTrue(text(false, -1, DAY / 24).startsWith("Your password is about to expire. "));
		assertEquals("Password is ok.", text(false, -1, 0));
	}

	@Test
	void generalizedTimeIsReadAsUtc() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// A zone well away from UTC would shift a local-time reading by hours, and the finally
			// block restores the default for the other tests.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			PasswordPolicyResponse response = new PasswordPolicyResponse();
			response.setPwdExpirationDate("20261220000000Z");
			assertEquals(Instant.parse("2026-12-20T00:00:00Z").toEpochMilli(), response.getPwdExpirationDate());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
