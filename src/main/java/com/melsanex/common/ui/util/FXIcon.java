package com.melsanex.common.ui.util;

import app.ui.fonts.UIUtil;

import javafx.scene.Node;
import javafx.scene.paint.Color;

/**
 * An icon that builds a fresh node at any size and in any colors. Implementations provide the
 * full form; the shorter forms fill in the theme colors and the application icon size.
 */
public interface FXIcon
{
  Node get(Color c1, Color c2, Color c3, Color c4, int width, int height);

  /** Keeps the icon's aspect ratio for the given height. */
  default Node getHeight(Color c1, Color c2, Color c3, Color c4, int height) { return get(c1, c2, c3, c4, height, height); }

  /** True when the icon draws in the theme colors, so it can be redrawn when the theme changes. */
  default boolean isStandardColors() { return true; }

  default Node get(Color c1, Color c2, Color c3, Color c4, int size) { return get(c1, c2, c3, c4, size, size); }

  default Node get(Color c1, Color c2, Color c3) { return get(c1, c2, c3, null, UIUtil.getIconSize()); }

  default Node get(int size)
  {
    return get(UIUtil.getTextColor(), UIUtil.getAccentColor(), UIUtil.getWarningColor(), null, size);
  }

  default Node get() { return get(UIUtil.getIconSize()); }

  /** The icon drawn in one color at the application icon size. */
  default Node getColored(Color c) { return get(c, c, c, c, UIUtil.getIconSize()); }
  default Node getGraphic(Color c) { return getColored(c); }
  default Node createNode(Color c) { return getColored(c); }
}
