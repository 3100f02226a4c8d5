package elliott;

/** An Elliott AbcCorrection wave drawn through its turning points (0-A-B-C). */
public class AbcCorrection extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public AbcCorrection(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "A", "B", "C" }, false); }
  public AbcCorrection(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "A", "B", "C" }, false); }
}
