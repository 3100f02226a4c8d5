package waves;

import javafx.scene.input.MouseEvent;

import app.chart.tools.ConfigurableTool;
import app.wave.WaveHelper;

import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;

/** Finds the Elliott waves of the chart's bars: a click asks how to analyse and labels the waves found. */
public class AutoWaveTool extends ConfigurableTool
{
  public AutoWaveTool(CompositeGraph chart) { super(chart); }

  @Override
  protected void onMouseClick(MouseEvent e, DrawableArea area)
  {
    // Finishing may switch to the default tool, which destroys this one and its chart
    CompositeGraph chart = getChart();
    finishEdit();
    WaveHelper.autoAnalyze(chart);
  }
}
