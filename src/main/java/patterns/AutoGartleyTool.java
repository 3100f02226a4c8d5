package patterns;

import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Finds the best XABCD harmonic pattern (Gartley, Butterfly, Crab, Bat, Shark, Cypher, 5-0) in the bars on a click. */
public class AutoGartleyTool extends AutoPatternTool
{
  public AutoGartleyTool(CompositeGraph chart)
  {
    super(chart, GartleyPattern.GARTLEY, GartleyPattern.BUTTERFLY, GartleyPattern.CRAB, GartleyPattern.DEEP_CRAB,
        GartleyPattern.BAT, GartleyPattern.ALT_BAT, GartleyPattern.SHARK, GartleyPattern.CYPHER, GartleyPattern.FIVE_O);
  }
}
