package waves;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws a combination wave: the user drags from its start to its end. */
public class CombinationTool extends WaveTool
{
  public CombinationTool(CompositeGraph chart) { super(chart, Enums.Wave.COMBINATION); }
}
