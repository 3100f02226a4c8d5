/*
 * Builds the tab that sets which Elliott wave degrees are hidden and whether wave lines and future
 * points are drawn, and offers a reset for every wave figure. createControls seeds the radios,
 * combos and boxes from the chart's ChartSettings. updateControlStates enables a degree combo only
 * while its radio is selected. applyToChart writes the choices back and refreshes all figures.
 */
package app.ui.settings;

import app.wave.WaveFigure;

import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveVisibility;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

/** Settings tab for Elliott Wave chart options. */
public class ElliottWaveSettingsTab extends SettingsTab {
  /**
   * The three radios share one ToggleGroup, so only one visibility mode can be selected at a time.
   */
  private RadioButton autoHideRadio, hideBelowRadio, hideAboveRadio;
  private ComboBox belowDegreeCombo, aboveDegreeCombo;
  private CheckBox showWaveLines, showFuturePoints;

  public ElliottWaveSettingsTab(TabContext ctx) {
    super(ctx, "TAB_ELLIOTT_WAVE", "MSG_CHART_ELLIOTT_WAVE");
  }

  @Override
  protected void createControls() {
    ChartSettings settings = getGraph().getSettings();
    ToggleGroup group = new ToggleGroup();
    // A chart with no visibility set yet is treated as auto-hide, so one radio always starts
    // selected.
    autoHideRadio = addRadio("LBL_AUTO_HIDE_WAVES", settings.getWaveVisibility() == null || settings.getWaveVisibility() == WaveVisibility.AUTO_HIDE, group);
    hideBelowRadio = addRadio("LBL_HIDE_BELOW", settings.getWaveVisibility() == WaveVisibility.HIDE_BELOW, group);
    belowDegreeCombo = addCombo(WaveDegree.values(), settings.getHideBelow());
    hideAboveRadio = addRadio("LBL_HIDE_ABOVE", settings.getWaveVisibility() == WaveVisibility.HIDE_ABOVE, group);
    // With no stored upper degree, the combo starts at SUPER_MILLENNIUM rather than empty.
    aboveDegreeCombo = addCombo(WaveDegree.values(), settings.getHideAbove() == null ? WaveDegree.SUPER_MILLENNIUM : settings.getHideAbove());
    showWaveLines = addCheckBox("LBL_SHOW_WAVE_LINES", settings.isShowWaveLines());
    showFuturePoints = addCheckBox("LBL_SHOW_FUTURE_POINTS", settings.isShowFuturePoints());

    addSpacing(10, 0, 0, 30);
    addRow(autoHideRadio);
    addRow(hideBelowRadio, belowDegreeCombo);
    addRow(hideAboveRadio, aboveDegreeCombo);
    addRow(showWaveLines);
    addRow(showFuturePoints);
    addRow(createButton("BTN_RESET_EW", e -> {
      // The reset asks for confirmation first, then resets the wave settings of every WaveFigure
      // among the main graph's main figures and skips other figures.
      if (!context.confirm("TITLE_CONFIRM_RESET_WAVES", "MSG_CONFIRM_RESET_WAVES")) return;
      for (Figure f : (List<Figure>)((DrawableArea)getGraph().getMainGraph()).getMainFigures()) {
        if (!(f instanceof WaveFigure)) continue;
        ((WaveFigure)f).getWaveSettings().reset();
      }
      getGraph().redraw();
    }));
  }

  @Override
  public void updateControlStates() {
    // A combo is disabled unless its radio is selected, so only the degree of the active mode can
    // be edited.
    belowDegreeCombo.setDisable(!hideBelowRadio.isSelected());
    aboveDegreeCombo.setDisable(!hideAboveRadio.isSelected());
  }

  @Override
  protected void applyToChart() {
    ChartSettings settings = getGraph().getSettings();
    // Both degrees are stored even when their radio is off, so a previously chosen degree is kept
    // for later use; the radios alone decide the mode, with auto-hide as the fallback.
    settings.setHideBelow((WaveDegree)belowDegreeCombo.getValue());
    settings.setHideAbove((WaveDegree)aboveDegreeCombo.getValue());
    if (hideBelowRadio.isSelected())
      settings.setWaveVisibility(WaveVisibility.HIDE_BELOW);
    else if (hideAboveRadio.isSelected())
      settings.setWaveVisibility(WaveVisibility.HIDE_ABOVE);
    else settings.setWaveVisibility(WaveVisibility.AUTO_HIDE);
    settings.setShowFuturePoints(showFuturePoints.isSelected());
    settings.setShowWaveLines(showWaveLines.isSelected());
    getGraph().refreshAllFigures();
  }
}
