/*
 * Drives AlertEditor and the alerts it saves end to end. Editors are built, filled in and
 * confirmed on the JavaFX thread, LiveTicker updates are fed, and AlertDirectory listeners or
 * getLastActivated show whether an alert went off. startFx brings the FX toolkit up once for the
 * class; onFx runs a task on the FX thread and waits up to ten seconds for its result or failure.
 * ChartFx stores daily bars from the given prices and opens chart windows on them for the
 * chart-based tests. The tests that perform chart actions set a CHARTS edition licence and clear
 * it in finally. Most tests also remove their alerts and listeners in finally, because the
 * directory is static.
 */
package app.alert;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.Chart;
import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.chart2.PriceValue;
import app.chart2.ValueSource;
import app.license.License;
import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.databean.AlertListener;
import com.melsanex.platform.databean.AlertTest;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.component.ConfirmDialog;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.AlertComponent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlertEditorTest
{
  @BeforeAll
  static void startFx()
  {
    // Platform.startup throws IllegalStateException when the toolkit is already running, for
    // example when another test class started it. Implicit exit is turned off so that closing the
    // last editor window does not end the FX thread for later tests.
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  static <T> T onFx(Callable<T> c) throws Exception
  {
    // The FutureTask carries the callable's result, or its exception, back to the test thread. get
    // gives up after ten seconds instead of hanging if the FX thread is blocked.
    FutureTask<T> task=new FutureTask<>(c);
    Platform.runLater(task);
    return task.get(10, TimeUnit.SECONDS);
  }

  @Test
  void anAlertSetInItsEditorGoesOffWhenItsConditionIsMetAndNotBefore() throws Exception
  {
    MWInstrument es=new MWInstrument("AE_ES", InstrumentType.FUTURE, "CME", "USD");
    es.setLocalDataOnly(true);
    es=MWInstrument.create(es);
    // The instrument is registered through MWInstrument.create, and its ticker starts at 99, below
    // the target of 100 set below.
    LiveTicker ticker=LiveTicker.get(es);
    ticker.update(TickType.LAST_PRICE, 99f);

    // As the chart sets one up at a price: the editor opens on it, OK saves it, and it is registered.
    Alert alert=new Alert(true);
    alert.setInstrument(es);
    alert.setInput(AlertInput.LAST_PRICE.name());
    alert.setCondition(AlertOperator.CROSSES_ABOVE);
    alert.setTargetValue(100);
    alert.setShowAlert(false);
    alert.setPlaySound(false);
    // The editor is built and its OK fired on the FX thread. The asserts that follow check that
    // saving kept the input, target and operator set above.
    AlertEditor editor=onFx(() -> new AlertEditor(alert, true, true));
    onFx(() -> { editor.getOkButton().fire(); return null; });
    assertFalse(editor.isCancelled());
    assertEquals(AlertInput.LAST_PRICE.name(), alert.getInput());
    assertEquals(100, alert.getTargetValue(), 1e-9);
    assertEquals(AlertOperator.CROSSES_ABOVE, alert.getOperator());

    List<AlertHistory> fired=new CopyOnWriteArrayList<>();
    AlertListener l=new AlertListener() {
      // Comparing by identity keeps out histories of any other alert registered in the shared
      // directory.
      @Override public void onAlertHistoryAdded(Alert a, AlertHistory h) { if (a==alert) fired.add(h); }
    };
    AlertDirectory.addListener(l);
    try {
      AlertDirectory.register(alert);
      // 99.75 stays under 100, so nothing crosses yet. 100.25 then crosses above and fires once,
      // and its history records 100.25 as the value.
      ticker.update(TickType.LAST_PRICE, 99.75f);
      assertTrue(fired.isEmpty(), "under the target nothing goes off");
      ticker.update(TickType.LAST_PRICE, 100.25f);
      assertEquals(1, fired.size());
      assertEquals(100.25, fired.get(0).getValue(), 1e-6);
    }
    finally {
      // These run in finally, so a failed assertion cannot leave the listener or the alert
      // registered for later tests.
      AlertDirectory.removeListener(l);
      AlertDirectory.remove(alert);
    }
  }

  /** An alert's editor opened on it again: OK waits for a change, and a changed label is saved. */
  @Test
  void anAlertsEditorSavesAChangedLabel() throws Exception
  {
    Alert alert=AlertTest.crossingAbove100("AE_LABEL");
    // Sets the expiry two days ahead, rounded down to a whole minute. For example, now = 120,500
    // ms gives 2 minutes; 2 + 2880 = 2882; and 2882 × 60000 = 172,920,000 ms.
    alert.setExpires((System.currentTimeMillis()/60000+2*24*60)*60000);
    alert.setLabel("first");
    alert.setAlign(Align.RIGHT);
    alert.setPlaySound(false);
    // The editor is shown here so that its scene graph exists for the lookupAll calls below.
    AlertEditor editor=onFx(() -> { AlertEditor e=new AlertEditor(alert, false, true); e.show(); return e; });
    try {
      assertTrue(onFx(() -> editor.getOkButton().isDisable()), "nothing changed yet");
      onFx(() -> {
        // The label's field is the text field that holds "first". A key release is fired on it
        // after setText, as typing would produce, before OK is checked again.
        TextField label=(TextField)editor.getScene().getRoot().lookupAll(".text-field").stream()
            .filter(n -> "first".equals(((TextField)n).getText())).findFirst().get();
        label.setText("second");
        label.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.D, false, false, false, false));
        return null;
      });
      assertFalse(onFx(() -> editor.getOkButton().isDisable()), "a changed label can be saved");
      onFx(() -> { editor.getOkButton().fire(); return null; });
      assertEquals("second", alert.getLabel());
    }
    finally {
      // The editor was shown, so it is closed on the FX thread, and its alert is removed from the
      // directory.
      onFx(() -> { editor.close(); return null; });
      AlertDirectory.remove(alert);
    }
  }

  /** An alert on a study value of a chart belongs to that chart; one on the last price is global. */
  @Test
  void anAlertOnAChartsStudyValueStaysWithTheChart() throws Exception
  {
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    Chart chart=ChartFx.open(ChartFx.store("AE_ST", daily, 10, 12, 11, 13, 15, 14), daily).getChart();
    Graph g=ChartFx.fx(() -> {
      Graph price=chart.getGraph().getMainGraph();
      // A Bollinger Bands study on the price graph gives the graph study values to choose from.
      StudyWrapper sw=StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"), price, true);
      price.addFigure(sw);
      return price;
    });
    PriceValue studyValue=ChartFx.fx(() -> {
      // A PriceValue with a descriptor is taken to be a study's value. The first one found is
      // used.
      for (Object v : g.getValueSources()) if (v instanceof PriceValue && ((PriceValue)v).getDescriptor()!=null) return (PriceValue)v;
      return null;
    });
    assertNotNull(studyValue, "the chart offers its study's values");
    // Both alerts use the same graph: saved on the study's key the alert is not global, and saved
    // on LAST_PRICE it is.
    assertFalse(editAlert(g, studyValue.getKey()).isGlobal());
    assertTrue(editAlert(g, AlertInput.LAST_PRICE.name()).isGlobal());
  }

  /** A new alert of the graph on the input, as its editor saves it. */
  private static Alert editAlert(Graph g, String input) throws Exception
  {
    // The alert is made for the graph and its chart's ticker. The editor saves it through OK
    // without being shown.
    Alert alert=new Alert(g, g.getChart().getTicker());
    alert.setInput(input);
    alert.setShowAlert(false);
    alert.setPlaySound(false);
    AlertEditor editor=onFx(() -> new AlertEditor(alert, true, false));
    onFx(() -> { editor.getOkButton().fire(); return null; });
    assertEquals(input, alert.getInput());
    return alert;
  }

  /**
   * Chart > Create Alert on the bid: the alert goes off when the bid crosses its price, and, set to
   * go off once, not again when the bid crosses back.
   */
  @Test
  void aPriceAlertMadeOnAChartGoesOffOnceWhenTheBidCrossesIt() throws Exception
  {
    // The licence is set before CREATE_ALERT is performed and is cleared in the outer finally
    // whatever happens.
    License lic=new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    try {
      ChartFx.start();
      BarSize daily=BarSize.getBarSize(1440);
      MWInstrument instr=ChartFx.store("AE_BID", daily, 98, 99, 98);
      ChartFrame frame=ChartFx.open(instr, daily);
      LiveTicker ticker=LiveTicker.get(instr);
      // The bid starts at 99.5, below the price of 100 that the editor will be given.
      ticker.update(TickType.BID_PRICE, 99.5f);
      // The action is posted to the FX thread without waiting, because it opens the editor.
      // waitFor then polls until an AlertEditor window is showing.
      Platform.runLater(() -> frame.getActionRegistry().perform(Action.CREATE_ALERT));
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof AlertEditor && w.isShowing()));
      ChartFx.fx(() -> {
        AlertEditor editor=(AlertEditor)Window.getWindows().stream().filter(w -> w instanceof AlertEditor).findFirst().get();
        // Every combo box is scanned, and whichever holds a value source keyed BID_PRICE is set to
        // it. The single spinner then takes the price of 100.
        for (Object n : editor.getScene().getRoot().lookupAll(".combo-box")) {
          ComboBox box=(ComboBox)n;
          for (Object v : box.getItems())
            if (v instanceof ValueSource && AlertInput.BID_PRICE.name().equals(((ValueSource)v).getKey())) box.setValue(v);
        }
        ((Spinner)editor.getScene().getRoot().lookup(".spinner")).getValueFactory().setValue(100.0);
        editor.getOkButton().fire();
        return null;
      });
      // The alert is saved on OK. The test waits until the directory holds an alert on this
      // instrument before reading it.
      ChartFx.waitFor(() -> AlertDirectory.getAll().stream().anyMatch(a -> a.getInstrument()==instr));
      Alert alert=AlertDirectory.getByInstrument(instr).get(0);
      assertEquals(AlertInput.BID_PRICE.name(), alert.getInput());
      assertTrue(alert.isGlobal());

      List<AlertHistory> fired=new CopyOnWriteArrayList<>();
      AlertListener l=new AlertListener() {
        @Override public void onAlertHistoryAdded(Alert a, AlertHistory h) { if (a==alert) fired.add(h); }
      };
      AlertDirectory.addListener(l);
      try {
        // 99.75 is under 100, and 100.25 crosses and fires once. Dropping to 99.5 and rising to
        // 100.5 crosses again, yet the count must stay at 1.
        ticker.update(TickType.BID_PRICE, 99.75f);
        assertTrue(fired.isEmpty(), "under the price nothing goes off");
        ticker.update(TickType.BID_PRICE, 100.25f);
        assertEquals(1, fired.size());
        assertEquals(100.25, fired.get(0).getValue(), 1e-6);
        ticker.update(TickType.BID_PRICE, 99.5f);
        ticker.update(TickType.BID_PRICE, 100.5f);
        assertEquals(1, fired.size(), "it went off once and left the chart's watch");
      }
      finally {
        AlertDirectory.removeListener(l);
        AlertDirectory.remove(alert);
      }
    }
    finally { License.setCurrent(null); }
  }

  /**
   * Chart > CREATE_ALERT on the chart's study value and on the bid, then Chart > CANCEL_ALERTS answered yes: both leave
   * the chart and the list of alerts, and the bid crossing the alert's price afterwards sets nothing off.
   */
  @Test
  void cancelAlertsCancelsTheChartsStudyAndPriceAlerts() throws Exception
  {
    License lic=new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    MWInstrument instr=ChartFx.store("AE_CANCEL", daily, 98, 99, 98);
    // This listener is keyed on the instrument rather than on one alert, so a firing of either
    // alert counts. It is only added after the cancel.
    List<AlertHistory> fired=new CopyOnWriteArrayList<>();
    AlertListener l=new AlertListener() {
      @Override public void onAlertHistoryAdded(Alert a, AlertHistory h) { if (a.getInstrument()==instr) fired.add(h); }
    };
    try {
      ChartFrame frame=ChartFx.open(instr, daily);
      Graph g=ChartFx.fx(() -> {
        Graph price=frame.getChart().getGraph().getMainGraph();
        price.addFigure(StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"), price, true));
        return price;
      });
      String study=ChartFx.fx(() -> {
        for (Object v : g.getValueSources()) if (v instanceof PriceValue && ((PriceValue)v).getDescriptor()!=null) return ((PriceValue)v).getKey();
        return null;
      });
      LiveTicker ticker=LiveTicker.get(instr);
      ticker.update(TickType.BID_PRICE, 99.5f);
      // Two alerts are created at 100 through the chart's CREATE_ALERT editor: one on the
      // Bollinger study's value and one on the bid.
      for (String input : new String[] { study, AlertInput.BID_PRICE.name() }) createAlert(frame, input, 100);
      ChartFx.waitFor(() -> AlertDirectory.getByInstrument(instr).size()==2);
      // The alert on the study value is the chart's own (not global), as
      // anAlertOnAChartsStudyValueStaysWithTheChart found.
      assertTrue(AlertDirectory.getByInstrument(instr).stream().anyMatch(a -> !a.isGlobal()), "one is the chart's own");
      Platform.runLater(() -> frame.getActionRegistry().perform(Action.CANCEL_ALERTS));
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ConfirmDialog && w.isShowing()));
      ChartFx.fx(() -> {
        Window d=Window.getWindows().stream().filter(w -> w instanceof ConfirmDialog && w.isShowing()).findFirst().get();
        // The confirmation is answered by firing the button whose text is its BTN_YES key.
        for (Node n : d.getScene().getRoot().lookupAll(".button")) if ("BTN_YES".equals(((Button)n).getText())) ((Button)n).fire();
        return null;
      });
      ChartFx.waitFor(() -> Window.getWindows().stream().noneMatch(w -> w instanceof ConfirmDialog && w.isShowing()));
      // Both alerts must have left the directory, and no AlertComponent may remain among the
      // graph's top figures.
      assertEquals(List.of(), AlertDirectory.getByInstrument(instr));
      assertTrue(ChartFx.fx(() -> g.getTopFigures().stream().noneMatch(f -> f instanceof AlertComponent)), "no alert is left on the chart");
      AlertDirectory.addListener(l);
      // After the cancel, the bid crossing 100 upward and back must fire nothing.
      ticker.update(TickType.BID_PRICE, 100.25f);
      ticker.update(TickType.BID_PRICE, 99.5f);
      assertEquals(List.of(), fired);
    }
    finally {
      AlertDirectory.removeListener(l);
      // Anything still registered for the instrument is removed, in case an assertion failed
      // before the cancel.
      for (Alert a : AlertDirectory.getByInstrument(instr)) AlertDirectory.remove(a);
      License.setCurrent(null);
    }
  }

  /**
   * Chart alerts on each of two SMAs of other periods, the last price crossing above: each goes off at its own SMA's
   * crossing (the two share their study's id); and so does one on the second, by the key it saved, once the chart is
   * saved and opened again, as at a restart.
   */
  @Test
  void alertsOnTwoStudiesOfOneTypeGoOffAtTheirOwnStudysCrossing() throws Exception
  {
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    // The twelve prices run from 10 to 21. At the last bar SMA(3) is (19+20+21)/3 = 20, and SMA(8)
    // is the sum of 14 through 21 divided by 8, that is 140/8 = 17.5.
    MWInstrument instr=ChartFx.store("AE_2SMA", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21);
    // Both frames are kept in an array so that finally can close the first chart and the reopened
    // one, whichever exists.
    ChartFrame[] frames={ ChartFx.open(instr, daily), null };
    ChartFrame frame=frames[0];
    Graph g=frame.getChart().getGraph().getMainGraph();
    LiveTicker ticker=LiveTicker.get(instr);
    // The last price starts at 15, below both averages, so the later rises are fresh crossings.
    ticker.update(TickType.LAST_PRICE, 15f);
    StudyWrapper[] sma=new StudyWrapper[2];
    ChartFx.fx(() -> {
      for (int i=0; i<2; i++) {
        sma[i]=StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "SMA"), g, true);
        sma[i].getConfig().getSettings().setInteger("period", i==0 ? 3 : 8); // 20 and 17.5 at the last bar
        g.addFigure(sma[i]);
      }
      return null;
    });
    // The test waits for the second SMA's data because both alerts compare against study values.
    ChartFx.waitFor(() -> sma[1].getMainSeries()!=null && sma[1].getMainSeries().hasData());
    Alert[] alerts=new Alert[3];
    try {
      ChartFx.fx(() -> {
        List<PriceValue> values=new java.util.ArrayList<>();
        for (Object v : g.getIndicatorFigures()) if (v instanceof PriceValue && ((PriceValue)v).getDescriptor()!=null) values.add((PriceValue)v);
        // the editor's input list offers each study's value once, in the chart's order
        assertEquals(values, g.getValueSources().stream().filter(v -> v instanceof PriceValue && ((PriceValue)v).getDescriptor()!=null).toList());
        for (int i=0; i<2; i++) {
          // as the chart adds an alert its editor saved (GlobalActions.addAlertAt)
          alerts[i]=new Alert(g, ticker);
          alerts[i].setInput(AlertInput.LAST_PRICE.name());
          // With a target input, the alert compares LAST_PRICE against the study value named by
          // the key instead of against a fixed price.
          alerts[i].setUseTargetInput(true);
          alerts[i].setTargetInput(values.get(i).getKey());
          alerts[i].setCondition(AlertOperator.CROSSES_ABOVE);
          alerts[i].setShowAlert(false);
          alerts[i].setPlaySound(false);
          AlertDirectory.register(alerts[i]);
          g.pasteFigure(new AlertComponent(g, alerts[i]));
        }
        // 18.5 is over SMA(8) at 17.5 but under SMA(3) at 20, so only the second alert goes off.
        // The later 21 crosses 20 and fires the first.
        ticker.update(TickType.LAST_PRICE, 18.5f);
        return null;
      });
      assertEquals(0, alerts[0].getLastActivated(), "18.5 is under SMA(3)");
      assertTrue(alerts[1].getLastActivated()>0, "18.5 crossed SMA(8)");
      ChartFx.fx(() -> { ticker.update(TickType.LAST_PRICE, 21f); return null; });
      assertTrue(alerts[0].getLastActivated()>0, "21 crossed SMA(3)");

      // The chart is saved as JSON and closed, and a new frame loads that JSON, as at a restart.
      // The third alert reuses the second alert's saved key.
      String saved=ChartFx.fx(() -> frame.getChart().getGraph().toJSON());
      ChartFx.close(frame);
      frames[1]=ChartFx.open(instr, daily);
      Graph again=ChartFx.fx(() -> {
        frames[1].getChart().getGraph().loadFromJSON(new org.json.JSONObject(saved), true);
        return frames[1].getChart().getGraph().getMainGraph();
      });
      // Both studies, and the second study's data, must be back before the saved key can resolve
      // to a value.
      ChartFx.waitFor(() -> again.getStudies().size()==2 && ((StudyWrapper)again.getStudies().get(1)).getMainSeries()!=null
          && ((StudyWrapper)again.getStudies().get(1)).getMainSeries().hasData());
      ChartFx.fx(() -> {
        // Setting 15 first puts the price back under the restored SMA(8), so the 18.5 that follows
        // is a new crossing.
        ticker.update(TickType.LAST_PRICE, 15f);
        alerts[2]=new Alert(again, ticker);
        alerts[2].setInput(AlertInput.LAST_PRICE.name());
        alerts[2].setUseTargetInput(true);
        alerts[2].setTargetInput(alerts[1].getTargetInput());
        alerts[2].setCondition(AlertOperator.CROSSES_ABOVE);
        alerts[2].setShowAlert(false);
        alerts[2].setPlaySound(false);
        AlertDirectory.register(alerts[2]);
        again.pasteFigure(new AlertComponent(again, alerts[2]));
        ticker.update(TickType.LAST_PRICE, 18.5f);
        return null;
      });
      assertTrue(alerts[2].getLastActivated()>0, "18.5 crossed the restored SMA(8), " + alerts[1].getTargetInput());
    }
    finally {
      for (Alert a : alerts) if (a!=null) AlertDirectory.remove(a);
      for (ChartFrame f : frames) if (f!=null) ChartFx.close(f);
    }
  }

  /** Chart > CREATE_ALERT, its editor set to the input and price with its line and label shown, and OK. */
  private static void createAlert(ChartFrame frame, String input, double price) throws Exception
  {
    Platform.runLater(() -> frame.getActionRegistry().perform(Action.CREATE_ALERT));
    ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof AlertEditor && w.isShowing()));
    ChartFx.fx(() -> {
      AlertEditor editor=(AlertEditor)Window.getWindows().stream().filter(w -> w instanceof AlertEditor && w.isShowing()).findFirst().get();
      for (Object n : editor.getScene().getRoot().lookupAll(".combo-box"))
        for (Object v : ((ComboBox)n).getItems()) if (v instanceof ValueSource && input.equals(((ValueSource)v).getKey())) ((ComboBox)n).setValue(v);
      for (Node n : editor.getScene().getRoot().lookupAll(".check-box"))
        if (((CheckBox)n).getText().matches("LBL_SHOW_ALERT_(LINE|LABEL)")) ((CheckBox)n).setSelected(true);
      ((Spinner)editor.getScene().getRoot().lookup(".spinner")).getValueFactory().setValue(price);
      editor.getOkButton().fire();
      return null;
    });
    ChartFx.waitFor(() -> Window.getWindows().stream().noneMatch(w -> w instanceof AlertEditor && w.isShowing()));
  }

  /**
   * A price alert and a study-value alert made with Chart > CREATE_ALERT, line and label ticked: each line is drawn
   * at its price in the chart's picture, follows a rescale of the chart, and goes when its alert is removed.
   */
  @Test
  void alertLinesAreDrawnAtTheirPricesFollowARescaleAndGoWithTheirAlerts() throws Exception
  {
    License lic=new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    // The bars run from 96 to 102, so the alert prices 97.5 and 99.5 both lie between the lowest
    // and highest prices.
    MWInstrument instr=ChartFx.store("AE_LINES", daily, 96, 98, 97, 100, 102, 101);
    try {
      ChartFrame frame=ChartFx.open(instr, daily);
      Graph g=frame.getChart().getGraph().getMainGraph();
      String study=ChartFx.fx(() -> {
        g.addFigure(StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "SMA"), g, true));
        for (Object v : g.getValueSources()) if (v instanceof PriceValue && ((PriceValue)v).getDescriptor()!=null) return ((PriceValue)v).getKey();
        return null;
      });
      // The last price of 101 is above both alert prices.
      LiveTicker.get(instr).update(TickType.LAST_PRICE, 101f);
      createAlert(frame, AlertInput.LAST_PRICE.name(), 97.5);
      createAlert(frame, study, 99.5);
      ChartFx.waitFor(() -> AlertDirectory.getByInstrument(instr).size()==2);
      // Each line must appear in the chart's image at its price before the test goes on.
      for (double price : new double[] { 97.5, 99.5 }) ChartFx.waitFor(() -> lineDrawnAt(frame, price));
      // a right click on a line selects it and shows the chart's menu (an alert line has no visibility rule)
      javafx.scene.control.ContextMenu menu=ChartFx.fx(() -> {
        ((app.chart.tools.ChartMouseTool)frame.getChart().getGraph().getDrawingManager()).showContextMenu(
            ChartFx.mouse(javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.scene.input.MouseButton.SECONDARY, 200, g.getYForPrice(97.5)));
        return (javafx.scene.control.ContextMenu)Window.getWindows().stream().filter(w -> w instanceof javafx.scene.control.ContextMenu && w.isShowing()).findFirst().get();
      });
      // Once the menu is hidden, the first selected figure must be the alert component hit by the
      // right click at x 200, at the y of 97.5.
      assertTrue(ChartFx.fx(() -> { menu.hide(); return g.getSelectedFigures().get(0) instanceof AlertComponent; }));
      double before=ChartFx.fx(() -> g.getYForPrice(97.5));
      // Shrinking the window by 150 pixels rescales the price axis. The wait requires 97.5's y to
      // have moved by more than 50 pixels, and then both lines must be drawn again at their new y.
      ChartFx.fx(() -> { frame.setHeight(frame.getHeight()-150); return null; });
      ChartFx.waitFor(() -> g.getYForPrice(97.5)<before-50);
      for (double price : new double[] { 97.5, 99.5 }) ChartFx.waitFor(() -> lineDrawnAt(frame, price));
      // Each alert is removed on the FX thread. After that, neither line may remain in the image.
      for (Alert a : AlertDirectory.getByInstrument(instr)) ChartFx.fx(() -> { AlertDirectory.remove(a); return null; });
      for (double price : new double[] { 97.5, 99.5 }) ChartFx.waitFor(() -> !lineDrawnAt(frame, price));
    }
    finally {
      for (Alert a : AlertDirectory.getByInstrument(instr)) AlertDirectory.remove(a);
      License.setCurrent(null);
    }
  }

  /** A right click on an alert's line selects it; the chart's Edit > DELETE then cancels the alert and takes its line off. */
  @Test
  void deleteOnAnAlertsLineCancelsTheAlert() throws Exception
  {
    License lic=new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    MWInstrument instr=ChartFx.store("AE_DEL", daily, 96, 98, 97, 100, 102, 101);
    try {
      ChartFrame frame=ChartFx.open(instr, daily);
      Graph g=frame.getChart().getGraph().getMainGraph();
      LiveTicker.get(instr).update(TickType.LAST_PRICE, 101f);
      createAlert(frame, AlertInput.LAST_PRICE.name(), 97.5);
      ChartFx.waitFor(() -> lineDrawnAt(frame, 97.5));
      // The right click selects the alert's line. The menu is closed, and DELETE performed on the
      // chart must cancel the alert and remove its component.
      ChartFx.fx(() -> {
        ((app.chart.tools.ChartMouseTool)frame.getChart().getGraph().getDrawingManager()).showContextMenu(
            ChartFx.mouse(javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.scene.input.MouseButton.SECONDARY, 200, g.getYForPrice(97.5)));
        Window.getWindows().stream().filter(w -> w instanceof javafx.scene.control.ContextMenu && w.isShowing()).findFirst().get().hide();
        frame.getActionRegistry().perform(Action.DELETE);
        return null;
      });
      assertEquals(List.of(), AlertDirectory.getByInstrument(instr));
      ChartFx.waitFor(() -> !lineDrawnAt(frame, 97.5));
      assertTrue(ChartFx.fx(() -> g.getTopFigures().stream().noneMatch(f -> f instanceof AlertComponent)));
    }
    finally {
      for (Alert a : AlertDirectory.getByInstrument(instr)) AlertDirectory.remove(a);
      License.setCurrent(null);
    }
  }

  /**
   * A chart alert of the last price crossing above SMA(3), edited (as the Alerts panel's EDIT_ALERT) to SMA(8): it goes
   * off at the next crossing of SMA(8).
   */
  @Test
  void anEditedChartAlertGoesOffAtTheNextCrossingOfItsNewStudy() throws Exception
  {
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    MWInstrument instr=ChartFx.store("AE_EDIT", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21);
    ChartFrame frame=ChartFx.open(instr, daily);
    Graph g=frame.getChart().getGraph().getMainGraph();
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.LAST_PRICE, 15f);
    String[] sma=new String[2];
    StudyWrapper[] sw=new StudyWrapper[2];
    ChartFx.fx(() -> {
      for (int i=0; i<2; i++) {
        sw[i]=StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "SMA"), g, true);
        sw[i].getConfig().getSettings().setInteger("period", i==0 ? 3 : 8);
        g.addFigure(sw[i]);
      }
      return null;
    });
    ChartFx.waitFor(() -> sw[1].getMainSeries()!=null && sw[1].getMainSeries().hasData());
    // The two SMA keys are read in the chart's indicator order. The alert starts on the first
    // (period 3) and is pasted onto the graph as an AlertFigure.
    Alert alert=ChartFx.fx(() -> {
      int i=0;
      for (Object v : g.getIndicatorFigures()) if (v instanceof PriceValue && ((PriceValue)v).getDescriptor()!=null) sma[i++]=((PriceValue)v).getKey();
      Alert a=new Alert(g, ticker);
      a.setInput(AlertInput.LAST_PRICE.name());
      a.setUseTargetInput(true);
      a.setTargetInput(sma[0]);
      a.setCondition(AlertOperator.CROSSES_ABOVE);
      a.setShowAlert(false);
      a.setPlaySound(false);
      AlertDirectory.register(a);
      g.pasteFigure(new com.melsanex.platform.ui.draw.component.graph.AlertFigure(g, a));
      return a;
    });
    try {
      ChartFx.fx(() -> {
        AlertEditor editor=new AlertEditor(alert, false, false);
        editor.show();
        // Only the combo box whose current value is the first SMA is switched to the second SMA's
        // item; every other box keeps its value.
        for (Object n : editor.getScene().getRoot().lookupAll(".combo-box"))
          if (((ComboBox)n).getValue() instanceof ValueSource && sma[0].equals(((ValueSource)((ComboBox)n).getValue()).getKey()))
            for (Object v : ((ComboBox)n).getItems()) if (v instanceof ValueSource && sma[1].equals(((ValueSource)v).getKey())) ((ComboBox)n).setValue(v);
        editor.getOkButton().fire();
        return null;
      });
      assertEquals(sma[1], alert.getTargetInput());
      // The price was 15, under both averages. 18.5 crosses SMA(8) at 17.5 but not SMA(3) at 20,
      // so the alert firing shows the edit took effect.
      ChartFx.fx(() -> { ticker.update(TickType.LAST_PRICE, 18.5f); return null; });
      assertTrue(alert.getLastActivated()>0, "18.5 crossed SMA(8) (and not SMA(3))");
    }
    finally {
      AlertDirectory.remove(alert);
      ChartFx.close(frame);
    }
  }

  /** Whether the chart's picture (as SAVE_AS_IMAGE takes it) holds an alert line's dashes at the price (on the FX thread). */
  private static boolean lineDrawnAt(ChartFrame frame, double price)
  {
    java.awt.image.BufferedImage img=frame.getChart().getGraph().getAsImage();
    // The image row checked is the price's y on the main graph, rounded to the nearest pixel.
    int y=(int)Math.round(frame.getChart().getGraph().getMainGraph().getYForPrice(price)), dashes=0;
    // Only the low 24 bits of each pixel (its colour without alpha) are compared. More than 20
    // matching pixels in the row count as a drawn line.
    for (int x=0; x<img.getWidth(); x++) if ((img.getRGB(x, y) & 0xFFFFFF)==0xFF8C00) dashes++;
    return dashes>20;
  }

  /** An alert made on a chart window that was closed since goes off, and is listed with the chart it was made on. */
  @Test
  void anAlertOfAClosedChartGoesOffAndIsListed() throws Exception
  {
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    MWInstrument instr=ChartFx.store("AE_CLOSED", daily, 98, 99, 98);
    ChartFrame frame=ChartFx.open(instr, daily);
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 99.5f);
    // The alert is made for the chart's main graph on the FX thread, and it is registered before
    // the chart is closed.
    Alert alert=ChartFx.fx(() -> new Alert(frame.getChart().getGraph().getMainGraph(), ticker));
    alert.setInput(AlertInput.BID_PRICE.name());
    alert.setCondition(AlertOperator.CROSSES_ABOVE);
    alert.setTargetValue(100);
    alert.setShowAlert(false);
    alert.setPlaySound(false);
    List<AlertHistory> fired=new CopyOnWriteArrayList<>();
    AlertListener l=new AlertListener() {
      @Override public void onAlertHistoryAdded(Alert a, AlertHistory h) { if (a==alert) fired.add(h); }
    };
    AlertDirectory.addListener(l);
    try {
      AlertDirectory.register(alert);
      // After the chart is closed, the bid crossing 100 still fires the alert, and its history
      // keeps the graph id of the closed chart.
      ChartFx.close(frame);
      ticker.update(TickType.BID_PRICE, 100.25f);
      assertEquals(1, fired.size());
      assertEquals(alert.getGraphId(), fired.get(0).getGraphId());
    }
    finally {
      AlertDirectory.removeListener(l);
      AlertDirectory.remove(alert);
    }
  }

  /** An RSI in a pane of its own, CREATE_ALERT from a right click on its scale, at 50: the pane's alert goes off when a bar takes the RSI under 50. */
  @Test
  void anAlertMadeOnAStudyPanesScaleGoesOffAtItsValuesCrossing() throws Exception
  {
    License lic=new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    MWInstrument instr=ChartFx.store("AE_RSI", daily, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25);
    ChartFrame frame=ChartFx.open(instr, daily);
    try {
      app.chart2.StudyGraph rsi=ChartFx.fx(() -> {
        // Each StudySettingsWindow that is open is confirmed with its OK button. The RSI is then
        // read as the chart's second graph.
        com.melsanex.platform.common.GlobalActions.addStudyToGraph(StudyFactory.getStudyInfo("com.melsanex", "ID_RSI"), frame.getChart().getGraph().getMainGraph(), false);
        for (Window w : new java.util.ArrayList<>(Window.getWindows())) if (w instanceof studysettings.StudySettingsWindow) ((studysettings.StudySettingsWindow)w).getOkButton().fire();
        return (app.chart2.StudyGraph)frame.getChart().getGraph().getGraphs().get(1);
      });
      ChartFx.waitFor(() -> rsi.isReady() && rsi.getStudyWrapper().getMainSeries()!=null && rsi.getStudyWrapper().getMainSeries().hasData());
      javafx.scene.control.MenuItem item=ChartFx.fx(() -> {
        // The click point is 5 pixels inside the right edge of the RSI's main panel, at its
        // vertical centre, converted to scene coordinates. The event is then retargeted to the RSI
        // canvas.
        javafx.geometry.Point2D at=rsi.getCanvas().localToScene(rsi.getMainPanel().getBounds().getMaxX()-5, rsi.getMainPanel().getBounds().getCenterY());
        ((app.chart.tools.ChartMouseTool)frame.getChart().getGraph().getDrawingManager()).showContextMenu((javafx.scene.input.MouseEvent)ChartFx.mouse(
            javafx.scene.input.MouseEvent.MOUSE_CLICKED, javafx.scene.input.MouseButton.SECONDARY, at.getX(), at.getY()).copyFor(rsi.getCanvas(), rsi.getCanvas()));
        javafx.scene.control.ContextMenu menu=(javafx.scene.control.ContextMenu)Window.getWindows().stream().filter(w -> w instanceof javafx.scene.control.ContextMenu && w.isShowing()).findFirst().get();
        menu.hide();
        // The menu is hidden, and its CREATE_ALERT item is found by its text, which is the
        // action's name. The item is fired later on the FX thread.
        return menu.getItems().stream().filter(i -> Action.CREATE_ALERT.name().equals(i.getText())).findFirst().get();
      });
      Platform.runLater(item::fire);
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof AlertEditor && w.isShowing()));
      ChartFx.fx(() -> {
        AlertEditor editor=(AlertEditor)Window.getWindows().stream().filter(w -> w instanceof AlertEditor).findFirst().get();
        ((Spinner)editor.getScene().getRoot().lookup(".spinner")).getValueFactory().setValue(50.0);
        editor.getOkButton().fire();
        return null;
      });
      ChartFx.waitFor(() -> AlertDirectory.getByInstrument(instr).size()==1);
      Alert alert=AlertDirectory.getByInstrument(instr).get(0);
      // The alert belongs to the RSI pane's graph, not to the price graph.
      assertEquals(rsi, alert.getGraph());
      // a bar at 5, closed by the next day's first trade
      for (int day=16; day<18; day++) LiveTicker.get(instr).recordTick(com.melsanex.platform.databean.TickFactory.create(5f, 100, ChartFx.START+day*daily.getSizeMillis()));
      // Ticks at 5 are recorded one bar size apart for days 16 and 17. The wait ends once the RSI
      // alert has gone off.
      ChartFx.waitFor(() -> alert.getLastActivated()>0);
    }
    finally {
      for (Alert a : AlertDirectory.getByInstrument(instr)) AlertDirectory.remove(a);
      License.setCurrent(null);
      ChartFx.close(frame);
    }
  }

  /** The editor's condition list shows each value of the chart by its name. */
  @Test
  void theConditionListShowsTheValuesByTheirNames() throws Exception
  {
    ChartFx.start();
    BarSize daily=BarSize.getBarSize(1440);
    Chart chart=ChartFx.open(ChartFx.store("AE_NAMES", daily, 10, 12, 11, 13), daily).getChart();
    Graph g=ChartFx.fx(() -> {
      Graph price=chart.getGraph().getMainGraph();
      price.addFigure(StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"), price, true));
      return price;
    });
    // shown[0] holds what the combo box displays through its converter, and shown[1] holds each
    // item's getName. Equal lists mean every value is shown by its name.
    List<String>[] shown=new List[2];
    ChartFx.fx(() -> {
      AlertEditor editor=new AlertEditor(new Alert(g, g.getChart().getTicker()), true, false);
      editor.show();
      // The input box is taken to be the combo box whose items include a PriceValue.
      ComboBox box=(ComboBox)editor.getScene().getRoot().lookupAll(".combo-box").stream()
          .filter(n -> ((ComboBox)n).getItems().stream().anyMatch(v -> v instanceof PriceValue)).findFirst().get();
      shown[0]=new java.util.ArrayList<>();
      shown[1]=new java.util.ArrayList<>();
      for (Object v : box.getItems()) {
        shown[0].add(box.getConverter().toString(v));
        shown[1].add(((ValueSource)v).getName());
      }
      editor.close();
      return null;
    });
    assertEquals(shown[1], shown[0]);
    assertTrue(shown[0].contains(AlertInput.BID_PRICE.name()));
    assertTrue(shown[0].stream().noneMatch(t -> t.contains("@")), shown[0].toString());
  }
}
