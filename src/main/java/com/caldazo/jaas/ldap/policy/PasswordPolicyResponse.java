/*
 * Holds the password status that PasswordPolicyBroker's vendor-specific processors fill through
 * the package-private setters, and turns that status into a message for the user at login. Expiry
 * can be stored directly as epoch milliseconds, or parsed from a directory GeneralizedTime string.
 */
package com.caldazo.jaas.ldap.policy;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Simple informational class that stores the status of a password as well as the time when the password expires
 */
public class PasswordPolicyResponse {
	
	/**
	 * -1 means the server reported no grace logins; toString omits the count then.
	 */
	private int graceLoginsRemaining = -1;
	private boolean pwdExpiring = false;
	private boolean pwdExpired = false;
	/**
	 * Epoch milliseconds. It stays -1 until a setter runs, and the String setter leaves 0 when it
	 * rejects its input.
	 */
	private long pwdExpirationDate = -1;
	
	PasswordPolicyResponse() {
	}

    public int getGraceLoginsRemaining() {
        return graceLoginsRemaining;
    }

    void setGraceLoginsRemaining(int graceLoginsRemaining) {
        this.graceLoginsRemaining = graceLoginsRemaining;
    }

    public boolean isPwdExpiring() {
        return pwdExpiring;
    }

    void setPwdExpiring(boolean pwdExpiring) {
        this.pwdExpiring = pwdExpiring;
    }

    public boolean isPwdExpired() {
        return pwdExpired;
    }

    void setPwdExpired(boolean pwdExpired) {
        this.pwdExpired = pwdExpired;
    }

	public long getPwdExpirationDate() {
		return pwdExpirationDate;
	}

	void setPwdExpirationDate(long pwdExpirationDate) {
		this.pwdExpirationDate = pwdExpirationDate;
	}
	
	//passwordexpirationtime: the time when a password will expire, given as a
	//GeneralizedTime value.
	//GeneralizedTime ::= YYYYMMDDHHMMSSZ
	
	void setPwdExpirationDate(String date) {
		// Reset first so that a rejected string clears any earlier value instead of leaving it in
		// place.
		this.pwdExpirationDate = 0;
		if (date == null || date.length() != 15 || !date.endsWith("Z")) {
			return;
		}
		// Builds each field from digit arithmetic on fixed positions; only the length and the
		// trailing Z are checked beforehand.
		int year = (date.charAt(0) - '0') * 1000 + (date.charAt(1) - '0') * 100 + (date.charAt(2) - '0') * 10 + (date.charAt(3) - '0');
		// Subtract one because Calendar months are zero-based.
		int month = (date.charAt(4) - '0') * 10 + (date.charAt(5) - '0') - 1;
		int day = (date.charAt(6) - '0') * 10 + (date.charAt(7) - '0');
		int hour = (date.charAt(8) - '0') * 10 + (date.charAt(9) - '0');
		int min = (date.charAt(10) - '0') * 10 + (date.charAt(11) - '0');
		int sec = (date.charAt(12) - '0') * 10 + (date.charAt(13) - '0');
		
		// UTC because the trailing Z marks the value as UTC.
		Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(year, month, day, hour, min, sec);
		// set(year, ..., sec) leaves the instance's current milliseconds in place, so they are
		// cleared here.
		calendar.set(Calendar.MILLISECOND, 0);
		
		this.pwdExpirationDate = calendar.getTimeInMillis();
	}    

    /**
	 * Return string representation of Password Policy, suitable to be shown to
	 * the user at login.
	 */
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		if (pwdExpired) {
			buffer.append("Your password has expired. ");
			// The check excludes the -1 default, so the count only appears when a value was
			// stored.
			if (graceLoginsRemaining >= 0) {
				buffer.append("You have " + graceLoginsRemaining + " grace ");
				if (graceLoginsRemaining == 1)
					buffer.append("login remaining. ");
				else
					buffer.append("logins remaining. ");
			}
			buffer.append("Please create a new password using the Users and Passwords link on Application Discoverer.");
		} else if (pwdExpiring) {
			double daysLeftInMillis = pwdExpirationDate
					- System.currentTimeMillis();
			// Rounds to whole days: 36 hours gives 1.5, which rounds to 2 days; 12 hours gives
			// 0.5, which rounds to 1 and prints "in a day". An unset date of -1 gives a negative
			// count and falls through to "about to expire".
			long daysLeft = Math.round(daysLeftInMillis / 1000.0 / 60.0 / 60.0 / 24.0);
			if (daysLeft == 1)
				buffer.append("Your password will expire in a day. ");
			else if (daysLeft > 0)
				buffer.append("Your password will expire in " + daysLeft
						+ " days. ");
			else
				buffer.append("Your password is about to expire. ");
			buffer.append("Please change your password using the Users and Passwords link on Application Discoverer.");
		} else
			buffer.append("Password is ok.");
		return buffer.toString();	
	}

}
