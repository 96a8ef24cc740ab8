/*
 * Exercises static helpers of PasswordPolicyBroker without a directory: building the bind name,
 * turning LDAP authentication errors into logon-screen text, calling connect without properties or
 * with an unknown vendor, and decoding TDS password policy response controls through
 * TDSResponseControlFactory. Each test builds its own inputs and shares no state.
 */
package com.caldazo.jaas.ldap.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.ldap.BasicControl;

import org.junit.jupiter.api.Test;

import com.caldazo.jaas.ldap.policy.PasswordPolicyBroker.TDSPasswordPolicyRequestControl;
import com.caldazo.jaas.ldap.policy.PasswordPolicyBroker.TDSPasswordPolicyResponseControl;
import com.caldazo.jaas.ldap.policy.PasswordPolicyBroker.TDSResponseControlFactory;

class PasswordPolicyBrokerTest {

	@Test
	void makeJndiNameFillsPatternOrDomain() {
		Properties props = new Properties();
		// Without a pattern property, the user name is expected back unchanged, comma included.
		assertEquals("a,b", PasswordPolicyBroker.makeJndiName(props, "a,b", null));
		props.setProperty("com.caldazo.security.auth.pattern", "uid={0},ou=people,dc=example,dc=com");
		// With a pattern, the user fills {0} and its comma is escaped with a backslash, so it
		// stays inside the uid value and does not start another RDN.
		assertEquals("uid=a\\,b,ou=people,dc=example,dc=com", PasswordPolicyBroker.makeJndiName(props, "a,b", null));
		// A domain argument takes the place of the pattern's base, giving uid= plus the user, then
		// the domain.
		assertEquals("uid=bob,o=acme", PasswordPolicyBroker.makeJndiName(props, "bob", "o=acme"));
	}

	@Test
	void processAuthenticationExceptionMapsLdapCodes() {
		// A code 49 text that mentions an expired password gets its own sentence, and other code
		// 49 texts get the invalid-credentials sentence.
		assertEquals("The password has expired.", PasswordPolicyBroker.processAuthenticationException(
				new AuthenticationException("[LDAP: error code 49 - password expired!]")));
		assertEquals("The user or password is invalid.", PasswordPolicyBroker.processAuthenticationException(
				new AuthenticationException("[LDAP: error code 49 - Invalid Credentials]")));
		// Any other code comes back as the text after "error code ".
		assertEquals("53 - Unwilling To Perform", PasswordPolicyBroker.processAuthenticationException(
				new AuthenticationException("[LDAP: error code 53 - Unwilling To Perform]")));
		assertEquals("", PasswordPolicyBroker.processAuthenticationException(new AuthenticationException()));
	}

	@Test
	void connectWithoutPropsOrWithUnknownVendor() throws Exception {
		assertEquals("Password is ok.", PasswordPolicyBroker.connect(null, "bob", "secret").toString());
		Properties props = new Properties();
		props.setProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		props.setProperty("com.caldazo.security.auth.server", "ldap://localhost:1");
		props.setProperty("java.naming.security.authentication", "simple");
		props.setProperty("com.caldazo.security.auth.ldap.vendor", "novell");
		// An unsupported vendor must end in IllegalArgumentException, not in a naming error from
		// the closed port.
		assertThrows(IllegalArgumentException.class, () -> PasswordPolicyBroker.connect(props, "bob", "secret"));
	}

	/**
	 * Narrows the int literals to bytes and wraps them in a non-critical control with the request
	 * control's OID. An empty argument list gives a null value, so the factory also meets a
	 * control with no encoded response.
	 */
	private static TDSPasswordPolicyResponseControl decode(int... bytes) {
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		return (TDSPasswordPolicyResponseControl) new TDSResponseControlFactory().getControlInstance(
				new BasicControl(TDSPasswordPolicyRequestControl.OID, false, bytes.length == 0 ? null : value));
	}

	@Test
	void tdsFactoryDecodesWarningsAndErrors() {
		TDSPasswordPolicyResponseControl expiring = decode(0x30, 0x08, 0x80, 0x06, 0x80, 0x04, 0x02, 0x02, 0x01, 0x2c);
		assertTrue(expiring.isPwdExpiring());
		assertEquals(300, expiring.getTimeBeforeExpiration());
		assertTrue(expiring.toString().startsWith("PasswordPolicyResponseControl, warning: time before expiration is 300, which is "));

		TDSPasswordPolicyResponseControl expired = decode(0x30, 0x0c, 0x80, 0x05, 0x81, 0x03, 0x02, 0x01, 0x02, 0x81, 0x03, 0x0a, 0x01, 0x00);
		assertTrue(expired.isPwdExpired());
		assertEquals(2, expired.getGraceLoginsRemaining());
		assertEquals(0, expired.getErrorCode());
		// An error and a warning can come in one control, and toString lists the error first.
		assertEquals("PasswordPolicyResponseControl, error: password has expired, warning: 2 grace logins remain", expired.toString());

		TDSPasswordPolicyResponseControl empty = decode();
		assertFalse(empty.isPwdExpired() || empty.isPwdExpiring() || empty.hasError());
		assertEquals("PasswordPolicyResponseControl (no error, no warning)", empty.toString());

		// The factory returns null for a control with any other OID.
		assertNull(new TDSResponseControlFactory().getControlInstance(new BasicControl("1.2.3.4")));
	}
}
