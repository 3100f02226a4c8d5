package com.melsanex.platform.ui.draw.component;

/** A component that decides itself whether a pixel hits it. */
public interface HitTestable
{
  boolean isHit(double x, double y);
}
