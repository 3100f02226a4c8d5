package app.gauge;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.service.ServiceHome;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GaugeWidgetTest
{
  @BeforeAll
  static void startFx()
  {
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  @Test
  void aDeltaVolumeGaugeAddsTheTradesAtTheAskAndTakesOffThoseAtTheBidWithinItsInterval() throws Exception
  {
    MWInstrument instr=new MWInstrument("GW1", Enums.InstrumentType.FUTURE, "CME", "USD");
    instr.setMinTick(0.25);
    GaugeInfo info=new GaugeInfo();
    info.setInstrument(instr);
    info.setType(Enums.GaugeType.STATISTIC);
    info.setStatistic(Enums.GaugeStatistic.DELTA_VOL);
    info.setInterval(60);
    FutureTask<GaugeWidget> made=new FutureTask<>(() -> new GaugeWidget(info));
    Platform.runLater(made);
    GaugeWidget gauge=made.get(10, TimeUnit.SECONDS);
    Thread.sleep(1000); // its load of the interval's stored trades (none) is done

    LiveTicker ticker=LiveTicker.get(instr);
    long now=ServiceHome.getCurrentTime();
    ticker.recordTick(TickFactory.create(100.25f, 7, 100f, 100.25f, now-2*3600000L)); // long before the interval
    ticker.recordTick(TickFactory.create(100.25f, 5, 100f, 100.25f, now));            // bought at the ask
    ticker.recordTick(TickFactory.create(100f, 3, 100f, 100.25f, now));               // sold at the bid
    assertEquals(2, gauge.computeVolumeStatistic(), 1e-9);
    gauge.destroy();
  }
}
