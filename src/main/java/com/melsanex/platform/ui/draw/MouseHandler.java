package com.melsanex.platform.ui.draw;

import javafx.event.Event;

/** Takes the mouse, scroll and context menu events of a drawing area's canvas. */
public interface MouseHandler
{
  void handle(DrawableArea area, Event e);
}
