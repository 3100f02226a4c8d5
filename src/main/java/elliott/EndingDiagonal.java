/*
 * Labels the six turning points 0 to 5 and passes false as the wave shape's last argument, where
 * the Bear variant passes true.
 */
package elliott;

/** An Elliott EndingDiagonal wave drawn through its turning points (0-1-2-3-4-5). */
public class EndingDiagonal extends com.melsanex.platform.ui.draw.component.shape.WaveShape
{
  public EndingDiagonal(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, new String[] { "0", "1", "2", "3", "4", "5" }, false); }
  public EndingDiagonal(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, new String[] { "0", "1", "2", "3", "4", "5" }, false); }
}
