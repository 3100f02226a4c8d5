package general;

/** A range between two points with its price change, percent change and bar count. */
public class InstrumentChangeListener extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public InstrumentChangeListener(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.RANGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.RANGE, false); }
  public InstrumentChangeListener(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.RANGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.RANGE, false); }
}
