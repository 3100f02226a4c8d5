package com.melsanex.platform.ui.draw.component.shape;

import app.config.ComponentSettings;

/** The saved state of a drawing tool's figure: its points and style (see ComponentSettings). */
public class ShapeSettings extends ComponentSettings
{
  public ShapeSettings() {}

  /** Typing on a selected callout (a note, comment, callout or annotation) edits its text. */
  @Override
  public boolean isTextEditable() { return getComponentClass() != null && CalloutShape.class.isAssignableFrom(getComponentClass()); }
}
