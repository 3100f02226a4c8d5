/*
 * Drives alerts end to end: a price update on a LiveTicker reaches a registered Alert, which
 * fires, adds an AlertHistory entry, tells the AlertDirectory listeners and, when set to go off
 * once, leaves the directory. Other tests write the directory with saveAll and load it with read
 * inside a temporary home and workspace, or send a fired alert's mail to a local SMTP server run
 * on its own thread. AlertDirectory, the current Workspace, the melsanex.home property and the
 * loaded settings are shared static state, so tests put back what they change in finally. Each
 * alert uses its own symbol so tickers do not mix.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.license.SettingsCipher;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.service.TickType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class AlertTest
{
  @Test
  void anAlertGoesOffOnTheTickThatCrossesItsTargetAndNotBefore()
  {
    // The ticker's last price starts at 99, below the target of 100.
    Alert alert = crossingAbove100("AT_ES");
    MWInstrument es = alert.getInstrument();
    LiveTicker ticker = LiveTicker.get(es);

    List<AlertHistory> fired = new ArrayList<>();
    List<Alert> removed = new ArrayList<>();
    AlertListener l = new AlertListener() {
      @Override public void onAlertHistoryAdded(Alert a, AlertHistory h) { fired.add(h); }
      @Override public void onAlertRemoved(Alert a) { removed.add(a); }
    };
    // The listener is added before registering so the firing is seen, and removed in finally so
    // later tests do not feed these lists.
    AlertDirectory.addListener(l);
    try {
      AlertDirectory.register(alert);
      // 99.75 stays below 100, and a bid above 100 is not the last price the alert watches, so
      // nothing fires yet.
      ticker.update(TickType.LAST_PRICE, 99.75f);
      ticker.update(TickType.BID_PRICE, 100.5f);
      assertTrue(fired.isEmpty());

      // Last moves from 99.75 to 100.25 and crosses 100, giving exactly one history entry valued
      // at the crossing price; the newest entry is at index 0.
      ticker.update(TickType.LAST_PRICE, 100.25f);
      assertEquals(1, fired.size());
      assertSame(es, fired.get(0).getInstrument());
      assertEquals(100.25, fired.get(0).getValue(), 1e-6);
      assertSame(fired.get(0), AlertDirectory.getHistory().get(0));
      assertTrue(alert.getLastActivated() > 0);
      // It was set to go off once: it leaves the directory and stops watching.
      assertEquals(List.of(alert), removed);
      assertFalse(AlertDirectory.getAll().contains(alert));
      // 99 then 101 would be a new crossing, but the removed alert no longer hears the ticker.
      ticker.update(TickType.LAST_PRICE, 99f);
      ticker.update(TickType.LAST_PRICE, 101f);
      assertEquals(1, fired.size());
    }
    finally {
      AlertDirectory.removeListener(l);
      // Removing here also covers a failure before the alert went off.
      AlertDirectory.remove(alert);
    }
  }

  /** An alert that sent an order lists the order's name in its history, and the history read back at a restart still does. */
  @Test
  void theHistoryKeepsTheOrderNameOfAnAlertAfterARestart() throws Exception
  {
    String oldHome = System.getProperty("melsanex.home");
    Workspace oldWorkspace = Workspace.current();
    try {
      // Home points at a fresh temporary directory, with a new workspace for it, so saveAll writes
      // nowhere shared.
      System.setProperty("melsanex.home", Files.createTempDirectory("history").toString());
      Workspace.setCurrent(new Workspace("test"));
      Alert alert = crossingAbove100("AT_ORD");
      LiveTicker ticker = LiveTicker.get(alert.getInstrument());
      alert.setPlaySound(false);
      // A market buy of 7 with no account id; only its label is checked.
      MWOrder order = new MWOrder(null, ticker, OrderAction.BUY, OrderType.MKT);
      order.setQuantity(7);
      alert.setOrder(order);
      AlertDirectory.register(alert);
      try { ticker.update(TickType.LAST_PRICE, 100.25f); }
      finally { AlertDirectory.remove(alert); }
      // The fired entry names the order by its label, and the entry loaded back after saveAll and
      // read must still name it.
      assertEquals(order.getLabel(), AlertDirectory.getHistory().get(0).getOrderName());

      AlertDirectory.saveAll();
      AlertDirectory.read();
      assertEquals(order.getLabel(), AlertDirectory.getHistory().get(0).getOrderName());
    }
    finally {
      // System.setProperty rejects a null value, so a missing old home is cleared instead.
      if (oldHome == null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", oldHome);
      Workspace.setCurrent(oldWorkspace);
    }
  }

  /** An alert's TAB_TRADE order not sent yet is saved with the alert and read back with it at a restart, still to be sent at its fire */
  @Test
  void anAlertsUnsentOrderIsKeptOverARestart() throws Exception
  {
    String oldHome = System.getProperty("melsanex.home");
    Workspace oldWorkspace = Workspace.current();
    Alert back = null;
    try {
      System.setProperty("melsanex.home", Files.createTempDirectory("keep").toString());
      Workspace.setCurrent(new Workspace("test"));
      Alert alert = crossingAbove100("AT_KEEP");
      // The order has an account id and is never sent, as no tick fires the alert here.
      MWOrder order = new MWOrder("KEEP1", LiveTicker.get(alert.getInstrument()), OrderAction.BUY, OrderType.MKT);
      order.setQuantity(4);
      alert.setOrder(order);
      AlertDirectory.register(alert);
      AlertDirectory.saveAll();
      AlertDirectory.read();
      // read yields new Alert objects, so the one read back is matched by its instrument object.
      back = AlertDirectory.getAll().stream().filter(a -> a.getInstrument() == alert.getInstrument()).findFirst().get();
      assertEquals(order.getLabel(), back.getOrderName());
      assertEquals("KEEP1", back.getOrder().getAccountID());
      // isNew shows the order read back is still unsent, waiting for the alert to fire.
      assertTrue(back.getOrder().isNew());
    }
    finally {
      AlertDirectory.remove(back);
      if (oldHome == null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", oldHome);
      Workspace.setCurrent(oldWorkspace);
    }
  }

  /**
   * An alert set to send an e-mail mails its name through the SMTP server of the configuration,
   * logging in with the configured user.
   */
  @Test
  void anEmailAlertIsMailedThroughTheConfiguredServer() throws Exception
  {
    String oldHome = System.getProperty("melsanex.home");
    Workspace oldWorkspace = Workspace.current();
    CompletableFuture<List<String>> session = new CompletableFuture<>();
    // Port 0 lets the system pick a free port, and the socket closes when the try ends.
    try (ServerSocket smtp = new ServerSocket(0)) {
      // The server thread starts before the alert fires, so it is waiting to accept the
      // connection.
      new Thread(() -> serveOneMail(smtp, session)).start();
      System.setProperty("melsanex.home", Files.createTempDirectory("mail").toString());
      Workspace.setCurrent(new Workspace("test"));
      // The settings point the mailer at the local server, with the password in the form
      // SettingsCipher.encrypt gives. AppSettings.load must run after the file is written to see
      // it.
      Files.writeString(new File(Workspace.findDir("config"), "config.json").toPath(), "{\"smtp\":{\"enabled\":true,\"server\":\"localhost\",\"port\":"
          + smtp.getLocalPort() + ",\"username\":\"alerts\",\"password\":\"" + SettingsCipher.encrypt("s3cret") + "\",\"from\":\"alerts@example.com\"}}");
      AppSettings.load();

      Alert alert = crossingAbove100("AT_EM");
      LiveTicker ticker = LiveTicker.get(alert.getInstrument());
      alert.setSendEmail(true);
      alert.setEmailAddress("trader@example.com");
      AlertDirectory.register(alert);
      try { ticker.update(TickType.LAST_PRICE, 100.25f); }
      finally { AlertDirectory.remove(alert); }

      // Waits up to 20 seconds for the session to end; a server error surfaces here as an
      // exception.
      List<String> lines = session.get(20, TimeUnit.SECONDS);
      // An AUTH PLAIN login decodes to an empty authorization id, then the user and then the
      // password, each after a zero byte.
      assertTrue(lines.stream().anyMatch(l -> l.endsWith("\0alerts\0s3cret")), "logged in as the configured user: " + lines);
      assertTrue(lines.contains("MAIL FROM:<alerts@example.com>"), lines.toString());
      assertTrue(lines.contains("RCPT TO:<trader@example.com>"), lines.toString());
      assertTrue(lines.contains("Subject: " + alert.getName()), lines.toString());
    }
    finally {
      // the SMTP settings back to none, for the tests after this one
      Files.writeString(new File(Workspace.findDir("config"), "config.json").toPath(), "{\"smtp\":{}}");
      AppSettings.load();
      if (oldHome == null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", oldHome);
      Workspace.setCurrent(oldWorkspace);
    }
  }

  /** An alert on a new instrument of its own, last at 99, that goes off once the last crosses above 100, with no alert window. */
  public static Alert crossingAbove100(String symbol)
  {
    // The instance create returns is the one used from here on, for both the ticker and the alert.
    MWInstrument es = new MWInstrument(symbol, InstrumentType.FUTURE, "CME", "USD");
    es.setLocalDataOnly(true);
    es = MWInstrument.create(es);
    // Seeding last at 99 gives a value below the target, so a later last above 100 counts as a
    // crossing.
    LiveTicker.get(es).update(TickType.LAST_PRICE, 99f);
    Alert alert = new Alert(true);
    alert.setInstrument(es);
    alert.setInput(AlertInput.LAST_PRICE.name());
    alert.setCondition(AlertOperator.CROSSES_ABOVE);
    alert.setTargetValue(100);
    alert.setShowAlert(false);
    return alert;
  }

  /** A local SMTP server for one session: the lines it was sent, the login decoded. */
  private static void serveOneMail(ServerSocket server, CompletableFuture<List<String>> session)
  {
    List<String> lines = new ArrayList<>();
    try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
         PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
      // An SMTP client waits for this greeting before sending EHLO.
      out.print("220 localhost\r\n");
      out.flush();
      boolean data = false, login = false;
      // Commands are matched in upper case but recorded as sent; commands not named here, such as
      // MAIL and RCPT, get a plain 250.
      for (String line; (line = in.readLine()) != null; ) {
        // Between DATA and a lone dot, every line is message content, headers included, and is
        // recorded without a reply.
        if (data) { lines.add(line); if (line.equals(".")) { data = false; reply(out, "250 queued"); } continue; }
        // After a bare AUTH PLAIN and the 334 prompt, the next line holds the base64 credentials,
        // and only their decoded text is recorded.
        if (login) { lines.add(new String(Base64.getDecoder().decode(line), "UTF-8")); login = false; reply(out, "235 ok"); continue; }
        lines.add(line);
        String cmd = line.toUpperCase();
        // The 250- prefix marks a continued reply, and the last line advertises AUTH PLAIN so the
        // client logs in.
        if (cmd.startsWith("EHLO")) reply(out, "250-localhost\r\n250 AUTH PLAIN");
        else if (cmd.equals("AUTH PLAIN")) { login = true; reply(out, "334 "); }
        else if (cmd.startsWith("AUTH PLAIN ")) { lines.add(new String(Base64.getDecoder().decode(line.substring(11)), "UTF-8")); reply(out, "235 ok"); }
        else if (cmd.equals("DATA")) { data = true; reply(out, "354 go on"); }
        else if (cmd.equals("QUIT")) { reply(out, "221 bye"); break; }
        else reply(out, "250 ok");
      }
      // The list is handed over only after QUIT or the end of the stream.
      session.complete(lines);
    }
    catch (Exception e) { session.completeExceptionally(e); }
  }

  /**
   * SMTP needs CRLF line ends, and print does not trigger a PrintWriter's auto-flush, so each
   * reply is flushed by hand.
   */
  private static void reply(PrintWriter out, String text) { out.print(text + "\r\n"); out.flush(); }
}
