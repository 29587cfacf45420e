/*
 * Checks MelnenixErrorAppender against a GreenMail SMTP server on a free local port: error events
 * on the shop logger are mailed to the support address and written to an error log file. setUp
 * points the appender at the server and the file before the start-up service creates it. The tests
 * then count mails that pile up on the shared server. A digest of each error site is kept in
 * errorHashes.msm, so a site is mailed only the first time, until that file is deleted. The last
 * test loads the appender again in a private class loader to see a setting it reads once per load.
 */
package com.melnenix.util.systemLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melnenix.util.aconsole.AdminConfig;
import com.melnenix.util.aconsole.startup.StartupConfiguration;
import com.melnenix.util.aconsole.startup.StartupService;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SMTPAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.TriggeringEventEvaluator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MelnenixErrorAppenderTest
{
   private static final Logger log = Logger.getLogger("shop");
   private static final File errorLog = new File("target/errorLog.dat");

   private static GreenMail greenMail;

   @BeforeClass
   public static void setUp()
   {
      // dynamicPort picks a free port, and the line after it publishes that port as
      // mail.smtp.port.
      greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
      greenMail.start();
      System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
      AdminConfig config = AdminConfig.getInstance();
      config.setProperty("smtp.host", "127.0.0.1");
      config.setProperty("melnenix.error.appender.remote.reporting.enabled", "true");
      config.setProperty("melnenix.error.appender.support.address", "support@localhost");
      config.setProperty("melnenix.error.appender.error.log", errorLog.getPath());
      // Removes any earlier file, so its contents come only from this run.
      errorLog.delete();
      // Attaches the appender, named errors, to the shop logger.
      StartupService.init(new StartupConfiguration(Collections.singletonMap("MelnenixErrorAppender", "appenderName=errors|loggers=shop")));
   }

   @AfterClass
   public static void tearDown()
   {
      // the seen digests are kept in errorHashes.msm in the working folder: remove it
      MelnenixErrorAppenderBridge.deleteErrorHashFile(false);
      greenMail.stop();
   }

   private static MimeMessage[] mails(int count)
   {
      // Waits up to 5000 ms, then requires the total received so far to be exactly count; the
      // total builds up across the test, so mails(4) means four in all.
      greenMail.waitForIncomingEmail(5000, count);
      MimeMessage[] mails = greenMail.getReceivedMessages();
      assertEquals(count, mails.length);
      return mails;
   }

   private static String body(MimeMessage mail) throws Exception
   {
      // Reads the first part of the multipart body as plain text.
      return (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
   }

   @Test
   public void mailsEachNewErrorSiteOnceAndLogsItWithContext() throws Exception
   {
      // Clears digests left over from earlier runs, so the first pay error counts as new.
      MelnenixErrorAppenderBridge.deleteErrorHashFile(false);

      // an application class outside the product's packages, with two error sites
      CtClass app = ClassPool.getDefault().makeClass("shop.Checkout");
      app.addMethod(CtNewMethod.make("public static void pay() { org.apache.log4j.Logger.getLogger(\"shop\").error(\"payment failed\"); }", app));
      app.addMethod(CtNewMethod.make("public static void ship() { org.apache.log4j.Logger.getLogger(\"shop\").error(\"shipping failed\"); }", app));
      final byte[] code = app.toBytecode();
      Class<?> checkout = new ClassLoader(getClass().getClassLoader()) {
         Class<?> define() { return defineClass("shop.Checkout", code, 0, code.length); }
      }.define();

      log.info("context before the error");
      for (String site : new String[] { "pay", "ship", "pay" })
      {
         checkout.getMethod(site).invoke(null);
      }
      // pay, ship, pay gives two mails: the second pay is a site already seen.
      MimeMessage[] mails = mails(2);
      assertEquals("support@localhost", mails[0].getAllRecipients()[0].toString());
      assertTrue(body(mails[0]).contains("payment failed"));
      assertTrue(body(mails[1]).contains("shipping failed"));
      String logged = new String(Files.readAllBytes(errorLog.toPath()));
      assertTrue(logged.contains("context before the error") && logged.contains("payment failed") && logged.contains("shipping failed"));
      assertTrue(new File("errorHashes.msm").exists());

      // one event goes to another address with another subject; the next one to the default again
      SmtpAwareEvent event = new SmtpAwareEvent(Logger.class.getName(), log, Level.ERROR, "for ops", new IllegalStateException());
      event.setTo("ops@localhost");
      event.setSubject("Ops alert");
      log.callAppenders(event);
      log.error("after the redirect", new IllegalStateException());
      // Four in all: the two above, the ops mail and the "after the redirect" mail.
      mails(4);
      MimeMessage ops = greenMail.getReceivedMessagesForDomain("ops@localhost")[0];
      assertEquals("Ops alert", ops.getSubject());
      assertTrue(body(ops).contains("for ops"));
      // Index 2 is the third mail to the support address, after the pay and ship mails.
      MimeMessage after = greenMail.getReceivedMessagesForDomain("support@localhost")[2];
      assertTrue(body(after).contains("after the redirect"));
      assertEquals(mails[0].getSubject(), after.getSubject());

      // once the seen digests are cleared, a known error is mailed again
      MelnenixErrorAppenderBridge.deleteErrorHashFile(false);
      assertFalse(new File("errorHashes.msm").exists());
      checkout.getMethod("pay").invoke(null);
      // The fifth mail shows pay was treated as new again.
      mails(5);
   }

   /** A throwable with no frames and no message, hashed by its hash code. */
   private static Throwable frameless(final int hashCode)
   {
      Throwable t = new Throwable() {
         public int hashCode() { return hashCode; }
      };
      t.setStackTrace(new StackTraceElement[0]);
      return t;
   }

   @Test
   public void tellsApartErrorsWhoseHashCodesDifferAboveTheLowestByte()
   {
      TriggeringEventEvaluator detector = MelnenixErrorAppender.getInstance().getEvaluator();
      for (int hashCode : new int[] { 0x100, 0x200, 0x10000, 0x1000000 })
      {
         // Every hash code has a lowest byte of 0, so each is new only if the higher bytes count;
         // each must trigger.
         assertTrue(Integer.toHexString(hashCode), detector.isTriggeringEvent(new LoggingEvent(Logger.class.getName(), log, Level.ERROR, "frameless", frameless(hashCode))));
      }
      // 0x200 was already seen above, so it must not trigger again.
      assertFalse(detector.isTriggeringEvent(new LoggingEvent(Logger.class.getName(), log, Level.ERROR, "frameless", frameless(0x200))));
   }

   @Test
   public void hashesWithTheDefaultAlgorithmWhenTheConfiguredOneIsUnknown() throws Exception
   {
      // the name is read when the class loads: load the appender again, with statics of its own
      final String name = MelnenixErrorAppender.class.getName();
      ClassLoader fresh = new URLClassLoader(new URL[] { MelnenixErrorAppender.class.getProtectionDomain().getCodeSource().getLocation() }, getClass().getClassLoader()) {
         protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException
         {
            Class<?> c = n.startsWith(name) ? findLoadedClass(n) : super.loadClass(n, resolve);
            return c != null ? c : findClass(n);
         }
      };
      // Set before the fresh load below, since the name is read when the class loads.
      AdminConfig.getInstance().setProperty("melnenix.error.appender.hash.algorithm", "NO-SUCH-HASH");
      try
      {
         // The instance is cast to SMTPAppender, which the fresh loader takes from its parent.
         TriggeringEventEvaluator detector = ((SMTPAppender) fresh.loadClass(name).newInstance()).getEvaluator();
         // An event with no throwable must still trigger, showing hashing went on with the default
         // algorithm.
         assertTrue(detector.isTriggeringEvent(new LoggingEvent(Logger.class.getName(), log, Level.ERROR, "unknown algorithm", null)));
      }
      finally
      {
         AdminConfig.getInstance().remove("melnenix.error.appender.hash.algorithm");
      }
   }
}
