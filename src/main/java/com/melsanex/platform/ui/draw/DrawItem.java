package com.melsanex.platform.ui.draw;

/** Anything drawn on a drawing area, as listeners of the area see it (see Drawable). */
public interface DrawItem
{
}
