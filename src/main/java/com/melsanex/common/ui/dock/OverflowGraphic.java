package com.melsanex.common.ui.dock;

import javafx.scene.control.Label;

/**
 * The graphic of a tab bar's overflow button: a double arrow with the number of tabs that did not
 * fit.
 */
public class OverflowGraphic extends Label
{
  public OverflowGraphic()
  {
    getStyleClass().add("overflow-graphic");
    setOverflowCount(0);
  }

  public void setOverflowCount(int count)
  {
    setText(count > 0 ? "\u00bb" + count : "\u00bb");
  }
}
