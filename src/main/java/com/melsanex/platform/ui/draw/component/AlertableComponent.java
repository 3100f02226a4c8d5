package com.melsanex.platform.ui.draw.component;

import java.awt.geom.Point2D;
import java.util.List;

import com.melsanex.platform.sdk.common.NVP;

/** A component whose lines can carry price alerts: it names its lines and gives their price now. */
public interface AlertableComponent
{
  List getLineChoices();
  List getAlertConditions(NVP linePoint);
  Point2D getLinePoint(String lineName);
  Double getLinePrice(String lineName);
}
