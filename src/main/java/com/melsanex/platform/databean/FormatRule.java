/*
 * Pairs a comparison and threshold with a background and foreground color. matches tests a value
 * against the threshold, and getNVPs and fromJSON store the rule with the comparison as its enum
 * name and the colors as strings.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;

import java.util.List;

import javafx.scene.paint.Color;

import org.json.JSONObject;

/**
 * A coloring rule of a custom column or gauge: when the value is above, below or equal to a
 * threshold, the cell takes the rule's colors.
 */
public class FormatRule implements JsonText, JsonPersistable
{
  public enum Comparison { ABOVE, BELOW, EQUAL }

  public FormatRule(Comparison comparison, double threshold, Color background, Color foreground)
  {
    this.comparison = comparison;
    this.threshold = threshold;
    this.background = background;
    this.foreground = foreground;
  }

  public FormatRule(JSONObject jo) { fromJSON(jo); }

  /** True when the value meets the rule. */
  public boolean matches(double value)
  {
    switch (comparison) {
      case ABOVE: return value > threshold;
      case BELOW: return value < threshold;
      // EQUAL takes the default branch, which compares doubles exactly: with threshold 0.3, a
      // value computed as 0.1 + 0.2 (0.30000000000000004) does not match.
      default: return value == threshold;
    }
  }

  public Comparison getComparison() { return comparison; }
  public double getThreshold() { return threshold; }
  public Color getBackground() { return background; }
  public Color getForeground() { return foreground; }

  @Override
  public List getNVPs()
  {
    // Colors are written with JavaFX Color.toString, e.g. "0xff0000ff" for opaque red; an unset
    // color is written as null.
    return CollectionUtil.asList(nvp("comparison", comparison.name()), nvp("threshold", threshold),
      nvp("bg", background == null ? null : background.toString()), nvp("fg", foreground == null ? null : foreground.toString()));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    // A missing comparison falls back to ABOVE, the same as the field default, and a missing
    // threshold to 0.
    comparison = Comparison.valueOf(jo.str("comparison", Comparison.ABOVE.name()));
    threshold = jo.getDouble("threshold", 0);
    background = jo.getColorFX("bg");
    foreground = jo.getColorFX("fg");
  }

  private Comparison comparison = Comparison.ABOVE;
  private double threshold;
  private Color background, foreground;
}
