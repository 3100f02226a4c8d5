/*
 * Provides shared java.awt strokes for chart drawing: solid lines of one, two and three points,
 * and dashed lines. All are built once when the class loads and are reused by reference.
 */
package com.melsanex.platform.common;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Shared line strokes for chart drawing.
 */
public class Strokes
{
  public static final Stroke SOLID_LINE = new BasicStroke(1f);
  public static final Stroke SOLID_LINE_2PT = new BasicStroke(2f);
  public static final Stroke SOLID_LINE_3PT = new BasicStroke(3f);
  /**
   * The dash array alternates drawn and gap lengths, so {4f, 4f} draws four units and skips four.
   * The phase of 0 starts each line on a drawn segment.
   */
  public static final Stroke DASH_LINE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f);
  public static final Stroke DASH_LINE_1 = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 2f, 2f }, 0f);
  public static final Stroke DASH_LINE_2 = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f);
  /**
   * RATIO_LINE points to the very object held by DASH_LINE_1, and RATIO_TOP_LINE to SOLID_LINE.
   * Reference comparison therefore finds them equal, and changing either constant also changes its
   * alias.
   */
  public static final Stroke RATIO_LINE = DASH_LINE_1;
  public static final Stroke RATIO_TOP_LINE = SOLID_LINE;
  /** The dash pattern of a selected wave line. */
  public static final float[] WAVE_LINE_SELECTED = { 6f, 3f };
}
