package com.melnenix.util.aconsole;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * Access checks for AdminConsole, by client IP address or by a password
 * compared against a configured hashed token.
 */
public class Security {
	
	private final static String ALGORITHM = AdminConfig.getInstance().getStringParameter(
		"aconsole.security.algorithm", "SHA-256");
	private final static String encryptedToken = AdminConfig
		.getInstance().getStringParameter("aconsole.security.token", null);
	private final static boolean allowAuthByIp = AdminConfig
		.getInstance().getBooleanParameter("aconsole.security.ipauth", true);
	private final static String allowedIps = AdminConfig
		.getInstance().getStringParameter("aconsole.security.allowed.ips", 
										  "127\\.0\\.0\\.1" +			// localhost
										  "|10\\.10\\..*" +
										  "|203\\.0\\.113\\.1" +
										  "|203\\.0\\.113\\.2" +
										  "|203\\.0\\.113\\.3" +
										  "|203\\.0\\.113\\.4" +
										  "|203\\.0\\.113\\.5" +
										  "|203\\.0\\.113\\.6" +
										  "|203\\.0\\.113\\.7" +
										  "|203\\.0\\.113\\.8"
										 );
	// Compiled once from the allowed IP list
	private static volatile Pattern ipPattern = Pattern.compile(allowedIps);
	  
	/**
	 * Check whether any of the given client IP addresses is allowed to access AdminConsole.
	 *  
	 * @param ips The IP addresses of the client
	 * @return true, if IP authentication is enabled and one of the addresses matches
	 */
	public static boolean authenticated(String[] ips) {
		boolean authenticated = false;
		if (allowAuthByIp) {
			for (int i = 0; !authenticated && i < ips.length; i++) {
				String ip = ips[i];
				authenticated = ip != null ? ipPattern.matcher(ip).matches() : false;
			}
		}
		return authenticated;
	}
	
	/**
	 * Check whether the password allows the client to access AdminConsole.
	 * If no token is configured, access is denied.
	 *
	 * @param pword The password entered by the user to access AdminConsole
	 * @return true, if the password checked out
	 * @throws GeneralSecurityException thrown if there is a problem hashing the password
	 */
	public static boolean authenticated(char[] pword)
	throws GeneralSecurityException {
		return encryptedToken != null ? MessageDigest.isEqual(encryptedToken.getBytes(),
				encrypt(pword).getBytes()) : false;
	}

	/**
	 * Create a hash of `c` with the configured digest algorithm
	 * 
	 * @param c string to encrypt
	 * @return String representation of the hash.
	 * @throws GeneralSecurityException
	 */
	private static String encrypt(char[] c) throws GeneralSecurityException {
		return Security.encrypt(new String(c).getBytes());
	}

	/**
	 * Create the encrypted token.  This is the method that actually does the work.
	 * 
	 * @param b original string in bytes (platform default encoding)
	 * @return hash
	 * @throws GeneralSecurityException
	 */
	private static String encrypt(byte b[]) throws GeneralSecurityException {
		return new BigInteger(Security.getAlgorithm().digest(b)).toString(16);
	}
	
	private static final MessageDigest getAlgorithm()
			throws GeneralSecurityException {
		return MessageDigest.getInstance(ALGORITHM);
	}

	public static void main(String[] args) {
		Security.usage();
		char[] pword = System.console().readPassword("Password: ");
		try {
			String encrypted = Security.encrypt(pword);
			System.out.println("Encrypted token: " + encrypted);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	private static final void usage() {
		System.out
				.println("This utility will encrypt a password for usage with AdminConsole security.\n");
	}

}
