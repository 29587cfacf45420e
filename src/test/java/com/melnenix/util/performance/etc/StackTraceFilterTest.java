/*
 * Filters a two-frame trace by file name. The first frame is native with no file name, so it does
 * not match; the test expects it printed as "..." followed by the one matching frame.
 */
package com.melnenix.util.performance.etc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StackTraceFilterTest
{
   @Test
   public void filtersByFileATraceWithANativeFrame()
   {
      StackTraceElement[] trace = {
         new StackTraceElement("java.lang.Thread", "sleep", null, -2),
         new StackTraceElement("com.acme.Shop", "buy", "Shop.java", 12) };
      String newline = System.getProperty("line.separator");
      StackTraceFilter filter = new StackTraceFilter("Shop\\.java", StackTraceFilter.FilterOption.File);
      assertEquals("..." + newline + "com.acme.Shop.buy(Shop.java:12)" + newline, filter.getFilteredAsString(trace));
   }
}
