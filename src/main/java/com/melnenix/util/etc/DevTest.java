package com.melnenix.util.etc;

/**
 * A simple class for testing if the library using this class is in
 * development mode or not. Determination of "development mode" is
 * based on the presence (or absence) of the <tt>maven.home</tt>
 * System Property. This utility method was designed with unit testing
 * in mind (resource consumption, etc.).
 */
public class DevTest {
  /**
   * Read once at class load, so setting the property later has no effect.
   */
  private static final boolean isDev = System.getProperty("maven.home") != null;
  /**
   * Tests for the presence of the <tt>maven.home</tt> System Property.
   * @return {@code true} if the System property is present, {@code false}
   *         otherwise.
   */
  public static boolean isDev() { return isDev; }
}
