package com.melnenix.util.aconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityNoTokenTest
{
   @Test
   public void noTokenAllowsAnyPasswordAndIpAuthCanBeOff() throws Exception
   {
      AdminConfig.getInstance().setProperty("aconsole.security.ipauth", "false");

      assertTrue(Security.authenticated("anything".toCharArray()));
      assertFalse(Security.authenticated(new String[] { "127.0.0.1" }));
   }
}
