/*
 * Puts the Monitor in a frame and feeds it two series of samples, including error samples. It then
 * checks both the table the model holds and the pixels the graph paints. It needs a real display
 * and is skipped when the environment is headless.
 */
package com.melnenix.util.performance.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.image.BufferedImage;

import org.junit.Assume;
import org.junit.Test;

public class MonitorTest
{
   /**
    * Compares each pixel exactly; both the TYPE_INT_RGB image and the Color report full alpha, so
    * opaque colours compare equal.
    */
   private static boolean drawn(BufferedImage image, Color color)
   {
      for (int x = 0; x < image.getWidth(); x++)
         for (int y = 0; y < image.getHeight(); y++)
            if (image.getRGB(x, y) == color.getRGB())
               return true;
      return false;
   }

   @Test
   public void drawsTwoSeriesInGraphAndTable() throws Exception
   {
      Assume.assumeFalse("needs a display, e.g. xvfb-run", GraphicsEnvironment.isHeadless());
      Frame frame = new Frame("Monitor");
      Monitor monitor = new Monitor();
      monitor.setSize(600, 400);
      frame.add(monitor);
      monitor.init();
      monitor.start();
      frame.pack();
      frame.setVisible(true);
      try
      {
         monitor.newSeries("cpu", 50, 100);
         monitor.newSeries("heap", 50, 400);
         for (int i = 0; i < 20; i++)
         {
            // The valid cpu samples are 10 to 19 and 21 to 29, 19 values summing to 370; 370 / 19
            // is 19.47, the figure in the expected row.
            monitor.sendSample("cpu", i == 10 ? Monitor.SAMPLE_ERROR : 10 + i);
            monitor.sendSample("heap", 200);
         }
         monitor.sendSample("cpu", Monitor.SAMPLE_ERROR);
         monitor.updateView();

         Table table = (Table) monitor.model.getAttribute(Monitor.TABLE);
         // Two series give three components, and heap, created second, is the last of them.
         assertEquals(3, table.getComponentCount());
         Container heap = (Container) table.getComponent(2);
         assertEquals("heap", ((Label) heap.getComponent(1)).getText());
         assertArrayEquals(new String[] { "cpu", "N/A", "100", "19.47%", "N/A" }, monitor.model.getTableData("cpu"));

         // the window system repaints the graph: both lines are still there
         Graph graph = (Graph) monitor.model.getAttribute(Monitor.GRAPH);
         BufferedImage image = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
         graph.paint(image.getGraphics());
         assertTrue(drawn(image, Color.yellow) && drawn(image, Color.red));
      }
      finally
      {
         frame.dispose();
      }
   }
}
