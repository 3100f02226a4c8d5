package com.melsanex.platform.ui.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.config.AnalysisCache;
import app.license.License;
import app.selsarix.StudyFactory;

import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.Module;
import com.melsanex.platform.common.Enums.Operator;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.ScanResult;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.ui.console.dock.ScannerPanel;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

public class ScanEditDialogTest
{
  /** A study chosen in the scan editor: its value list shows each value the study exports by its label. */
  @Test
  void theValueListShowsTheStudysValuesByTheirLabels() throws Exception
  {
    ChartFx.start();
    List<String> shown = new ArrayList<>(), labels = new ArrayList<>();
    ChartFx.fx(() -> {
      ScanEditDialog d = new ScanEditDialog(new ScanInfo("scan"));
      d.studyBox.setValue(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"));
      for (ValueDescriptor v : d.valueBox.getItems()) {
        shown.add(d.valueBox.getConverter().toString(v));
        labels.add(v.getLabel());
      }
      return null;
    });
    assertFalse(shown.isEmpty());
    assertEquals(labels, shown);
  }

  /**
   * A new scan, SMA > 100 on daily bars over a watch list, saved to scans.json and read back at the
   * next start: its scan lists the instrument whose average is over 100, though no chart loaded its bars.
   */
  @Test
  void aSavedScanListsTheInstrumentThatMeetsItsCondition() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    double[] high = new double[30], low = new double[30];
    for (int i = 0; i < 30; i++) { high[i] = 150 + i % 3; low[i] = 50 + i % 3; }
    MWInstrument qqa = ChartFx.store("QQA", daily, high), qqb = ChartFx.store("QQB", daily, low);
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    lic.addModule(Module.SCANNER);
    License.setCurrent(lic);
    try {
      List<String> found = scanOver100("Over 100", qqa, qqb);
      ScanInfo scan = ScanInfo.find("Over 100");
      assertEquals(1, scan.getConditions().size());
      assertEquals(100.0, scan.getConditions().get(0).getValue());
      assertEquals(List.of(qqa.getSymbolDisplay()), found);
    }
    finally { License.setCurrent(null); }
  }

  /** A scan of SMA > 100 on daily bars over a watch list of the instruments, made in the scan editor, saved, read back and run from its panel: the symbols it lists. */
  static List<String> scanOver100(String name, MWInstrument... instruments) throws Exception { return scanOver(name, "100", instruments); }

  /** The same scan of SMA > over. */
  public static List<String> scanOver(String name, String over, MWInstrument... instruments) throws Exception
  {
    WatchList wl = new WatchList();
    wl.setName(name);
    for (int i = 0; i < instruments.length; i++) wl.addTicker(i, LiveTicker.get(instruments[i]));
    WatchListDirectory.register(wl);
    ChartFx.fx(() -> {
      ScanEditDialog d = new ScanEditDialog(null);
      d.nameField.setText(name);
      d.studyBox.setValue(StudyFactory.getStudyInfo("com.melsanex", "SMA"));
      d.operatorBox.setValue(Operator.GT);
      d.targetField.setText(over);
      d.barSizeBox.setValue(BarSize.getBarSize(1440));
      d.watchListBox.setValue(wl);
      d.getOkButton().fire();
      return null;
    });
    ScanInfo.read();
    ScanInfo scan = ScanInfo.find(name);
    ScannerPanel panel = ChartFx.fx(() -> {
      ScannerPanel p = new ScannerPanel();
      p.setSelectedScan(scan);
      for (Node n : ((BorderPane)p.getContent()).getTop().lookupAll(".button"))
        if ("BTN_START_SCAN".equals(((Button)n).getText())) ((Button)n).fire();
      return p;
    });
    TableView results = (TableView)((BorderPane)panel.getContent()).getCenter();
    ChartFx.waitFor(() -> ((BorderPane)panel.getContent()).getTop().lookupAll(".label").stream()
        .anyMatch(n -> "MSG_SCAN_COMPLETE".equals(((Labeled)n).getText())));
    return ChartFx.fx(() -> {
      List<String> l = new ArrayList<>();
      for (Object r : results.getItems()) l.add(((ScanResult)r).getSymbol());
      return l;
    });
  }

  /**
   * A scan matching instruments with no chart open, one with a saved analysis and one with none:
   * Save All leaves the saved analysis as it was and writes no empty one, and at the next start
   * each chart opens.
   */
  @Test
  void aScanLeavesTheSavedAnalysisUnchangedAndItsChartOpensAtTheNextStart() throws Exception
  {
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    double[] high = new double[30];
    for (int i = 0; i < 30; i++) high[i] = 150 + i % 3;
    MWInstrument saved = ChartFx.store("QSA", daily, high), unsaved = ChartFx.store("QSB", daily, high);
    ChartFrame frame = ChartFx.open(saved, daily);
    ChartFx.fx(() -> { frame.getChart().getGraph().getAnalysis().save(frame.getChart().getGraph()); return null; });
    ChartFx.close(frame);
    String before = AnalysisDirectory.load(saved, Analysis.PRIMARY).getData();
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    lic.addModule(Module.SCANNER);
    License.setCurrent(lic);
    try {
      assertEquals(List.of(saved.getSymbolDisplay(), unsaved.getSymbolDisplay()), scanOver100("Saved over 100", saved, unsaved));
    }
    finally { License.setCurrent(null); }
    assertFalse(AnalysisCache.get(Analysis.PRIMARY, saved).isModified(), "the saved analysis is not listed as changed");
    // Save All, then the next start reads the analyses again and opens the charts
    ChartFx.fx(() -> { GlobalActions.stopAllTasks(); return null; });
    assertEquals(before, AnalysisDirectory.load(saved, Analysis.PRIMARY).getData());
    AnalysisCache.clearCache(saved);
    AnalysisCache.clearCache(unsaved);
    ChartFx.close(ChartFx.open(saved, daily));
    ChartFx.close(ChartFx.open(unsaved, daily));
  }
}
