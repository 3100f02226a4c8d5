package elliott;

/** A falling Elliott Triangle9 wave drawn through its turning points (0-A-B-C-D-E-F-G-H-I). */
public class Triangle9Bear extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public Triangle9Bear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "A", "B", "C", "D", "E", "F", "G", "H", "I" }, true); }
  public Triangle9Bear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "A", "B", "C", "D", "E", "F", "G", "H", "I" }, true); }
}
