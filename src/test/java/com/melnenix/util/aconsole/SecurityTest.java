/*
 * Sets an allowed-address pattern and a password token in AdminConfig. It then checks that one
 * matching address in an array is enough, and that the password check is case-sensitive.
 */
package com.melnenix.util.aconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityTest
{
   @Test
   public void checksAddressesAndPasswordToken() throws Exception
   {
      // set before Security reads them; the token is what Security.main prints for "secret"
      AdminConfig.getInstance().setProperty("aconsole.security.allowed.ips", "127\\.0\\.0\\.1|10\\.1\\..*");
      AdminConfig.getInstance().setProperty("aconsole.security.token",
            "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b");

      // A null entry and a non-matching address are passed over, because one later entry matches
      // the pattern.
      assertTrue(Security.authenticated(new String[] { null, "192.168.0.1", "10.1.2.3" }));
      // Neither address matches; the pattern's escaped dots match only dots, so the second entry's
      // prefix differs from the one the pattern requires.
      assertFalse(Security.authenticated(new String[] { "192.168.0.1", "10.10.2.3" }));
      assertTrue(Security.authenticated("secret".toCharArray()));
      assertFalse(Security.authenticated("Secret".toCharArray()));
   }
}
