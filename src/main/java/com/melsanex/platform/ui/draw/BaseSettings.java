package com.melsanex.platform.ui.draw;

import java.util.List;

import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.draw.component.ToolPreset;

/** Settings that offer the user's drawing tool presets (what stencils are made of). */
public class BaseSettings
{
  /** The presets the user saved of the drawing tools. */
  public List<ToolPreset> getToolPresets() { return (List<ToolPreset>)ComponentRegistry.getCustomComponents(); }
}
