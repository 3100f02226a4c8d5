package com.melsanex.platform.ui.draw.component;

import javafx.scene.Node;

/** A drawing tool as the stencils list it: a built-in tool or a user's preset of one. */
public interface DrawTool
{
  String getId();
  String getDisplayName();
  /** The tool's picture, for lists and menus. */
  Node getIcon();
  /** Whether the tool can be used now (its feature is licensed). */
  boolean isAvailable();
  /** Whether the tool is a preset the user saved, rather than a built-in one. */
  boolean isPreset();
}
