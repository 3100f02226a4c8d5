package waves;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Draws an impulse wave: the user drags from its start to its end. */
public class ImpulseTool extends WaveTool
{
  public ImpulseTool(CompositeGraph chart) { super(chart, Enums.Wave.IMPULSE); }
}
