package com.melsanex.platform.ui.draw;

/** A drawing of an area as the chart's event listeners see it (see Drawable). */
public interface FigureDrawable extends DrawItem
{
}
