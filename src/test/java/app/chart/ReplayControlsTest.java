/*
 * Drives one chart window's replay bar, which every test shares. Setup opens the window once with
 * 400 one-minute bars, switches it into replay mode and powers it on from the tenth minute, so
 * only 10 bars are loaded. Each test acts on the ReplayBar on the FX thread through ChartFx.fx and
 * polls results with ChartFx.waitFor. The tests depend on one another: Next moves the replay
 * forward, and the settings test and the Stop test change the replay's delays.
 */
package app.chart;

import static org.junit.jupiter.api.Assertions.*;

import app.license.License;
import app.ui.settings.ReplaySettingsDialog;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.service.ConnectorTests;

import com.melsanex.platform.sdk.common.BarSize;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The replay bar's settings dialog, its Stop while the replay plays, and Time & Sales of the trades it plays. */
class ReplayControlsTest
{
  /**
   * One minute in milliseconds, used to set the replay start as an offset from ChartFx.START.
   */
  static final long MINUTE = 60000L;
  static ReplayBar replay;
  static ChartFrame frame;

  @BeforeAll
  static void powerOn() throws Exception
  {
    ChartFx.start();
    BarSize minute = BarSize.getBarSize(1);
    double[] closes = new double[400];
    // Closes cycle through 100 to 106 (i % 7), so bar 9 closes at 102, giving varied bars with no
    // trend.
    for (int i = 0; i < closes.length; i++) closes[i] = 100 + i % 7;
    frame = ChartFx.open(ChartFx.store("RPLS", minute, closes), minute);
    replay = ChartFx.fx(() -> { frame.setReplayMode(true); return frame.getReplayController(); });
    // All 400 bars must be loaded before the start time is set, so power-on does not race the
    // initial load.
    ChartFx.waitFor(() -> frame.getChart().getGraph().getDataModel().getLoadedBars() == closes.length);
    // Ten one-minute steps after ChartFx.START, which the wait below expects to leave 10 bars
    // loaded.
    ChartFx.fx(() -> { replay.setStartTime(ChartFx.START + 10 * MINUTE); replay.pressPower(); return null; });
    // Power-on is treated as done once the bar is enabled again and the model holds exactly 10
    // bars.
    ChartFx.waitFor(() -> !replay.isDisable() && frame.getChart().getGraph().getDataModel().getLoadedBars() == 10);
  }

  /** The window closes, ending its run (as ReplayBarTest's do). */
  @AfterAll
  static void close() throws Exception { ChartFx.close(frame); }

  @Test
  void theSettingsDialogOpensAndUpdateAppliesItsValues() throws Exception
  {
    // Adding 7 makes the new delay differ from the current one, so the check after Update proves
    // the value was applied.
    int delay = replay.getSettings().getTickDelay() + 7;
    ReplaySettingsDialog d = ChartFx.fx(() -> {
      ReplaySettingsDialog dialog = new ReplaySettingsDialog(replay);
      dialog.show();
      return dialog;
    });
    ChartFx.fx(() -> {
      Button update = null;
      for (Node n : d.getScene().getRoot().lookupAll(".button"))
        if ("BTN_UPDATE".equals(((Button)n).getText())) update = (Button)n;
      // The tick delay is the second of the integer spinners (the first is the speed factor)
      ((Spinner)d.getScene().getRoot().lookupAll(".spinner").toArray()[1]).getValueFactory().setValue(delay);
      // Re-evaluates the dialog's enabled states after the spinner change; Update is expected to
      // be enabled once a value differs.
      d.updateControls();
      assertFalse(update.isDisable());
      update.fire();
      return null;
    });
    assertEquals(delay, replay.getSettings().getTickDelay());
    // Update closes the dialog as well as applying the values.
    assertFalse(ChartFx.fx(() -> d.isShowing()));
  }

  @Test
  void theReplayAccountsControlsCanBeUsedUnderALicence() throws Exception
  {
    // The TRADE licence is what the check below needs for the include-commissions box to be
    // enabled.
    ConnectorTests.setLicence(Edition.TRADE);
    try {
      ChartFx.fx(() -> {
        ReplaySettingsDialog d = new ReplaySettingsDialog(replay);
        d.show();
        d.updateControls();
        Node commissions = d.getScene().getRoot().lookupAll(".check-box").stream()
            .filter(n -> "LBL_REPLAY_INCLUDE_COMMISSIONS".equals(((CheckBox)n).getText())).findFirst().get();
        assertFalse(commissions.isDisable(), "include commissions");
        d.close();
        return null;
      });
    }
    finally {
      // Runs in finally so the later tests run without a licence even if the assertion fails.
      License.setCurrent(null);
    }
  }

  @Test
  void timeAndSalesListsTheTradesTheReplayPlays() throws Exception
  {
    app.dom.TimeSalesPanel ts = ChartFx.fx(() -> new app.dom.TimeSalesPanel(frame.getChart()));
    // The fixed pause lets the panel finish loading existing trades, so the rows checked later
    // come from Next.
    Thread.sleep(1000); // its reload of the trades recorded so far is done
    com.melsanex.platform.ui.draw.SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    // 0 stands for no tick played yet, so any trade played by Next has a later time.
    long before = ChartFx.fx(() -> sp.getCurrentTick() == null ? 0 : sp.getCurrentTick().getTime());
    ChartFx.fx(() -> { replay.pressNext(); return null; });
    // Next plays to the end of the bar: its trades are listed newest first, the last at the bar's close
    ChartFx.waitFor(() -> sp.getLastBar().isComplete() && !rows(ts).isEmpty() && rows(ts).get(0).getTime() > before
        && rows(ts).get(0).getTime() == sp.getCurrentTick().getTime());
    // The newest row, at index 0, must carry the completed bar's close as its price.
    assertEquals(ChartFx.fx(() -> sp.getLastBar().getClose()), rows(ts).get(0).getPrice());
  }

  @Test
  void aReplayMarketOrderFillsAtTheReplayedPrice() throws Exception
  {
    com.melsanex.platform.ui.draw.SeriesPlayer sp = frame.getChart().getGraph().getDataModel();
    // Kept by identity; the wait below uses != to see that Next played a new tick.
    Object before = ChartFx.fx(() -> sp.getCurrentTick());
    // a live feed of the workspace quotes the same ticker, before the replayed tick and after it
    com.melsanex.platform.databean.LiveTicker live = (com.melsanex.platform.databean.LiveTicker)frame.getChart().getGraph().getTicker();
    // The live quote of 499.98 bid and 500 ask sits alongside the replay, so a fill at the live
    // ask would differ from the replayed close.
    live.update(com.melsanex.platform.service.TickType.BID_PRICE, 499.98f);
    live.update(com.melsanex.platform.service.TickType.ASK_PRICE, 500f);
    ReplayBarTest.pressNext(replay);
    ReplayBarTest.waitPlayed(replay, () -> sp.getCurrentTick() != before && sp.getLastBar().isComplete());
    com.melsanex.platform.databean.Account account = ChartFx.fx(() -> frame.getChart().getAccount());
    assertTrue(account.isReplay());
    com.melsanex.platform.databean.MWOrder order = com.melsanex.platform.databean.OrderDirectory.createMarketOrder(account.getAccountID(),
        frame.getChart().getGraph().getTicker(), com.melsanex.platform.common.Enums.OrderAction.BUY, com.melsanex.platform.common.Enums.TIF.DAY, 10);
    // Read before the live ask moves to 500.02 and the last trade to 500.01, so the fill can be
    // told apart from both.
    float close = ChartFx.fx(() -> sp.getLastBar().getClose());
    live.update(com.melsanex.platform.service.TickType.ASK_PRICE, 500.02f);
    live.update(com.melsanex.platform.service.TickType.LAST_PRICE, 500.01f);
    com.melsanex.platform.service.ServiceHome.submitOrder(order, null);
    assertTrue(order.isFilled(), "the order fills at once");
    assertEquals(close, order.getAvgFillPrice(), "at the replayed price, not the live ask");
    // Positions are looked up by the account ID and the instrument key joined with a colon.
    com.melsanex.platform.databean.Position p = com.melsanex.platform.databean.PositionDirectory.find(account.getAccountID() + ":" + live.getInstrument().getKey());
    p.updateUnrealizedPnL();
    // Bought at the replayed close and valued at that same price, the unrealized P&L is 0 within
    // 1e-6.
    assertEquals(0, p.getUnrealizedPnL(), 1e-6, "valued at the replayed price");
  }

  /**
   * Reads the panel's centre table directly; the replay test expects it to list trades newest
   * first.
   */
  static java.util.List<com.melsanex.platform.databean.Tick2> rows(app.dom.TimeSalesPanel ts)
  {
    return ((javafx.scene.control.TableView)ts.getCenter()).getItems();
  }

  @Test
  void stopEndsThePlay() throws Exception
  {
    // Real-time pacing is turned off and tick and bar delays are set to 20 ms, so Play All runs
    // quickly and Stop lands while it is still playing.
    ChartFx.fx(() -> { replay.getSettings().setRealDelay(false); replay.getSettings().setTickDelay(20); replay.getSettings().setBarDelay(20); return null; });
    Button all = ChartFx.fx(() -> {
      // The Play All button is found by its tooltip text.
      for (Node n : replay.lookupAll(".button"))
        if (((Button)n).getTooltip() != null && "TIP_REPLAY_ALL".equals(((Button)n).getTooltip().getText())) return (Button)n;
      return null;
    });
    // Five rounds check that Stop ends the play each time, not only once.
    for (int i = 0; i < 5; i++) {
      ChartFx.fx(() -> { replay.pressPlayAll(); return null; });
      // 150 ms gives Play All time to start before Stop is pressed.
      Thread.sleep(150);
      ChartFx.fx(() -> { replay.pressStop(); return null; });
      // Play All becoming enabled again marks the play as ended before the next round starts.
      ChartFx.waitFor(() -> !all.isDisable());
    }
  }
}
