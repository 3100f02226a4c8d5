package com.melsanex.common.ui.fx;

import com.melsanex.common.ui.util.FXIcon;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * An icon drawn from up to four SVG paths, each in its own color, laid out in a width x height
 * coordinate space and scaled to the node's size. A null color leaves its path in the first color.
 */
public class IconNode extends Region
{
  private final SVGPath[] paths;
  private final Scale scale = new Scale(1, 1, 0, 0);
  private final double pathWidth;
  private final double pathHeight;
  private FXIcon icon;

  public IconNode(String id, String path1, String path2, String path3, String path4, Color c1, Color c2, Color c3, Color c4, int width, int height)
  {
    setId(id);
    pathWidth = width;
    pathHeight = height;
    String[] data = { path1, path2, path3, path4 };
    Color[] colors = { c1, c2, c3, c4 };
    paths = new SVGPath[data.length];
    for (int i = 0; i < data.length; i++) {
      if (data[i] == null || data[i].isEmpty()) continue;
      paths[i] = new SVGPath();
      paths[i].setContent(data[i]);
      paths[i].setFill(colors[i] == null ? c1 : colors[i]);
      paths[i].getTransforms().add(scale);
      getChildren().add(paths[i]);
    }
    setSize(width, height);
    getStyleClass().add("icon-node");
  }

  /** Fixes the node at w x h and scales the paths to fill it. */
  public void setSize(double w, double h)
  {
    setMinSize(w, h);
    setPrefSize(w, h);
    setMaxSize(w, h);
    resize(w, h);
  }

  @Override
  public void resize(double w, double h)
  {
    super.resize(w, h);
    scale.setX(pathWidth <= 0 ? 1 : w / pathWidth);
    scale.setY(pathHeight <= 0 ? 1 : h / pathHeight);
  }

  public FXIcon getIcon() { return icon; }
  public void setIcon(FXIcon icon) { this.icon = icon; }

  /**
   * A picture of the icon at its current size on a transparent background, e.g. for native menus.
   * The caller picks the colors for a light or dark menu when it builds the icon (see
   * UIUtil.updateMenuIcons), so both draw the paths as they are.
   */
  public Image getImage(boolean light)
  {
    SnapshotParameters params = new SnapshotParameters();
    params.setFill(Color.TRANSPARENT);
    return snapshot(params, null);
  }
}
