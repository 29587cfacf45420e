/*
 * With no settings changed, Security.authenticated checks each address against its default allowed
 * list: three listed addresses pass and one from a neighbouring range is refused.
 */
package com.melnenix.util.aconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecurityDefaultsTest
{
   @Test
   public void defaultAddressListMatchesOnlyItsOwnAddresses()
   {
      assertTrue(Security.authenticated(new String[] { "127.0.0.1" }));
      assertTrue(Security.authenticated(new String[] { "10.10.4.5" }));
      assertTrue(Security.authenticated(new String[] { "203.0.113.8" }));
      // a neighbouring range
      assertFalse(Security.authenticated(new String[] { "10.100.4.5" }));
   }
}
