package waves;

import java.awt.geom.Point2D;

import javafx.scene.input.MouseEvent;

import app.chart.tools.ConfigurableTool;
import app.wave.WaveFigure;
import app.wave.WaveHelper;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * Draws an Elliott wave of one type: the user drags from where the wave starts to where it ends,
 * and the wave's inner points are laid out in between (they can then be dragged to the turns).
 */
public class WaveTool extends ConfigurableTool
{
  private final Enums.Wave type;

  public WaveTool(CompositeGraph chart, Enums.Wave type)
  {
    super(chart);
    this.type = type;
  }

  public Enums.Wave getType() { return type; }

  @Override
  protected boolean isSingleClickTool() { return false; }

  @Override
  protected void onMouseClick(MouseEvent e, DrawableArea area)
  {
    Point2D start = getStart();
    if (start == null || !(area instanceof Graph)) return;
    area.clearOverlay();
    WaveFigure wave = WaveHelper.createWave(type, (Graph)area, start, pointAt(e.getX(), e.getY()));
    if (wave != null) {
      area.addNewFigure(wave);
      area.select(wave, false);
    }
    finishEdit();
  }
}
