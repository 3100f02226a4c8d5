package waves;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws an ending diagonal wave: the user drags from its start to its end. */
public class EndingDiagonalTool extends WaveTool
{
  public EndingDiagonalTool(CompositeGraph chart) { super(chart, Enums.Wave.ENDING_DIAGONAL); }
}
