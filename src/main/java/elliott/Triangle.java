package elliott;

/** An Elliott Triangle wave drawn through its turning points (0-A-B-C-D-E). */
public class Triangle extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public Triangle(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "A", "B", "C", "D", "E" }, false); }
  public Triangle(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "A", "B", "C", "D", "E" }, false); }
}
