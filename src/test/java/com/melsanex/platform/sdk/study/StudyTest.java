/*
 * Checks Study's bar computation across update callbacks, batched figure-change events, string
 * lookup without a resource bundle and crossing tests, using the small Recorder study fed by
 * TestContext and TestSeries.
 */
package com.melsanex.platform.sdk.study;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.BarSizeDescriptor;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.study.TestContext;
import com.melsanex.platform.study.TestSeries;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StudyTest
{
  /** Records which bars it is asked to compute and marks them complete. */
  @StudyHeader(namespace = "test", id = "REC", label = "REC")
  static class Recorder extends Study
  {
    final List<Integer> computed = new ArrayList<>();

    @Override
    public void initialize(Defaults defaults)
    {
      // One bar size setting defaulting to 60 minutes, which getBarSizes reports in the first
      // test.
      createSD().addTab("General").addGroup("").addRow(new BarSizeDescriptor("barSize", "Bars", BarSize.getBarSize(60)));
      setRuntimeDescriptor(new RuntimeDescriptor());
    }

    @Override
    protected void calculate(int index, DataContext ctx)
    {
      computed.add(index);
      ctx.getDataSeries().setComplete(index);
    }
  }

  @Test
  void barsAreComputedOnceAndTheFormingBarOnlyWithBarUpdates()
  {
    TestSeries series = TestSeries.closes(1, 2, 3, 4);
    // Bar 3 is the forming bar: the series update and bar close compute bars 0 to 2 once each, and
    // bar 3 is computed only after bar updates are turned on.
    series.forming = 3;
    TestContext ctx = new TestContext(series);
    Recorder study = ctx.load(new Recorder(), null);
    study.onDataSeriesUpdated(ctx);
    study.onBarClose(ctx);
    assertEquals(List.of(0, 1, 2), study.computed);

    study.getSettings().setBarUpdates(true);
    study.onBarUpdate(ctx);
    assertEquals(List.of(0, 1, 2, 3), study.computed);
    assertEquals(List.of(BarSize.getBarSize(60)), study.getBarSizes());
  }

  @Test
  void figureChangesAreReportedOncePerUpdateBlock()
  {
    Recorder study = new Recorder();
    List<String> events = new ArrayList<>();
    study.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
    Marker m = new Marker(new Coordinate(0, 1), Enums.Position.TOP, null, "m");

    // Inside a begin/end block the clear and both adds raise no event, and endFigureUpdate then
    // raises a single figures event.
    study.beginFigureUpdate();
    study.clearFigures();
    study.addFigure(m);
    study.addFigure(RuntimeDescriptor.PRICE_PLOT, m);
    assertTrue(events.isEmpty());
    study.endFigureUpdate();
    assertEquals(List.of("figures"), events);
    assertEquals(1, study.getFigures(RuntimeDescriptor.PRICE_PLOT).size());

    // Outside a block a removal notifies at once and takes m off every list, leaving getFigures
    // empty, and the clone shows no price plot figures either.
    study.removeFigure(m);
    assertEquals(List.of("figures", "figures"), events);
    assertTrue(study.getFigures().isEmpty());
    assertTrue(study.clone().getFigures(RuntimeDescriptor.PRICE_PLOT).isEmpty());
  }

  @Test
  void stringsWithoutABundleAreTheirKeysFormattedWithTheArguments()
  {
    Recorder study = new Recorder();
    assertEquals("TITLE", study.get("TITLE"));
    // {0} is filled with 1.5, and the single quotes around {1} make it literal text, shown without
    // the quotes.
    assertEquals("Price 1.5 at {1}", study.get("Price {0} at '{1}'", 1.5));
  }

  @Test
  void crossingsNeedTheValuesOfBothBars()
  {
    TestSeries s = TestSeries.closes(0, 0, 0);
    for(int i = 0; i < 3; i++) s.setDouble(i, "b", 10.0);
    s.setDouble(0, "a", 9.0);
    s.setDouble(1, "a", 10.0);
    s.setDouble(2, "a", 11.0);
    Recorder study = new Recorder();
    // With b flat at 10 and a at 9, 10, 11, bar 1 only reaches equality, so a has not crossed
    // above b there.
    assertFalse(study.crossedAbove(s, 1, "a", "b"));
    // From equal to above counts; from equal to equal does not cross below.
    assertTrue(study.crossedAbove(s, 2, "a", "b"));
    assertFalse(study.crossedBelow(s, 1, "a", "b"));
    // A key with no values in the series gives false rather than an error.
    assertFalse(study.crossedAbove(s, 2, "a", "missing"));
  }
}
