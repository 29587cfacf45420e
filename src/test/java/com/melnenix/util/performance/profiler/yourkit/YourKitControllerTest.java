/*
 * Serializes the controller from getController and reads it back from the bytes. It checks that
 * the copy can still switch stack telemetry on and report it as on, then switches telemetry off
 * again at the end.
 */
package com.melnenix.util.performance.profiler.yourkit;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class YourKitControllerTest
{
   @Test
   public void aDeserializedControllerReachesTheAgent() throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(YourKitController.getController());
      out.close();
      YourKitController copy = (YourKitController) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      copy.enableStackTelemetry();
      assertTrue(copy.isStackTelemetryEnabled());
      copy.disableStackTelemetry();
   }
}
