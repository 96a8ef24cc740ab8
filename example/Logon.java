import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.AuthenticationException;

import com.caldazo.jaas.ldap.policy.PasswordPolicyBroker;

/** A caller's part: checks a logon and prints the text for the logon screen. Arguments: user password [domain] */
public class Logon {

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("example/logon.properties")) {
			props.load(in);
		}
		try {
			System.out.println(PasswordPolicyBroker.connect(props, args[0], args[1], args.length > 2 ? args[2] : null));
		} catch (AuthenticationException e) {
			System.out.println(PasswordPolicyBroker.processAuthenticationException(e));
		}
	}
}
