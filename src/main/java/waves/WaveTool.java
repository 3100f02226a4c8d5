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
 * and the wave's inner points are laid out in between (they can then be dragged to the turns), or
 * clicks each of its points in turn.
 */
public class WaveTool extends ConfigurableTool
{
  private final Enums.Wave type;
  private final java.util.List<Point2D> clicks = new java.util.ArrayList<>();

  public WaveTool(CompositeGraph chart, Enums.Wave type)
  {
    super(chart);
    this.type = type;
  }

  public Enums.Wave getType() { return type; }

  @Override
  public void cancel()
  {
    clicks.clear();
    super.cancel();
  }

  @Override
  protected boolean isSingleClickTool() { return false; }

  @Override
  protected void onMouseClick(MouseEvent e, DrawableArea area)
  {
    Point2D start = getStart();
    if (start == null || !(area instanceof Graph)) return;
    area.clearOverlay();
    Point2D end = pointAt(e.getX(), e.getY());
    // A press and release on one spot is a click: the wave's points are clicked in turn, and the
    // wave is made through them once it has them all
    boolean clicked = start.distance(end) < 3;
    if (clicked) clicks.add(end);
    WaveFigure wave = WaveHelper.createWave(type, (Graph)area, clicked ? clicks.get(0) : start, end);
    if (wave != null && clicked) {
      if (clicks.size() < wave.getPoints().size()) return;
      for (int i = 0; i < clicks.size(); i++) {
        com.melsanex.platform.ui.draw.Anchor a = ((Graph)area).toDataPoint(clicks.get(i));
        ((app.wave.WavePoint)wave.getPoints().get(i)).setTimeAndPrice(a.getTime(), a.getPrice());
      }
    }
    clicks.clear();
    if (wave != null) {
      area.addNewFigure(wave);
      area.select(wave, false);
    }
    finishEdit();
  }
}
