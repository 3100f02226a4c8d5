/*
 * Matches ThreeDrives except for the flag: both constructors pass the same name and the seven
 * labels 0, 1, A, 2, B, 3, C, with true.
 */
package harmonic;

/** A bearish ThreeDrives pattern drawn through its points. */
public class ThreeDrivesBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public ThreeDrivesBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "ThreeDrives", new String[] { "0", "1", "A", "2", "B", "3", "C" }, true); }
  public ThreeDrivesBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "ThreeDrives", new String[] { "0", "1", "A", "2", "B", "3", "C" }, true); }
}
