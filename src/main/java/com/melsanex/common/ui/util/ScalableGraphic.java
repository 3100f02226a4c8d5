package com.melsanex.common.ui.util;

import app.ui.fonts.UIUtil;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * A graphic from SVG path data drawn in a width x height space and scaled to the size asked for.
 * An empty path gives an empty graphic of the same size.
 */
public class ScalableGraphic
{
  private final String path;
  private final double width;
  private final double height;
  private String id;

  public ScalableGraphic(String path, double width, double height)
  {
    this.path = path;
    this.width = width;
    this.height = height;
  }

  public void setId(String id) { this.id = id; }

  /** The graphic in the theme text color, size pixels high. */
  public Node get(int size) { return withColor(UIUtil.getTextColor(), size); }

  public Node withColor(Color color, int size)
  {
    double scale = size / height;
    Pane pane = new Pane();
    pane.setId(id);
    pane.setMinSize(width * scale, size);
    pane.setPrefSize(width * scale, size);
    pane.setMaxSize(width * scale, size);
    if (path == null || path.isBlank()) return pane;
    SVGPath svg = new SVGPath();
    svg.setContent(path);
    svg.setFill(color);
    // Scaled around the origin, so the path's own coordinates map straight onto the pane.
    svg.getTransforms().add(new Scale(scale, scale, 0, 0));
    pane.getChildren().add(svg);
    return pane;
  }
}
