package app.chart;

import app.config.AnalysisCache;

import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/** Starts JavaFX and a workspace once, stores bars of an instrument and opens chart windows of them. */
public final class ChartFx
{
  public static final long START = 1704153600000L; // 2 Jan 2024 00:00 UTC
  private static boolean started;

  public static synchronized void start() throws Exception
  {
    if (started) return;
    started = true;
    System.setProperty("melsanex.home", Files.createTempDirectory("charts").toString());
    Workspace.setCurrent(new Workspace("test"));
    CompletableFuture<Void> up = new CompletableFuture<>();
    try { Platform.startup(() -> up.complete(null)); }
    catch (IllegalStateException alreadyStarted) { up.complete(null); }
    Platform.setImplicitExit(false);
    up.get(10, TimeUnit.SECONDS);
  }

  public static <T> T fx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(30, TimeUnit.SECONDS);
  }

  public static void waitFor(BooleanSupplier done) throws Exception
  {
    long until = System.currentTimeMillis() + 20000;
    while (!fx(() -> done.getAsBoolean())) {
      if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  /** A mouse event of the button (held down) at x,y of the chart, as a tool is handed it. */
  public static MouseEvent mouse(EventType<MouseEvent> type, MouseButton button, double x, double y)
  {
    return new MouseEvent(type, x, y, x, y, button, 1, false, false, false, false,
        button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null);
  }

  /** Both windows on LINK_1 and the first one's replay on, linked to LINK_1 so that it plays both: its replay bar. */
  public static ReplayBar replayOnLink1(ChartFrame frame, ChartFrame other) throws Exception
  {
    return fx(() -> {
      frame.setChartLink(ChartLink.LINK_1);
      other.setChartLink(ChartLink.LINK_1);
      frame.setReplayMode(true);
      frame.getReplayController().getSettings().setChartLink(ChartLink.LINK_1);
      return frame.getReplayController();
    });
  }

  /** Presses the replay's Play, which plays one tick, and waits until it has been played. */
  public static void playTick(ReplayBar replay, com.melsanex.platform.ui.draw.SeriesPlayer sp) throws Exception
  {
    Object before = sp.getCurrentTick();
    javafx.scene.control.Button play = fx(() -> {
      for (javafx.scene.Node n : replay.lookupAll(".button"))
        if (n instanceof javafx.scene.control.Button && ((javafx.scene.control.Button)n).getTooltip() != null
            && "TIP_REPLAY_PLAY".equals(((javafx.scene.control.Button)n).getTooltip().getText())) return (javafx.scene.control.Button)n;
      return null;
    });
    fx(() -> { play.fire(); return null; });
    waitFor(() -> sp.getCurrentTick() != before);
    // The play disables its buttons on the FX thread before its tick: once that has run, Play enabled again is the play's end
    fx(() -> null);
    waitFor(() -> !play.isDisable());
  }

  /** Picks the day in the chart window's Go To Date (the bar-size selector's overflow): its dialog filled in, then OK. */
  public static void goToDate(ChartFrame frame, java.time.LocalDate day) throws Exception
  {
    // Not waited for: the dialog shown and waited for keeps the action from returning
    Platform.runLater(() -> frame.getChartPanel().getActionSet().perform(com.melsanex.platform.common.Enums.Action.GOTO_DATE));
    waitFor(() -> javafx.stage.Window.getWindows().stream().anyMatch(w -> w instanceof app.window.GotoDateDialog));
    fx(() -> {
      app.window.GotoDateDialog d = (app.window.GotoDateDialog)javafx.stage.Window.getWindows().stream().filter(w -> w instanceof app.window.GotoDateDialog).findFirst().get();
      d.setDate(day);
      d.getOkButton().fire();
      return null;
    });
  }

  /** Stores bars of the closes (high and low one above and below, open the close before) from START on. */
  public static MWInstrument store(String symbol, BarSize size, double... closes) throws Exception
  {
    return store(MWInstrument.create(new MWInstrument(symbol, InstrumentType.STOCK, null, "USD")), size, closes);
  }

  /** Stores bars of the closes of the instrument, as above. */
  public static MWInstrument store(MWInstrument instr, BarSize size, double... closes) throws Exception
  {
    List<Bar> bars = new ArrayList<>();
    for (int i = 0; i < closes.length; i++) {
      float c = (float)closes[i], o = (float)(i == 0 ? c : closes[i - 1]);
      bars.add(new TimedBar(size, START + i * size.getSizeMillis(), Math.max(o, c) + 1, Math.min(o, c) - 1, o, c, 1000, 0, 0, 0));
    }
    ServiceHome.storeBars(instr, bars, true);
    return instr;
  }

  /** Closes the window without asking, as the quit does (the session marked ready). */
  public static void close(javafx.stage.Stage window) throws Exception
  {
    ServiceHome.setSessionReady(true);
    try { fx(() -> { window.close(); return null; }); }
    finally { ServiceHome.setSessionReady(false); }
  }

  /** A chart window of the instrument, once its chart shows the stored bars. */
  public static ChartFrame open(MWInstrument instr, BarSize size) throws Exception
  {
    ChartFrame frame = fx(() -> {
      ChartFrame f = new ChartFrame(AnalysisCache.get("Primary Analysis", instr), size);
      f.show();
      return f;
    });
    waitFor(() -> frame.getChart().getGraph().getMainGraph().getBarModels() != null);
    return frame;
  }
}
