/*
 * Tests that gauges survive on a named GaugePanel. In the first test, a gauge is made through the
 * editor dialog and added to a panel, and the panel is serialized. The gauge and panel infos are
 * then saved and read back, and a panel rebuilt from the JSON shows one widget with the gauge's
 * id. In the second test, a deleted gauge disappears from a shown panel and stays absent from a
 * panel rebuilt from the same info. Both tests rely on shared static GaugeInfo and GaugePanelInfo
 * stores.
 */
package com.melsanex.platform.ui.console.dock;

import static app.chart.ChartFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.ChartFx;
import app.gauge.GaugeEditorDialog;
import app.gauge.GaugeWidget;
import app.license.License;
import app.window.InstrumentSelector;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.GaugeStatistic;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.GaugePanelInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A named gauge panel takes the gauges the user adds, and shows them again at the next start. */
class GaugePanelTest
{
  @Test
  void aGaugeAddedToAPanelShowsAgainAfterARestart() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("GAUGE", BarSize.getBarSize(1440), 10, 11, 12);
    LiveTicker.get(instr).setLastPrice(12f);
    // A CHARTS edition license is made current for this test. The finally block clears it so later
    // tests do not inherit it.
    License lic = new License("AB12-CD34-EF56-GH78-IJ90-KL12");
    lic.setEdition(Edition.CHARTS);
    License.setCurrent(lic);
    try {
      GaugePanelInfo info = new GaugePanelInfo();
      info.setName("Prices");
      // The panel info is registered before a GaugePanel is built from it.
      info.updateOrCreate();
      // The panel's add button: a new gauge of the instrument's price
      GaugeInfo g = new GaugeInfo();
      String saved = fx(() -> {
        GaugePanel panel = new GaugePanel(info);
        GaugeEditorDialog d = new GaugeEditorDialog(g);
        ((InstrumentSelector)d.getScene().getRoot().lookup(".instrument-selector")).setInstrument(instr);
        // OK commits the dialog's choices into g, including the instrument set on the selector
        // above.
        d.getOkButton().fire();
        panel.addGauge(g);
        // The serialized string stands for the panel as kept across a restart, and it is rebuilt
        // from later.
        return GaugePanel.createFactory().serialize(panel);
      });
      // findById finding g shows that OK registered it. PRICE is the statistic it got without one
      // being chosen.
      assertEquals(GaugeStatistic.PRICE, GaugeInfo.findById(g.getId()).getStatistic());
      GaugeInfo.save();
      GaugePanelInfo.save();
      // The next start reads the gauges and panels, then shows the tab again
      GaugeInfo.read();
      GaugePanelInfo.read();
      // The rebuilt panel's content is a ScrollPane around a Pane, whose children are the gauge
      // widgets.
      List<Node> shown = fx(() -> ((Pane)((ScrollPane)((GaugePanel)GaugePanel.createFactory().fromJson(new JSONObject(saved))).getContent()).getContent()).getChildren());
      assertEquals(1, shown.size());
      // The one widget shown refers to the same gauge id that was added before the save.
      assertEquals(g.getId(), ((GaugeWidget)shown.get(0)).getGaugeId());
    }
    finally { License.setCurrent(null); }
  }

  @Test
  void aRemovedGaugeStaysRemovedAfterThePanelIsRebuilt() throws Exception
  {
    ChartFx.start();
    MWInstrument instr = ChartFx.store("GAUGEDEL", BarSize.getBarSize(1440), 10, 11, 12);
    GaugePanelInfo info = new GaugePanelInfo();
    info.setName("Removed");
    info.updateOrCreate();
    GaugeInfo g = new GaugeInfo();
    // This gauge is made and registered directly, without the dialog.
    g.setInstrument(instr);
    g.setName("Gone");
    g.updateOrCreate();
    GaugePanel panel = fx(() -> { GaugePanel p = new GaugePanel(info); p.addGauge(g); return p; });
    // The gauge's REMOVE_GAUGE
    fx(() -> { g.delete(); return null; });
    assertEquals(0, fx(() -> ((Pane)((ScrollPane)panel.getContent()).getContent()).getChildren().size()));
    GaugePanel rebuilt = fx(() -> new GaugePanel(info));
    // A panel rebuilt from the same info also shows nothing, so the deletion reached the stored
    // panel info and not only the widgets.
    assertEquals(0, fx(() -> ((Pane)((ScrollPane)rebuilt.getContent()).getContent()).getChildren().size()));
  }
}
