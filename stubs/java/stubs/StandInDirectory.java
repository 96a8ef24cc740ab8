/*
 * Stand-in for the directory server (a sun- or ibm-style directory with a password policy), which cannot be had
 * here. The UnboundID in-memory server does the LDAP protocol, the entries and the password check; this class adds
 * only the password policy answers that the library reads, computed from the bound entry on each bind.
 */
package stubs;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class StandInDirectory extends InMemoryOperationInterceptor {

	public static final String SUN_EXPIRED_OID = "2.16.840.1.113730.3.4.4";
	public static final String SUN_EXPIRING_OID = "2.16.840.1.113730.3.4.5";
	public static final String IBM_POLICY_OID = "1.3.6.1.4.1.42.2.27.8.5.1";

	/** Stand-in settings: a password expiring within the window warns; an expired one allows this many binds. */
	public static final long WARNING_WINDOW_MILLIS = 7L * 24 * 60 * 60 * 1000;
	public static final int GRACE_LOGINS = 3;

	/** Request property: TRUE for an ibm-style bind, FALSE for a sun-style one, unset without policy controls. */
	private static final String IBM_STYLE = "ibm style";

	private final Map<String, Integer> graceLoginsUsed = new ConcurrentHashMap<>();
	private InMemoryDirectoryServer server;

	/** Starts the stand-in on localhost with the entries of the LDIF file; port 0 takes a free port. */
	public static InMemoryDirectoryServer start(int port, String ldifPath) throws LDAPException {
		StandInDirectory policy = new StandInDirectory();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.addInMemoryOperationInterceptor(policy);
		policy.server = new InMemoryDirectoryServer(config);
		policy.server.importFromLDIF(true, ldifPath);
		policy.server.startListening();
		return policy.server;
	}

	/** Arguments: the port, and optionally an LDIF file instead of stubs/directory.ldif. */
	public static void main(String[] args) throws LDAPException {
		InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/directory.ldif");
		System.out.println("Stand-in directory listening on ldap://localhost:" + server.getListenPort() + " until stopped");
	}

	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
		SimpleBindRequest bind = request.getRequest();
		if (bind.hasControl(IBM_POLICY_OID)) {
			// The in-memory server refuses a critical control that it does not know.
			request.setRequest(bind.duplicate(Arrays.stream(bind.getControls())
					.filter(c -> !c.getOID().equals(IBM_POLICY_OID)).toArray(Control[]::new)));
			request.setProperty(IBM_STYLE, Boolean.TRUE);
		} else if (bind.hasControl(SUN_EXPIRED_OID) || bind.hasControl(SUN_EXPIRING_OID)) {
			request.setProperty(IBM_STYLE, Boolean.FALSE);
		}
	}

	@Override
	public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
		Boolean ibm = (Boolean) result.getProperty(IBM_STYLE);
		BindResult bound = result.getResult();
		if (ibm == null || bound.getResultCode() != ResultCode.SUCCESS) {
			return;
		}
		Entry entry;
		try {
			entry = server.getEntry(result.getRequest().getBindDN());
		} catch (LDAPException e) {
			return;
		}
		Date expiration = entry == null ? null : entry.getAttributeValueAsDate("passwordexpirationtime");
		if (expiration == null) {
			return;
		}
		long millisLeft = expiration.getTime() - System.currentTimeMillis();
		Control control;
		if (millisLeft > WARNING_WINDOW_MILLIS) {
			return;
		} else if (millisLeft > 0) {
			control = ibm ? ibmWarning((byte) 0x80, (int) (millisLeft / 1000)) : new Control(SUN_EXPIRING_OID);
		} else {
			int used = graceLoginsUsed.merge(entry.getDN(), 1, Integer::sum);
			if (used > GRACE_LOGINS) {
				result.setResult(new BindResult(bound.getMessageID(), ResultCode.INVALID_CREDENTIALS, "password expired!", null, null, null));
				return;
			}
			control = ibm ? ibmWarning((byte) 0x81, GRACE_LOGINS - used) : new Control(SUN_EXPIRED_OID);
		}
		result.setResult(new BindResult(bound.getMessageID(), bound.getResultCode(), bound.getDiagnosticMessage(),
				bound.getMatchedDN(), bound.getReferralURLs(), new Control[] {control}));
	}

	/** SEQUENCE { warning 0x80 { choice { INTEGER } } }, each tagged value holding a complete inner element. */
	private static Control ibmWarning(byte choice, int value) {
		ASN1Element warning = new ASN1Element(choice, new ASN1Integer(value).encode());
		ASN1Sequence sequence = new ASN1Sequence(new ASN1Element((byte) 0x80, warning.encode()));
		return new Control(IBM_POLICY_OID, false, new ASN1OctetString(sequence.encode()));
	}
}
