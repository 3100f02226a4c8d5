package com.melsanex.platform.ui.draw;

/** The tools a drawing canvas hands its input to. */
public final class CanvasTools
{
  private CanvasTools() {}

  /** The current state of a canvas: the tool that gets its mouse events. */
  public interface Tool extends MouseHandler {}
}
