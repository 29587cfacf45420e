package com.melnenix.util.etc;

import com.melnenix.util.aconsole.AdminConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An Object that indicates if the software is running on a host in the
 * configured home domain.
 */
public class HomeTest {
  private static final String DEFAULT_HOME_DOMAIN = "home.example";
  private static final String EPASS_HOME_DOMAIN = "epass.home.test.domain";
  /**
   * Both settings are read once at class load; later configuration changes are not seen.
   */
  private static final String homeDomain = AdminConfig.getInstance().getStringParameter(EPASS_HOME_DOMAIN, DEFAULT_HOME_DOMAIN);

  private static final String EPASS_HOME_TEST_ENABLED = "epass.home.test.enabled";
  private static final boolean homeTestEnabled = AdminConfig.getInstance().getBooleanParameter(EPASS_HOME_TEST_ENABLED, true);

  private static volatile Boolean result = null;

  /**
   * Indicates if this code is running in the home domain (result is "true")
   * or not (result is "false").
   *
   * @return true if in the home domain, false otherwise.
   */
  public static final boolean isAtHome() {
    if(homeTestEnabled) {
      // the host lookup runs once and its result is cached
      if(result == null) {
        synchronized(HomeTest.class) {
          if(result == null) {
            try {
              final String canonicalName = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
              // The domain is everything after the first dot: "build1.home.example" gives
              // "home.example". A name with no dot gives indexOf -1, so the whole name is
              // compared.
              final String domain = canonicalName.substring(canonicalName.indexOf('.')+1).trim();
              result = homeDomain.equalsIgnoreCase(domain);
            }
            catch(UnknownHostException uhe) {
              // A failed lookup is cached as false and is not retried.
              result = Boolean.FALSE;
            }
          }
        }
      }
      return result;
    }
    return false;
  }
}
