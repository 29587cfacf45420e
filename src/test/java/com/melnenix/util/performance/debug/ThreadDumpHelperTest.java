/*
 * Checks the simulated thread dump against a thread that dies between being listed and having its
 * state read. It then checks the HTML dump, filtering by state, and the stack of the running test
 * thread. DyingThread sets up the race: its getState override, when called from another thread,
 * releases the latch and waits for run to return, so the state it reports is TERMINATED.
 */
package com.melnenix.util.performance.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ThreadDumpHelperTest
{
   /** Ends as soon as the dump asks for its state, so the dump meets a thread that just died. */
   static class DyingThread extends Thread
   {
      final CountDownLatch end = new CountDownLatch(1);

      DyingThread() { super("dying"); }

      public void run()
      {
         try { end.await(); } catch (InterruptedException e) { }
      }

      public State getState()
      {
         // Only the first outside call waits; once the count is zero, later calls just return the
         // state, and the thread never joins itself.
         if (Thread.currentThread() != this && end.getCount() > 0)
         {
            end.countDown();
            try { join(); } catch (InterruptedException e) { }
         }
         return super.getState();
      }
   }

   @Test
   public void dumpsAThreadThatDiedMeanwhileAndFilters() throws Exception
   {
      DyingThread dying = new DyingThread();
      dying.start();
      String dump = ThreadDumpHelper.getSimulatedThreadDump();
      String[] entry = dump.substring(dump.indexOf("\"dying\"")).split(System.getProperty("line.separator"));
      assertFalse(entry[0], entry[0].contains("CPU Time"));
      assertTrue(entry[1], entry[1].endsWith("State: TERMINATED"));

      String html = new ThreadDumpHelper().doSimulatedHTMLThreadDump(new String[] { "RUNNABLE" }, "ThreadDumpHelperTest", true);
      assertTrue(html.contains("<span id=" + Thread.currentThread().getId() + ">\"" + Thread.currentThread().getName() + "\""));
      assertTrue(html.contains(" - CPU Time (ms): "));
      assertNull(ThreadDumpHelper.getSimulatedThreadDump(new Thread.State[] { Thread.State.NEW }));
      assertTrue(ThreadDumpHelper.getThreadStack(Thread.currentThread().getId(), false).contains(".dumpsAThreadThatDiedMeanwhileAndFilters("));
   }
}
