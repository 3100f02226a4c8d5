/*
 * Sizes and places a highlight rectangle for a region, or one side of it, in the coordinates of
 * the enclosing DockContainer's content node, inset 2 pixels on every edge; a null side covers the
 * whole region, and a side covers half of it, or a quarter for the container's main region.
 */
package com.melsanex.common.ui.dock;

import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import app.ui.fonts.UIUtil;

/**
 * Class to keep track of the region and side for an indicator object.
 */
class DockIndicatorBounds {
  Region region;
  Side side;

  DockIndicatorBounds(Region region, Side side) {
    this.region = region;
    this.side = side;
  }

  void updateBounds(Rectangle rect) {
    // Without a region the rectangle keeps its previous bounds.
    if (region == null) return;
    double nx = 2;
    double ny = 2;
    var container = UIUtil.findAncestor(region, DockContainer.class);
    // The offset (2,2) plus the later minus 4 on width and height leaves a 2-pixel margin on each
    // edge.
    Point2D np = UIUtil.convertPoint(nx, ny, region, container.getContentNode());
    double x = np.getX(), y = np.getY();

    if (side == null) {
      rect.setX(x);
      rect.setY(y);
      rect.setWidth(region.getWidth()-4);
      rect.setHeight(region.getHeight()-4);
      return;
    }

    // The main region only gets a quarter of its size highlighted
    double d = 2;
    // The divisor gives the covered fraction of width or height: half normally, a quarter for the
    // main region.
    if (region == container.getMainRegion()) d = 4;
    switch (side) {
      case LEFT:
        rect.setX(x);
        rect.setY(y);
        rect.setWidth(region.getWidth()/d-4);
        rect.setHeight(region.getHeight()-4);
        break;
      case RIGHT:
        // For a main region 400 wide, x becomes x + 400 - 100 and the width 96, hugging the right
        // edge.
        rect.setX(x+region.getWidth()-region.getWidth()/d);
        rect.setY(y);
        rect.setWidth(region.getWidth()/d-4);
        rect.setHeight(region.getHeight()-4);
        break;
      case TOP:
        rect.setX(x);
        rect.setY(y);
        rect.setWidth(region.getWidth()-4);
        rect.setHeight(region.getHeight()/d-4);
        break;
      case BOTTOM:
        rect.setX(x);
        rect.setY(y+region.getHeight()-region.getHeight()/d);
        rect.setWidth(region.getWidth()-4);
        rect.setHeight(region.getHeight()/d-4);
        break;
      default:
        break;
    }
  }
}
