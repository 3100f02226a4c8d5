package elliott;

/** An Elliott Triangle9 wave drawn through its turning points (0-A-B-C-D-E-F-G-H-I). */
public class Triangle9 extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public Triangle9(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "A", "B", "C", "D", "E", "F", "G", "H", "I" }, false); }
  public Triangle9(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "A", "B", "C", "D", "E", "F", "G", "H", "I" }, false); }
}
