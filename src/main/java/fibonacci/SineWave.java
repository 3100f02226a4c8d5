package fibonacci;

/** A sine wave whose half period and height come from two points. */
public class SineWave extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public SineWave(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.CYCLE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SINE_WAVE, false); }
  public SineWave(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.CYCLE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SINE_WAVE, false); }
}
