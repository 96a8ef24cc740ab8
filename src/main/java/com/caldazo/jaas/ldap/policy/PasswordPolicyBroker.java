package com.caldazo.jaas.ldap.policy;

import com.sun.jndi.ldap.BasicControl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.Control;
import javax.naming.ldap.ControlFactory;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

import netscape.ldap.ber.stream.BERElement;
import netscape.ldap.ber.stream.BEREnumerated;
import netscape.ldap.ber.stream.BERInteger;
import netscape.ldap.ber.stream.BERSequence;
import netscape.ldap.ber.stream.BERTag;
import netscape.ldap.ber.stream.BERTagDecoder;

/**
 * 
 * Utility class to search and process LDAP password policy response controls.  This utility requires the <code>InitialLdapContext</code> since it uses
 * ldap controls.
 * 
 *
 */

public class PasswordPolicyBroker {
	
	private static Map<String, String> ldapErrorMap = null;
	private static final String LDAP_ERROR_PREFIX = "[LDAP: error code ";
	private static final String LDAP_ERROR_SUFFIX = "]";
	private static final String LDAP_VENDOR_SUN = "sun";
	private static final String LDAP_VENDOR_IBM = "ibm";
	private static final int LDAP_VENDOR_SUN_INT = 0;
	private static final int LDAP_VENDOR_IBM_INT = 1;
	private Integer vendor = null;
	private static Map<String, Integer> supportedVendors = null;
	private static final String UID_PREFIX = "uid=";
	private static final String SECURITY_AUTH_PATTERN = "com.caldazo.security.auth.pattern";	
	private static final String SECURITY_AUTH_LDAP_VENDOR = "com.caldazo.security.auth.ldap.vendor";
	private static final String NAME_PLACE_HOLDER = "{0}";
	private static final String DEFAULT_LDAP_VENDOR = LDAP_VENDOR_SUN;
	
	static {
		// Order matters: lookup takes the first key that prefixes the message, so "49 - password
		// expired" must stay ahead of "49 -". Swapped, an expired password would be reported as an
		// invalid user or password.
		ldapErrorMap = new LinkedHashMap<String, String>();
		ldapErrorMap.put("32 -", "The user cannot be found.");
		ldapErrorMap.put("49 - password expired", "The password has expired.");		
		ldapErrorMap.put("49 -", "The user or password is invalid.");
		ldapErrorMap.put("50 -", "No required privilege.");
		ldapErrorMap.put("51 -", "LDAP service not available.");
		
		supportedVendors = new HashMap<String, Integer>();
		supportedVendors.put(LDAP_VENDOR_SUN, LDAP_VENDOR_SUN_INT);	
		supportedVendors.put(LDAP_VENDOR_IBM, LDAP_VENDOR_IBM_INT);
	}

	public PasswordPolicyBroker(String vendor) {
		this.vendor = supportedVendors.get(vendor.toLowerCase());
		if (this.vendor == null) {
			throw new IllegalArgumentException("Unsupported LDAP vendor: " + vendor);
		}
	}

	/**
	 * Process the password policies as part of the authentication.  This method uses the {@link InitialLdapContext}
	 * and the associated LDAP controls to process the password status.
	 * 
	 * @param props -- the ldap environment and logon properties
	 * @param user -- the user id the user enters at logon
	 * @param pwd -- the password the user enters at logon
	 * @return {@link PasswordPolicyResponse} instance
	 * @throws NamingException
	 */
	
	public static PasswordPolicyResponse connect(Properties props, String user, String pwd) throws NamingException {
		return connect(props, user, pwd, null);
	}
	
	/**
	 * With null props, nothing is contacted and a response reporting no expiry state is returned.
	 * A failed bind propagates from the context constructor as NamingException.
	 */
	public static PasswordPolicyResponse connect(Properties props, String user, String pwd, String domain) throws NamingException {
		
		PasswordPolicyResponse pwdResponse = new PasswordPolicyResponse();
		
		if (props != null) {			
			
			String jndiUser = makeJndiName(props, user, domain);
			
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(Context.INITIAL_CONTEXT_FACTORY));
			env.put(Context.PROVIDER_URL, props.getProperty("com.caldazo.security.auth.server"));
			env.put(Context.SECURITY_AUTHENTICATION, props.getProperty(Context.SECURITY_AUTHENTICATION));
			env.put(Context.SECURITY_PRINCIPAL, jndiUser);
			env.put(Context.SECURITY_CREDENTIALS, pwd);
			
			InitialLdapContext ctx = null;
			
			try {
				
	            // The vendor defaults to "sun" and is matched case-insensitively. Any other name
	            // makes the constructor throw IllegalArgumentException.
	            String vendor = props.getProperty(SECURITY_AUTH_LDAP_VENDOR, DEFAULT_LDAP_VENDOR);
	            PasswordPolicyBroker broker = new PasswordPolicyBroker(vendor);
	            ctx = broker.connect(env); 
	            pwdResponse = broker.processControls(ctx, jndiUser);

			} finally {
				// A failure on close is swallowed so that it cannot hide the response or an
				// exception already thrown.
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException e) {
						
					}
					ctx = null;
				}
			}
		}
		
		return pwdResponse;
	}
	
	public static String makeJndiName(Properties props, String user, String domain) {
		
		String jndiUser = null;
		if (domain == null) {
			jndiUser = props.getProperty(SECURITY_AUTH_PATTERN, "");
		} else {
			jndiUser = UID_PREFIX + NAME_PLACE_HOLDER + "," + domain;
		}
		
		int index = jndiUser.indexOf(NAME_PLACE_HOLDER);
		// With no placeholder (including the empty default pattern), the user string is the
		// principal as typed, unescaped.
		if (index == -1) {
			jndiUser = user;
		} else {
			// The 3 skips the "{0}" placeholder. The user is escaped with Rdn.escapeValue so that
			// commas or plus signs in it cannot add RDNs. For example, "uid={0},ou=people" with
			// user "a,b" gives "uid=a\,b,ou=people".
			jndiUser = jndiUser.substring(0, index) + Rdn.escapeValue(user) + jndiUser.substring(index + 3);
		}
		
		return jndiUser;
	}
	
	public static String processAuthenticationException(AuthenticationException e) {
	
		String msg = e.getMessage();
		if (msg == null) {
			msg = "";
		}
		
		if (msg.startsWith(LDAP_ERROR_PREFIX) && msg.endsWith(LDAP_ERROR_SUFFIX)) {
			// This strips the wrapper so that "[LDAP: error code 49 - Invalid Credentials]"
			// becomes "49 - Invalid Credentials" and can match a map key. A message with no
			// matching key is returned as it stands after stripping; a null message becomes "".
			msg = msg.substring(LDAP_ERROR_PREFIX.length(), msg.length() - 1);
		}
		
		Iterator<String> iter = ldapErrorMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (msg.startsWith(key)) {
				msg = ldapErrorMap.get(key);
				break;
			}
		}
		
		return msg;
	}
	
	
	public InitialLdapContext connect(Hashtable<String, String> env) throws NamingException {
		
		// This must run before the context is built, because the control factory named in env is
		// what turns the bind's response controls into TDSPasswordPolicyResponseControl.
		addExtraEnvironmentProperties(env);
		return new InitialLdapContext(env, getControls());
	}
	
	public void addExtraEnvironmentProperties(Hashtable<String, String> env) throws NamingException {		
		
		if (this.vendor == LDAP_VENDOR_IBM_INT) {
            env.put("java.naming.factory.control", TDSResponseControlFactory.class.getName());
        }
	}
	
	public Control[] getControls() {
		
		if (this.vendor == LDAP_VENDOR_IBM_INT) {
            // Critical means a server that does not recognise the OID must fail the bind instead
            // of ignoring the control.
            return new Control[] {new TDSPasswordPolicyRequestControl(true)};
        } else if (this.vendor == LDAP_VENDOR_SUN_INT) {
        	// Both controls carry only an OID and no value; the server answers by returning
        	// response controls with the same OIDs.
        	return new Control[] {
    			new BasicControl(SunPasswordPolicyRequestContorl.PWD_EXPIRED_OID),
    			new BasicControl(SunPasswordPolicyRequestContorl.PWD_EXPIRING_OID)
    			};
        } else {
        	throw new IllegalStateException("Unsupported vendor");
        }
		
		
	}
	
	public PasswordPolicyResponse processControls(InitialLdapContext ctx, String jndiUser) throws NamingException {
		PasswordPolicyResponse pwdResponse = new PasswordPolicyResponse(); 
		if (this.vendor == LDAP_VENDOR_IBM_INT) {
			// The vendor is fixed to 0 or 1 by the constructor, so exactly one branch runs.
			pwdResponse = TDSPasswordPolicyResponseControl.processControls(ctx);
		} 
		if (this.vendor == LDAP_VENDOR_SUN_INT)	 {
			pwdResponse = SunPasswordPolicyResponseContorl.processControls(ctx, jndiUser);
		}
		return pwdResponse;
	}

	/**
	 * Represents a password policy request control
	 * (1.3.6.1.4.1.42.2.27.8.5.1).
	 */
	public static class TDSPasswordPolicyRequestControl implements Control {

		private static final long serialVersionUID = 1L;

		/**
		 * The password policy request control OID.
		 */
		public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1"; //$NON-NLS-1$

		private boolean critical;

		/**
		 * Initializes a password policy request control as noncritical.
		 */
		public TDSPasswordPolicyRequestControl() {
			this(false);
		}

		/**
		 * Initializes a password policy request control with the specified
		 * criticality.
		 * @param critical the criticality of the control.
		 */
		public TDSPasswordPolicyRequestControl(boolean critical) {
			setCritical(critical);
		}

		/**
		 * @see javax.naming.ldap.Control#getID()
		 */
		public String getID() {
			return OID;
		}

		/**
		 * @see javax.naming.ldap.Control#isCritical()
		 */
		public boolean isCritical() {
			return this.critical;
		}

		/**
		 * Sets this control's criticality.
		 * @param critical the criticality of the control.
		 */
		public void setCritical(boolean critical) {
			this.critical = critical;
		}

		/**
		 * @see javax.naming.ldap.Control#getEncodedValue()
		 */
		public byte[] getEncodedValue() {
			// The request carries only the OID and no value.
			return null;
		}
	}

	/**
	 * Represents a password policy response control
	 * (1.3.6.1.4.1.42.2.27.8.5.1).
	 * 
	 * PasswordPolicyResponse ::= SEQUENCE OF CHOICE {
	 *   warning [0] CHOICE {
	 *     timeBeforeExpiration [0] INTEGER (0 .. maxInt),
	 *     graceLoginsRemaining [1] INTEGER (0 .. maxInt)
	 *   }
	 *   error [1] ENUMERATED {
	 *     passwordExpired (0),
	 *     accountLocked (1),
	 *     changeAfterReset (2),
	 *     passwordModNotAllowed (3),
	 *     mustSupplyOldPassword (4),
	 *     insufficientPasswordQuality (5),
	 *     passwordTooShort (6),
	 *     passwordTooYoung (7),
	 *     passwordInHistory (8)
	 *   }
	 * }
	 */
	public static class TDSPasswordPolicyResponseControl extends TDSPasswordPolicyRequestControl {

		private static final long serialVersionUID = 1L;

		/**
		 * Error code if the response control contains no error element.
		 */
		public static final int ERROR_NONE = -1;

		/**
		 * Warnings default value indicator.
		 */
		public static final int WARNINGS_DEFAULT = -1;

		private static final int CTRL_WARNING = 0;

		private static final int CTRL_ERROR = 1;

		private static final int CTRL_WARNING_TIME_B4_EXPIRATION = 0;

		private static final int CTRL_WARNING_GRACE_LOGINS_REMAINING = 1;

		private byte[] encodedValue;

		private int timeBeforeExpiration;

		private int graceLoginsRemaining;

		private boolean pwdExpiring;

		private boolean pwdExpired;

		private int errorCode;

		private static final String[] errorText = new String[] {
				"password has expired",
				"account is locked",
				"change after reset",
				"password modification not allowed",
				"must supply old password",
				"invalid password syntax",
				"password too short",
				"password too young",
				"password in history"
		};

		/** Initializes an empty password policy response control. */
		public TDSPasswordPolicyResponseControl() {
			this.timeBeforeExpiration = WARNINGS_DEFAULT;
			this.graceLoginsRemaining = WARNINGS_DEFAULT;
			this.pwdExpiring = false;
			this.pwdExpired = false;
			this.errorCode = ERROR_NONE;
		}

		/** 
		 * Returns whether the password is about to expire
		 * 
		 * @return password expiring
		 */
		public boolean isPwdExpiring() {
	    	return this.pwdExpiring;
	    }    

		/** 
		 * Returns is the password expired
		 * 
		 * @return password expired
		 */
		public boolean isPwdExpired() {
	    	return this.pwdExpired;
	    }    

	    /**
	     * Returns the number of grace logins remaining.
	     * @return the number of grace logins remaining or
	     *         {@link #WARNINGS_DEFAULT}.
	     */
	    public int getGraceLoginsRemaining() {
	    	return this.graceLoginsRemaining;
	    }

	    /**
	     * Sets the number of grace logins remaining.
	     * @param graceLoginsRemaining the number of grace logins remaining.
	     */
	    protected void setGraceLoginsRemaining(int graceLoginsRemaining) {
	    	// Grace logins and time before expiration exclude each other: whichever warning
	    	// element is decoded last decides which flag is set.
	    	this.pwdExpired = true;
	    	this.pwdExpiring = false;
	    	this.graceLoginsRemaining = graceLoginsRemaining;
	    }

	    /**
	     * Returns the number of seconds remaining before the password expires.
	     * @return the number of seconds remaining before the password expires or
	     *         {@link #WARNINGS_DEFAULT}.
	     */
	    public int getTimeBeforeExpiration() {
	    	return this.timeBeforeExpiration;
	    }

	    /**
	     * Sets the number of seconds remaining before the password expires.
	     * @param timeBeforeExpiration the number of seconds remaining before
	     * the password expires.
	     */
	    protected void setTimeBeforeExpiration(int timeBeforeExpiration) {
	    	this.pwdExpired = false;
	    	this.pwdExpiring = true;
	    	this.timeBeforeExpiration = timeBeforeExpiration;
	    }

	    /**
	     * @see javax.naming.ldap.Control#getEncodedValue()
	     */
	    public byte[] getEncodedValue() {
	    	return this.encodedValue;
	    }

	    /**
	     * Sets this control's encoded value.
	     * @param value the encoded OCTET STRING of the control.
	     */
	    protected void setEncodedValue(byte[] value) {
	    	this.encodedValue = value;
	    }

	    /**
	     * Returns the password policy error code.
	     * @return the password policy error code or {@link #ERROR_NONE}.
	     */
	    public int getErrorCode() {
	    	return this.errorCode;
	    }

	    /**
	     * Sets the password policy error code.
	     * @param code the password policy error code.
	     */
	    protected void setErrorCode(int code) {
	    	this.errorCode = code;
	    }

	    /**
	     * Indicates whether the password policy control contains an error.
	     * @return <code>true</code> if the password policy control contains an
	     * error; <code>false</code> otherwise.
	     */
	    public boolean hasError() {
	    	return (getErrorCode() != ERROR_NONE);
	    }

	    /**
	     * Indicates whether the password policy control contains a warning.
	     * @return <code>true</code> if the password policy control contains a
	     * warning; <code>false</code> otherwise.
	     */
	    public boolean hasWarning() {
	    	return ((this.graceLoginsRemaining != WARNINGS_DEFAULT) ||
	    			(this.timeBeforeExpiration != WARNINGS_DEFAULT));
	    }

	    /**
	     * Returns a textual representation of the response control.
	     * @return a descriptive string.
	     */
	    public String toString() {
	    	StringBuffer sb = new StringBuffer("PasswordPolicyResponseControl"); //$NON-NLS-1$
	    	if (hasError())
	    		sb.append(", error: " + errorText[this.errorCode]); //$NON-NLS-1$
	    	if (this.graceLoginsRemaining != WARNINGS_DEFAULT)
	    		sb.append(", warning: " + this.graceLoginsRemaining + " grace logins remain");
	    	if (this.timeBeforeExpiration != WARNINGS_DEFAULT) {
	    		sb.append(", warning: time before expiration is " + //$NON-NLS-1$
	    				this.timeBeforeExpiration);
	    		Calendar now = Calendar.getInstance();
	    		// Seconds are added to now; for example, 86400 prints the moment one day from now.
	    		now.add(Calendar.SECOND, this.timeBeforeExpiration);
	    		sb.append(", which is " + now.getTime().toString()); //$NON-NLS-1$
	    	}
	    	if (!hasError() && !hasWarning())
	    		sb.append(" (no error, no warning)"); //$NON-NLS-1$
	    	return sb.toString();
	    }

	    /** Reads one element of the decoded response sequence into this control. */
	    public void handleSequenceElement(BERElement element) {

	    	BERTag tag = (BERTag)element;

	    	// XOR with 0x80 clears the context-specific class bit, so tag 0x80 gives 0 (warning)
	    	// and 0x81 gives 1 (error).
	    	if ((tag.getTag() ^ 0x80) == CTRL_WARNING) {
	    		BERSequence sequence = (BERSequence)tag.getValue();
	    		// The warning holds a single choice, so only element 0 is read. Every tagged value
	    		// is decoded as a sequence by TDSSpecificTagDecoder, so the integer is element 0
	    		// of the inner sequence.
	    		BERTag elem = (BERTag)sequence.elementAt(0);
	    		sequence = (BERSequence)elem.getValue();
	    		BERInteger intValue = (BERInteger)sequence.elementAt(0);
	    		if ((elem.getTag() ^ 0x80) == CTRL_WARNING_TIME_B4_EXPIRATION) {
	    			setTimeBeforeExpiration(intValue.getValue());
	    		}
	    		if ((elem.getTag() ^ 0x80) == CTRL_WARNING_GRACE_LOGINS_REMAINING) {
	    			setGraceLoginsRemaining(intValue.getValue());
	    		}
	    	}

	    	if ((tag.getTag() ^ 0x80) == CTRL_ERROR) {
	    		BERSequence sequence = (BERSequence)tag.getValue();
	    		BEREnumerated berenum = (BEREnumerated)sequence.elementAt(0);
	    		setErrorCode(berenum.getValue());
	    	}
	    }
	    
	    /**
	     * If there are no response controls, all fields keep their defaults: not expired, not
	     * expiring, and -1.
	     */
	    public static PasswordPolicyResponse processControls(InitialLdapContext ctx) throws NamingException {
	    	PasswordPolicyResponse pwdResponse = new PasswordPolicyResponse();
			
			Control[] ctrls = ctx.getResponseControls();
			
			if (ctrls != null && ctrls.length > 0) {
				
				for (int i = 0; i < ctrls.length; i++) {
					
					// Only the first password policy control is used, and only its expiry state is
					// copied; its error code does not reach the response.
					if (ctrls[i] instanceof TDSPasswordPolicyResponseControl) {
						
						TDSPasswordPolicyResponseControl ctrl = (TDSPasswordPolicyResponseControl)ctrls[i];

						if (ctrl.isPwdExpired()) {
							pwdResponse.setGraceLoginsRemaining(ctrl.getGraceLoginsRemaining());
							pwdResponse.setPwdExpired(true);
						}

						if (ctrl.isPwdExpiring()) {
							pwdResponse.setPwdExpiring(true);
							Calendar expireDate = Calendar.getInstance();
							// This turns the relative seconds into an absolute epoch-millisecond
							// time, which PasswordPolicyResponse.toString turns into days.
							expireDate.add(Calendar.SECOND, ctrl.getTimeBeforeExpiration());	
							pwdResponse.setPwdExpirationDate(expireDate.getTimeInMillis());
						}
						break;
					}
				}	
			}
			
			return pwdResponse;
	    }
	}

	/** Creates password policy response controls from the server's response. */
	public static class TDSResponseControlFactory extends javax.naming.ldap.ControlFactory {
		/**
		 * Attempts to process the encoded response control value and return a
		 * control.
		 * @param ctl An non-null control from the LDAP server.
		 * @return <code>null</code> if this factory cannot create the
		 * control from <code>ctl</code>. 
		 */
		public Control getControlInstance(Control ctl) {
			Control result = null;
			// Returning null for any other OID lets JNDI try its other factories for that control.
			if (ctl.getID().equals(TDSPasswordPolicyRequestControl.OID)) {
				try {
					TDSPasswordPolicyResponseControl rctl = new TDSPasswordPolicyResponseControl();
					// A control with no value still yields a response control, holding the default
					// -1 and no-error values.
					if (ctl.getEncodedValue() != null) {
						rctl.setEncodedValue(ctl.getEncodedValue());
						// bytesRead is the out parameter in which the decoder reports the count of
						// bytes it consumed.
						int[] bytesRead = { 0 };
						BERSequence seq = (BERSequence)BERElement.getElement(
								new TDSSpecificTagDecoder(),
								new ByteArrayInputStream(ctl.getEncodedValue()),
								bytesRead);
						for (int i=0; i<seq.size(); i++)
							rctl.handleSequenceElement(seq.elementAt(i));
					}
					result = rctl;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		/** Decodes every application specific tag as a sequence. */
		private static class TDSSpecificTagDecoder extends BERTagDecoder {
			/**
			 * Every tag is read as a sequence with implicit cleared, which is why
			 * handleSequenceElement casts each tag value to BERSequence.
			 */
			public BERElement getElement(BERTagDecoder decoder, int tag,
					InputStream stream, int[] bytes_read,
					boolean[] implicit) throws IOException {
				BERElement element =
					new BERSequence(decoder, stream, bytes_read);
				implicit[0] = false;
				return element;
			}
		}
	}

	public static class SunPasswordPolicyRequestContorl {
		
		public static final String PWD_EXPIRED_OID = "2.16.840.1.113730.3.4.4";
		public static final String PWD_EXPIRING_OID = "2.16.840.1.113730.3.4.5";
		public static final String ATTR_PWD_EXPIRATION_TIME = "passwordexpirationtime";
		
	}

	public static class SunPasswordPolicyResponseContorl extends SunPasswordPolicyRequestContorl {
		
		public static PasswordPolicyResponse processControls(InitialLdapContext ctx, String jndiUser) throws NamingException {
			
			PasswordPolicyResponse pwdResponse = new PasswordPolicyResponse();
			
			Control[] ctrls = ctx.getResponseControls();
			
			if (ctrls != null && ctrls.length > 0) {
				
				for (int i = 0; i < ctrls.length; i++) {
				
					// Only the presence of these OIDs is used; any control value is ignored.
					if (ctrls[i].getID().equals(SunPasswordPolicyRequestContorl.PWD_EXPIRED_OID)) {
						pwdResponse.setPwdExpired(true);
					} else if (ctrls[i].getID().equals(SunPasswordPolicyRequestContorl.PWD_EXPIRING_OID)) {
						pwdResponse.setPwdExpiring(true);
					}
				}
			}
			
			// The expiration time comes from the bound user's own entry, read through the same
			// context. A failure to read it propagates as NamingException.
			if (jndiUser != null) {
			
				Attributes attrs = ctx.getAttributes(jndiUser, new String[] {SunPasswordPolicyRequestContorl.ATTR_PWD_EXPIRATION_TIME});
				Attribute attr = attrs.get(SunPasswordPolicyRequestContorl.ATTR_PWD_EXPIRATION_TIME);
				
				if (attr != null && attr.size() > 0) {
					Object value = attr.get(0);
					if (value != null) {
						// A value not in the 15-character "...Z" form leaves the date at 0, which
						// differs from -1 (never set).
						pwdResponse.setPwdExpirationDate(value.toString());
					}
				}
			}

			return pwdResponse;
		}
		
		
	}
}
