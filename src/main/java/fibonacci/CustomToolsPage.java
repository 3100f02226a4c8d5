/*
 * Configures RatioShape with Kind.FORK_CENTER, the FIB_RETRACE ratio set, the ADV_FIBONACCI
 * feature and flag true; all drawing comes from the base class.
 */
package fibonacci;

/** A pitchfork through the middle of the fork with Fibonacci lines across it. */
public class CustomToolsPage extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * The area constructor and the settings constructor must pass the same four values, or the two
   * paths build different shapes.
   */
  public CustomToolsPage(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.FORK_CENTER, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public CustomToolsPage(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.FORK_CENTER, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
