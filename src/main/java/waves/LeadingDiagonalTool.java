package waves;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws a leading diagonal wave: the user drags from its start to its end. */
public class LeadingDiagonalTool extends WaveTool
{
  public LeadingDiagonalTool(CompositeGraph chart) { super(chart, Enums.Wave.LEADING_DIAGONAL); }
}
