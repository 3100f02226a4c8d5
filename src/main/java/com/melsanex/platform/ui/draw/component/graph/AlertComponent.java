package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.Alert;

/** A chart figure that stands for an alert (the alert's line or marker). */
public interface AlertComponent
{
  Alert getAlert();
}
