/*
 * Checks that a TimeSalesPanel lists the trades recorded on its instrument's LiveTicker newest
 * first, and keeps only as many as its row count by dropping the oldest once it is full. All panel
 * work and every read of its table go through DomPanelTest.onFx on the FX thread.
 */
package app.dom;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimeSalesPanelTest
{
  @BeforeAll
  static void startFx() { DomPanelTest.startFx(); }

  /** The rows shown once the trades recorded so far have reached the table (on the FX thread, after them). */
  static List shown(TimeSalesPanel panel) throws Exception
  {
    // The copy is taken on the FX thread and is then fixed, so the asserts compare one snapshot of
    // the table and not a list that may still change.
    return DomPanelTest.onFx(() -> List.copyOf(((TableView)panel.getCenter()).getItems()));
  }

  @Test
  void theTradesOfItsInstrumentAreListedNewestFirstUpToItsRows() throws Exception
  {
    MWInstrument instr=new MWInstrument("TS1", Enums.InstrumentType.FUTURE, "CME", "USD");
    instr.setMinTick(0.25);
    TimeSalesPanel panel=DomPanelTest.onFx(() -> new TimeSalesPanel(instr));
    DomPanelTest.onFx(() -> { panel.setRows(10); return null; });
    Thread.sleep(1000); // its reload of the instrument's stored trades (none) is done
    LiveTicker ticker=LiveTicker.get(instr);
    long t=System.currentTimeMillis();
    List<Tick2> trades=new ArrayList<>();
    // These are eleven trades one tick (0.25) and one second apart, with quantities 1 to 11. The
    // first ten fill the ten rows, and the eleventh pushes out the first.
    for (int i=0; i<11; i++) trades.add(TickFactory.create(100f+i*0.25f, i+1, t+i*1000));
    for (Tick2 trade : trades.subList(0, 10)) ticker.recordTick(trade);
    List<Tick2> newestFirst=new ArrayList<>(trades.subList(0, 10));
    Collections.reverse(newestFirst);
    assertEquals(newestFirst, shown(panel));

    ticker.recordTick(trades.get(10));
    newestFirst.add(0, trades.get(10));
    assertEquals(newestFirst.subList(0, 10), shown(panel), "the oldest trade leaves when the rows are full");
  }
}
