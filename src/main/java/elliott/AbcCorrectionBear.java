package elliott;

/** A falling Elliott AbcCorrection wave drawn through its turning points (0-A-B-C). */
public class AbcCorrectionBear extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public AbcCorrectionBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "A", "B", "C" }, true); }
  public AbcCorrectionBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "A", "B", "C" }, true); }
}
