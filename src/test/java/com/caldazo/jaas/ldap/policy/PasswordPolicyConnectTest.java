/*
 * Runs connect end to end against an in-memory LDAP server that StandInDirectory starts once for
 * the class and that attaches sun- or ibm-style policy controls to successful binds. Each test
 * builds properties for one vendor and, where expiry matters, adds a new user whose expiration
 * time is set relative to now, so grace logins counted for one user never affect another test.
 */
package com.caldazo.jaas.ldap.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Properties;

import javax.naming.AuthenticationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.util.StaticUtils;

import stubs.StandInDirectory;

/** connect as a caller calls it, against the stand-in directory of stubs/ started in-process. */
class PasswordPolicyConnectTest {

	/**
	 * One day in milliseconds; the expiry offsets below are multiples or fractions of it.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static InMemoryDirectoryServer server;
	private static int users;

	@BeforeAll
	static void startDirectory() throws Exception {
		server = StandInDirectory.start(0, "stubs/directory.ldif");
	}

	@AfterAll
	static void stopDirectory() {
		server.shutDown(true);
	}

	/** Adds a user with password "secret" whose password expires that long from now, and returns its uid. */
	private static String user(long expiresIn) throws Exception {
		// The counter is shared by all tests and pre-incremented, so uids run user1, user2 and so
		// on and never repeat on the shared server.
		String uid = "user" + ++users;
		server.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + uid,
				"cn: " + uid, "sn: " + uid, "userPassword: secret",
				"passwordexpirationtime: " + StaticUtils.encodeGeneralizedTime(new Date(System.currentTimeMillis() + expiresIn)).replaceFirst("\\.\\d+Z$", "Z"));
		return uid;
	}

	private static Properties props(String vendor) {
		Properties props = new Properties();
		props.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		props.setProperty("com.caldazo.security.auth.server", "ldap://localhost:" + server.getListenPort());
		props.setProperty("java.naming.security.authentication", "simple");
		props.setProperty("com.caldazo.security.auth.pattern", "uid={0},ou=people,dc=example,dc=com");
		props.setProperty("com.caldazo.security.auth.ldap.vendor", vendor);
		return props;
	}

	private static String logon(String vendor, String user) throws Exception {
		return PasswordPolicyBroker.connect(props(vendor), user, "secret").toString();
	}

	@Test
	void sunExpiringExpiredAndOk() throws Exception {
		// Four days and six hours lies inside the seven-day warning window, and the extra quarter
		// day keeps more than four whole days left while the bind runs.
		assertTrue(logon("sun", user(4 * DAY + DAY / 4)).startsWith("Your password will expire in 4 days. "));
		assertTrue(logon("sun", user(-DAY)).startsWith("Your password has expired. Please create"));
		assertEquals("Password is ok.", logon("sun", "alice"));
	}

	@Test
	void ibmExpiringAndExpiredWithGraceLogins() throws Exception {
		assertTrue(logon("ibm", user(2 * DAY + DAY / 4)).startsWith("Your password will expire in 2 days. "));
		String expired = user(-DAY);
		// Both binds use the same expired entry, and grace logins are counted per DN: the first
		// bind leaves 3 - 1 = 2 and the second 3 - 2 = 1, which also checks the singular wording.
		assertTrue(logon("ibm", expired).startsWith("Your password has expired. You have 2 grace logins remaining. "));
		assertTrue(logon("ibm", expired).startsWith("Your password has expired. You have 1 grace login remaining. "));
	}

	@Test
	void domainBindsAsUidUnderTheDomain() throws Exception {
		assertEquals("Password is ok.", PasswordPolicyBroker.connect(props("sun"), "dave", "secret", "ou=partners,dc=example,dc=com").toString());
	}

	@Test
	void failedLogonsGiveTheirMessages() throws Exception {
		AuthenticationException wrong = assertThrows(AuthenticationException.class,
				() -> PasswordPolicyBroker.connect(props("sun"), "alice", "wrong", null));
		assertEquals("The user or password is invalid.", PasswordPolicyBroker.processAuthenticationException(wrong));
		String expired = user(-DAY);
		// Uses up all GRACE_LOGINS binds, so the next count exceeds the limit and the server
		// answers invalid credentials with "password expired!".
		for (int i = 0; i < StandInDirectory.GRACE_LOGINS; i++) {
			logon("sun", expired);
		}
		AuthenticationException noGrace = assertThrows(AuthenticationException.class, () -> logon("sun", expired));
		assertEquals("The password has expired.", PasswordPolicyBroker.processAuthenticationException(noGrace));
	}
}
