/*
 * With no password token configured, any password is refused, and once IP authentication is
 * switched off even a listed address is refused.
 */
package com.melnenix.util.aconsole;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SecurityNoTokenTest
{
   @Test
   public void noTokenRefusesAnyPasswordAndIpAuthCanBeOff() throws Exception
   {
      AdminConfig.getInstance().setProperty("aconsole.security.ipauth", "false");

      assertFalse(Security.authenticated("anything".toCharArray()));
      assertFalse(Security.authenticated(new String[] { "127.0.0.1" }));
   }
}
