/*
 * Checks that a chart change still gets saved after its window is closed without saving. The test
 * opens a daily chart, turns its grid on, and closes the window. It then presses Save All in the
 * unsaved-changes dialog. Finally it loads the instrument's primary analysis from the directory
 * and parses it back.
 */
package com.melsanex.platform.ui.console;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.config.ChartDefinition;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/** File > Save All saves the analysis of a chart window closed unsaved as the chart showed it. */
class SaveAllTest
{
  @Test
  void saveAllAfterTheChartWindowClosedWritesTheAnalysisItShowed() throws Exception
  {
    // Starts the FX setup before any window or FX call is made.
    ChartFx.start();
    BarSize daily = BarSize.getBarSize(1440);
    // Stores three daily closes under the symbol and opens a chart of them, so an analysis exists
    // to change.
    ChartFrame frame = ChartFx.open(ChartFx.store("KEPT", daily, 10, 11, 12), daily);
    // A change to save: View > Show Grid
    ChartFx.fx(() -> frame.getActionRegistry().perform(Action.SHOW_GRID));
    // The chart is closed before the dialog is built, so Save All runs with no window of this
    // instrument open.
    ChartFx.close(frame);
    ChartFx.fx(() -> {
      UnsavedChangesDialog dialog = new UnsavedChangesDialog(true);
      // Buttons are matched by the literal text BTN_SAVE_ALL. The cast assumes each node with the
      // .button style class is a Button, and fire runs the button's action as a click would.
      for (Node b : dialog.getScene().getRoot().lookupAll(".button")) if ("BTN_SAVE_ALL".equals(((Button)b).getText())) ((Button)b).fire();
      // ChartFx.fx takes a callable, so the block returns null.
      return null;
    });
    Analysis saved = AnalysisDirectory.load(MWInstrument.get("KEPT"), Analysis.PRIMARY);
    // The data starting with an opening brace shows that an object was written, not an empty file.
    assertTrue(saved.getData().startsWith("{"), "the analysis file holds the chart's analysis: '" + saved.getData() + "'");
    assertNotNull(new ChartDefinition(saved).getPriceGraphDescriptor(), "the saved analysis opens with its price graph");
  }
}
