package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.*;

import app.license.License;

import com.melsanex.common.MWException;
import com.melsanex.common.MessageKey;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMRow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import standin.Market;

/**
 * A helper of the connector tests, no test itself: what they share to start JavaFX, run code on its
 * thread, wait for what a stand-in sends, set the program's home folder, log in as the stand-ins' user
 * demo (through the login dialog as the start does, or with its credentials), open trading with a licence
 * and read a DOM's ladder.
 */
public final class ConnectorTests
{
  /** How long a test waits for what a stand-in sends before it fails. */
  static final long WAIT_MILLIS=30000;
  /** The captions of the login dialog's fields: its other label is its message. */
  static final List<String> CAPTIONS=List.of("User", "Password", "API Key", "API Secret");

  private ConnectorTests() { }

  public static void startFx()
  {
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  /** Runs the code on the FX thread: what it returned. */
  public static <T> T onFx(Callable<T> c) throws Exception
  {
    FutureTask<T> task=new FutureTask<>(c);
    Platform.runLater(task);
    return task.get(60, TimeUnit.SECONDS);
  }

  /** Whether the condition holds within the time. */
  public static boolean within(long millis, Callable<Boolean> done) throws Exception
  {
    for (long end=System.currentTimeMillis()+millis; !done.call(); Thread.sleep(20))
      if (System.currentTimeMillis()>end) return false;
    return true;
  }

  /** Waits until the condition holds; fails, saying what it waited for, when it does not in time. */
  public static void waitFor(String what, Callable<Boolean> done) throws Exception
  {
    if (!within(WAIT_MILLIS, done)) fail("timed out waiting: "+what);
  }

  /** Sets the program's home folder (null clears the setting): the one it was before. */
  public static String setHome(String home)
  {
    String old=System.getProperty("melsanex.home");
    if (home==null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", home);
    return old;
  }

  /** The login of the stand-ins' user demo with the password. */
  public static Credentials credentials(String password)
  {
    Credentials c=new Credentials();
    c.setUsername("demo");
    c.setPassword(password);
    return c;
  }

  /** Makes the current licence one of the trade edition, which opens trading; the test sets it back to none when done. */
  public static void setTradeLicence() { setLicence(Edition.TRADE); }

  /** Makes the current licence one of the edition; the test sets it back to none when done. */
  public static void setLicence(Edition edition)
  {
    License licence=new License("AAAA-BBBB-CCCC-DDDD-EEEE-FFFF");
    licence.setEdition(edition);
    License.setCurrent(licence);
  }

  /** The service's account of the name (its id may be another). */
  public static Account account(BrokerService service, String name)
  {
    return service.getAccounts().stream().filter(a -> name.equals(a.getAccountName())).findFirst().get();
  }

  /** A login of demo with a wrong password is refused with the error, and the service stays unconnected. */
  public static void assertWrongPasswordRefused(BrokerService service, MessageKey error)
  {
    MWException e=assertThrows(MWException.class, () -> service.connectWith(credentials("wrong"), false));
    assertTrue(e.isError(error));
    assertFalse(service.isConnected2());
  }

  /** The showing login dialog of the title (the service's display name), or null. */
  public static Stage loginDialog(String title)
  {
    for (Window w : Window.getWindows()) if (w instanceof Stage && title.equals(((Stage)w).getTitle()) && w.isShowing()) return (Stage)w;
    return null;
  }

  static List<String> labels(String title)
  {
    List<String> l=new ArrayList<>();
    for (Node n : loginDialog(title).getScene().getRoot().lookupAll(".label")) if (n instanceof Label) l.add(((Label)n).getText());
    return l;
  }

  /** The text of the login dialog's message (on the FX thread). */
  public static String loginMessage(String title)
  {
    for (String text : labels(title)) if (text!=null && !CAPTIONS.contains(text)) return text;
    throw new AssertionError("no message label");
  }

  /** Types demo and the password into the login dialog, once it shows, and presses Connect. */
  public static void logIn(String title, String password) throws Exception
  {
    waitFor("the login dialog", () -> onFx(() -> loginDialog(title)!=null));
    onFx(() -> {
      for (Node n : loginDialog(title).getScene().getRoot().lookupAll(".text-field"))
        if (n instanceof PasswordField) ((PasswordField)n).setText(password);
        else ((TextField)n).setText("demo");
      for (Node n : loginDialog(title).getScene().getRoot().lookupAll(".button")) if ("Connect".equals(((Button)n).getText())) ((Button)n).fire();
      return null;
    });
  }

  /** What the login dialog of a start's connect showed: its labels, its refusal of a wrong password, whether it asked again; and whether the connect succeeded. */
  public static class DialogLogin
  {
    public List<String> labels;
    public String refusal;
    public boolean askedAgain, connected;
  }

  /** Connects as the start does, on a thread of its own: in the login dialog a wrong password first, then the right one (demo). */
  public static DialogLogin connectThroughDialog(ServiceConnection connection, String title) throws Exception
  {
    DialogLogin login=new DialogLogin();
    Thread start=new Thread(() -> {
      try { login.connected=ServiceHome.connect(connection); } catch (Exception e) { e.printStackTrace(); }
    });
    start.start();
    waitFor("the login dialog", () -> onFx(() -> loginDialog(title)!=null));
    login.labels=onFx(() -> labels(title));
    logIn(title, "wrong");
    waitFor("the refusal", () -> !onFx(() -> loginMessage(title)).isEmpty());
    login.refusal=onFx(() -> loginMessage(title));
    login.askedAgain=onFx(() -> loginDialog(title)!=null);
    logIn(title, "demo");
    start.join(60000);
    return login;
  }

  /** Whether the last book a DOM got is the quote's five levels a side, their prices and sizes. */
  public static boolean ladderIs(List<DOM> books, Market.Quote q)
  {
    if (books.isEmpty()) return false;
    List<DOMRow> bids=books.get(books.size()-1).getBidRows(), asks=books.get(books.size()-1).getAskRows();
    if (bids.size()!=5 || asks.size()!=5) return false;
    for (int i=0; i<5; i++)
      if (bids.get(i).getPrice()!=(float)q.bids().get(i).price() || bids.get(i).getSize()!=q.bids().get(i).size()
          || asks.get(i).getPrice()!=(float)q.asks().get(i).price() || asks.get(i).getSize()!=q.asks().get(i).size()) return false;
    return true;
  }

  /**
   * Stops the market's clock and waits into the next second, so that a history up to now holds every
   * trade at a server's resolution, as the market's own does: the history follows the trades.
   */
  public static void stopForASecond(Market market) throws InterruptedException
  {
    market.stop();
    Thread.sleep(1000-System.currentTimeMillis()%1000);
  }

  /** The bars a chart got are the market's: the same times, prices and volumes. */
  public static void assertSameBars(List<Market.Bar> expected, List got)
  {
    assertFalse(expected.isEmpty());
    assertEquals(expected.size(), got.size(), "bars");
    for (int i=0; i<expected.size(); i++)
    {
      Market.Bar m=expected.get(i);
      Bar b=(Bar)got.get(i);
      assertEquals(m.time(), b.getStartTime());
      assertArrayEquals(new double[] { m.open(), m.high(), m.low(), m.close() },
          new double[] { b.getOpen(), b.getHigh(), b.getLow(), b.getClose() }, 1e-3, "bar at "+m.time());
      assertEquals(m.volume(), b.getVolume(), m.volume()*1e-6, "volume (kept as a float) at "+m.time());
    }
  }
}
