package com.melnenix.util.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.util.performance.eventdurations.PerfStatsImpl;

import java.util.Map;

import org.junit.Test;

public class DispatcherTest
{
   private static final String STATS = "com.melnenix.util.performance.eventdurations.PerfStatsImpl";

   private static Object first(Object results)
   {
      return ((Object[]) results)[0];
   }

   @Test
   public void dispatchesToPerformanceClassesThroughHandlesRerunAndRemove() throws Exception
   {
      Dispatcher d = new Dispatcher();
      // a class of this library's performance package is called; any other class is refused
      assertEquals(5, first(d.dispatch(STATS + ".getTimes(int)", "1")));
      assertArrayEquals(new Object[] { null }, (Object[]) d.dispatch("java.lang.System.getProperty(String)", "'user.dir'"));

      d.createHandle(STATS, "stats");
      d.dispatch("stats.updateEventCounter(String, long, long)", "\"page\", 40, 1000");
      // a handle made from a method's result
      d.createHandle("stats.getEventCounters()", "", "counters");
      assertEquals("[page]", first(d.dispatch("counters.keySet()", "")).toString());

      d.setRerun(true);
      d.dispatch("stats.updateEventCounter(String, long, long)", "'page', 60, 2000");
      d.rerun();
      d.setRerun(false);
      Map<?, ?> counters = (Map<?, ?>) first(d.dispatch("stats.getEventCounters()", ""));
      PerfStatsImpl.EventCounter page = (PerfStatsImpl.EventCounter) counters.get("page");
      assertEquals(3, page._count);
      assertEquals(160, (long) page._sum);

      // a removed handle is unknown, and its name can be used again
      assertTrue(d.remove("counters"));
      assertArrayEquals(new Object[] { null }, (Object[]) d.dispatch("counters.size()", ""));
      d.createHandle("stats.getEventCounters()", "", "counters");
      assertEquals(1, first(d.dispatch("counters.size()", "")));
   }

   /** A type outside the performance package whose constructor takes one string. */
   public static class Probe
   {
      static int made;
      public Probe(String s) { made++; }
   }

   @Test
   public void argumentsAreMadeOnlyForAMethodThatExists() throws Exception
   {
      try
      {
         new Dispatcher().dispatch(STATS + ".getTimes(" + Probe.class.getName() + ")", "'x'");
         fail("a method taking the probe was found");
      }
      catch (NoSuchMethodException expected)
      {
      }
      assertEquals(0, Probe.made);
   }

   @Test
   public void anEmptyArrayArgumentHasNoElements() throws Exception
   {
      // no states selected: the dump selects no thread and gives null
      assertArrayEquals(new Object[] { null }, (Object[]) new Dispatcher().dispatch(
            "com.melnenix.util.performance.debug.ThreadDumpHelper.doSimulatedHTMLThreadDump(String[], String, boolean)",
            "[], null, false"));
   }
}
