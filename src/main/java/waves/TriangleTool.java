package waves;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws a triangle wave: the user drags from its start to its end. */
public class TriangleTool extends WaveTool
{
  public TriangleTool(CompositeGraph chart) { super(chart, Enums.Wave.TRIANGLE); }
}
