/*
 * Ends the same event from four threads at once and checks that no count or sum is lost.
 */
package com.melnenix.util.performance.eventdurations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PerfStatsImplTest
{
   @Test
   public void countsEveryEventEndedOnSeveralThreadsAtOnce() throws Exception
   {
      final int n = 1000000;
      // Five rounds, each with a fresh PerfStatsImpl, give the threads more chances to interleave.
      for (int round = 0; round < 5; round++)
      {
         final PerfStatsImpl stats = new PerfStatsImpl();
         Thread[] enders = new Thread[4];
         for (int t = 0; t < enders.length; t++)
         {
            enders[t] = new Thread(new Runnable()
            {
               public void run()
               {
                  for (int i = 0; i < n; i++)
                  {
                     // Each call adds 2 to the sum. Four threads of 1,000,000 calls give a count
                     // of 4,000,000 and a sum of 8,000,000, which a double holds exactly, hence
                     // the delta of 0.
                     stats.updateEventCounter("page", 2, i);
                  }
               }
            });
            enders[t].start();
         }
         for (Thread ender : enders)
         {
            ender.join();
         }
         PerfStatsImpl.EventCounter counter = stats.getEventCounters().get("page");
         assertEquals(4 * n, counter._count);
         assertEquals(8.0 * n, counter._sum, 0);
      }
   }
}
