package elliott;

/** A falling Elliott Triangle wave drawn through its turning points (0-A-B-C-D-E). */
public class TriangleBear extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public TriangleBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "A", "B", "C", "D", "E" }, true); }
  public TriangleBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "A", "B", "C", "D", "E" }, true); }
}
