/*
 * Builds gauge widgets on the FX thread and checks the values they compute, either from an
 * instrument's trades or from a study over its stored bars. startFx starts the FX platform unless
 * it is already running and keeps it alive when windows close. The delta volume test records ticks
 * straight on the ticker and reads the gauge's computed statistic. The study value test stores ten
 * daily bars and polls the ticker property that the gauge fills under its info's id.
 */
package app.gauge;

import static org.junit.jupiter.api.Assertions.*;

import app.config.StudyConfig;
import app.selsarix.StudyFactory;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
    // An IllegalStateException means the platform is already running, and setImplicitExit(false)
    // keeps it running after windows close.
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  @Test
  void aDeltaVolumeGaugeAddsTheTradesAtTheAskAndTakesOffThoseAtTheBidWithinItsInterval() throws Exception
  {
    MWInstrument instr=new MWInstrument("GW1", Enums.InstrumentType.FUTURE, "CME", "USD");
    // A min tick of 0.25 fits the prices used, where bid 100 and ask 100.25 are one tick apart.
    instr.setMinTick(0.25);
    GaugeInfo info=new GaugeInfo();
    info.setInstrument(instr);
    info.setType(Enums.GaugeType.STATISTIC);
    info.setStatistic(Enums.GaugeStatistic.DELTA_VOL);
    info.setInterval(60);
    // The widget is made on the FX thread through runLater, and get waits up to 10 s for it.
    FutureTask<GaugeWidget> made=new FutureTask<>(() -> new GaugeWidget(info));
    Platform.runLater(made);
    GaugeWidget gauge=made.get(10, TimeUnit.SECONDS);
    Thread.sleep(1000); // its load of the interval's stored trades (none) is done

    LiveTicker ticker=LiveTicker.get(instr);
    long now=ServiceHome.getCurrentTime();
    ticker.recordTick(TickFactory.create(100.25f, 7, 100f, 100.25f, now-2*3600000L)); // long before the interval
    ticker.recordTick(TickFactory.create(100.25f, 5, 100f, 100.25f, now));            // bought at the ask
    ticker.recordTick(TickFactory.create(100f, 3, 100f, 100.25f, now));               // sold at the bid
    // The 5 bought at the ask minus the 3 sold at the bid gives 2; the 7 recorded two hours back
    // must not count.
    assertEquals(2, gauge.computeVolumeStatistic(), 1e-9);
    gauge.destroy();
  }

  /** A study value gauge shows the last value of its study, with its settings, over the instrument's bars. */
  @Test
  void aStudyValueGaugeShowsItsStudysLastValue() throws Exception
  {
    // A new home folder and workspace, so the stored bars and the gauge's saved info go to a
    // temporary place.
    System.setProperty("melsanex.home", Files.createTempDirectory("gauges").toString());
    Workspace.setCurrent(new Workspace("test"));
    MWInstrument instr=new MWInstrument("GW2", Enums.InstrumentType.STOCK, null, "USD");
    instr.setLocalDataOnly(true);
    instr=MWInstrument.create(instr);
    BarSize daily=BarSize.getBarSize(1440);
    List<Bar> bars=new ArrayList<>();
    // Ten bars a day apart whose closes run 1 to 10, as the check below counts them.
    for (int i=1; i<=10; i++) bars.add(new TimedBar(daily, 1704153600000L+(i-1)*86400000L, i+1, i-1, i, i, 1000, 0, 0, 0));
    ServiceHome.storeBars(instr, bars, true);

    // An SMA config built from the study's info, with its period then set to 3.
    StudyConfig sma=StudyFactory.createConfig(StudyFactory.createStudy(StudyFactory.getStudyInfo("com.melsanex", "SMA")));
    sma.getSettings().setInteger("period", 3);
    GaugeInfo info=new GaugeInfo();
    info.setInstrument(instr);
    info.setType(Enums.GaugeType.STUDY_VALUE);
    info.setStudy(sma);
    info.setValueKey("MA");
    // The info is saved before the widget is built and deleted again at the end of the test.
    info.updateOrCreate();
    FutureTask<GaugeWidget> made=new FutureTask<>(() -> new GaugeWidget(info));
    Platform.runLater(made);
    GaugeWidget gauge=made.get(10, TimeUnit.SECONDS);
    LiveTicker ticker=LiveTicker.get(instr);
    // Polls for up to 20 s until the gauge puts its value on the ticker under the info's id.
    long until=System.currentTimeMillis()+20000;
    while (ticker.getProperty(info.getId())==null && System.currentTimeMillis()<until) Thread.sleep(50);
    // The average of the last three closes is (8 + 9 + 10) / 3 = 9.
    assertEquals(9.0, (Double)ticker.getProperty(info.getId()), 1e-9, "the closes 8, 9 and 10");
    gauge.destroy();
    info.delete();
  }
}
