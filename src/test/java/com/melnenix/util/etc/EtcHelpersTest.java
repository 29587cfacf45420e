/*
 * Exercises several utilities of the etc package: the file-backed MemorySensitiveSet and
 * MemorySensitiveMap, GroupMethodInvoker on a private method, AppendableObjectWriter and
 * AppendableObjectReader across two writing sessions, and ObjectSizeEstimator. The file-based
 * tests work under target/etc-test and delete their file first, so each run starts empty.
 */
package com.melnenix.util.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.util.etc.reflection.GroupMethodInvoker;
import com.melnenix.util.etc.reflection.MethodFilter;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class EtcHelpersTest
{
   @Test
   public void memorySensitiveSetAndMapKeepTheirEntriesInTheBackingFile()
   {
      new File("target/etc-test").mkdirs();
      String file = new File("target/etc-test/hashes").getAbsolutePath();
      // The set keeps its entries at the given path plus ".msm", which is removed here so earlier
      // runs leave nothing behind.
      new File(file + ".msm").delete();
      // as the error appender keeps its seen error hashes
      MemorySensitiveSet<String> hashes = new MemorySensitiveSet<String>(true, true, file, true);
      // add reports true for a new entry and false for a duplicate.
      assertTrue(hashes.add("h1"));
      assertFalse(hashes.add("h1"));
      hashes.addAll(Arrays.asList("h2", "h3"));
      assertTrue(hashes.remove("h2"));
      // Once the memory copy is dropped, copying into a TreeSet reads the entries back from the
      // file, and sorting gives a fixed order for the comparison.
      hashes.clearMem();
      assertEquals("[h1, h3]", new java.util.TreeSet<String>(hashes).toString());
      // a restart reads the same file
      assertTrue(new MemorySensitiveSet<String>(true, true, file, true).contains("h3"));
      // clear also empties the file, as shown by a fresh instance over it starting empty.
      hashes.clear();
      assertTrue(new MemorySensitiveSet<String>(true, true, file, true).isEmpty());

      MemorySensitiveMap<String, Integer> map = new MemorySensitiveMap<String, Integer>(HashMap.class);
      map.put("a", 1);
      map.put("b", 2);
      // put returns the value it replaced, and remove returns the value it removed.
      assertEquals(Integer.valueOf(1), map.put("a", 3));
      assertEquals(Integer.valueOf(2), map.remove("b"));
      // After clearMem the map reports itself unloaded, yet toString still shows the surviving
      // entry.
      map.clearMem();
      assertFalse(map.isLoaded());
      assertEquals("{a=3}", map.toString());
   }

   @Test
   public void removingThroughTheSetIteratorIsKeptInTheBackingFile()
   {
      new File("target/etc-test").mkdirs();
      String file = new File("target/etc-test/iterated").getAbsolutePath();
      new File(file + ".msm").delete();
      MemorySensitiveSet<String> set = new MemorySensitiveSet<String>(true, true, file, true);
      set.addAll(Arrays.asList("a", "b"));
      for (Iterator<String> i = set.iterator(); i.hasNext();)
      {
         // Removal goes through the iterator during the loop, which avoids a concurrent
         // modification failure.
         if ("a".equals(i.next()))
            i.remove();
      }
      set.clearMem();
      assertEquals("[b]", set.toString());
      // A fresh instance over the same file shows that the iterator's removal reached the file.
      assertFalse(new MemorySensitiveSet<String>(true, true, file, true).contains("a"));
   }

   /** A class whose own methods are not public. */
   public static class Hidden
   {
      /**
       * Private, so the invoker is expected to reach it regardless of its access.
       */
      private String secret() { return "s"; }
   }

   @Test
   public void ownMethodsAreCalledWhateverTheirAccess()
   {
      GroupMethodInvoker invoker = new GroupMethodInvoker(Hidden.class, false);
      invoker.addFilter(new MethodFilter() {
         // Limits the group to the single method named secret, so the result map holds one value.
         public boolean accept(Method m) { return m.getName().equals("secret"); }
      });
      Map<?, ?> results = invoker.invoke(new Hidden());
      assertEquals("[s]", results.values().toString());
   }

   @Test
   public void appendedObjectsReadBackInOrder() throws Exception
   {
      // as the static response cache writes and reads an entry
      File file = new File("target/etc-test/entry.bin");
      file.getParentFile().mkdirs();
      file.delete();
      // The first writer closes after three objects; the second opens the same file and appends.
      // The reader expects all four objects in write order, then null at the end instead of an
      // exception.
      AppendableObjectWriter out = new AppendableObjectWriter(file);
      out.writeObject("1234");
      out.writeObject(new Vector<String>(Arrays.asList("h")));
      out.writeObject(new byte[70000]);
      out.close();
      out = new AppendableObjectWriter(file);
      out.writeObject(Integer.valueOf(7));
      out.close();

      AppendableObjectReader in = new AppendableObjectReader(file);
      assertEquals("1234", in.readObject());
      assertEquals(Arrays.asList("h"), in.readObject());
      assertEquals(70000, ((byte[]) in.readObject()).length);
      assertEquals(7, in.readObject());
      assertNull(in.readObject());
      in.close();
   }

   @Test
   public void objectSizesAddUpAndUnserializableThrows() throws Exception
   {
      int text = ObjectSizeEstimator.getObjectsSize("some text");
      int ints = ObjectSizeEstimator.getObjectsSize(new int[100]);
      // 100 ints take at least 400 bytes at 4 bytes each, so the estimate must exceed that.
      assertTrue(ints > 400);
      // The size of an array of objects is expected to be the sum of its elements' sizes.
      assertEquals(text + ints, ObjectSizeEstimator.getObjectsSize(new Object[] { "some text", new int[100] }));
      try
      {
         // A plain Object does not implement Serializable, so sizing it throws.
         ObjectSizeEstimator.getObjectsSize(new Object());
         fail("an unserializable object was sized");
      }
      catch (NotSerializableException expected)
      {
      }
   }
}
