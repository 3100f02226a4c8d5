package studies;

import com.melsanex.platform.ui.draw.component.graph.ValueAxis;

/**
 * A study computed on an instrument's bars, with its own value axis: the chart updates it as bars
 * come in, recalculates it after the data changed and resets its scale.
 */
public interface InstrumentStudy extends StudyFigure
{
  /** Takes the latest bar into the values. */
  void update();
  /** Computes all values again from the bars. */
  void recalculate();
  /** Forgets the values computed so far. */
  void clearCache();
  /** The axis the study's values are scaled on. */
  ValueAxis getAxis();
  /** Puts the axis back to its automatic range. */
  void resetAxis();
}
