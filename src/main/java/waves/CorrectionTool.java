package waves;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws a correction wave: the user drags from its start to its end. */
public class CorrectionTool extends WaveTool
{
  public CorrectionTool(CompositeGraph chart) { super(chart, Enums.Wave.CORRECTION); }
}
