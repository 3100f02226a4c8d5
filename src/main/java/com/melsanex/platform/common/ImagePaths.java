/*
 * Holds relative resource paths of image files as string constants. As interface fields they are
 * implicitly public static final, so classes can refer to them directly or implement the interface
 * to use them unqualified. Only the paths are defined here; how they are resolved is up to the
 * code that loads them.
 */
package com.melsanex.platform.common;

public interface ImagePaths
{
  public static final String LOGO = "images/logo.png";
  public static final String MAIN_ICON_SMALL = "images/mwave_icon_small.png";
  public static final String MAIN_ICON = "images/mwave_icon_large.png";
  public static final String DIALOG_ERROR = "images/function/dialog-error.png";
  public static final String DIALOG_WARNING = "images/function/dialog-warning.png";
  public static final String DIALOG_INFO = "images/function/dialog-information.png";
  public static final String DIALOG_CONFIRM = "images/function/dialog-confirm.png";
  public static final String ALERT = "images/icons/action/alert.png";
  public static final String ALERT_SMALL = "images/icons/action/alert_small.png";
  public static final String NEWS = "images/icons/action/news.png";
  /**
   * A numbered series, point0 through point3, in the same folder as the dialog images.
   */
  public static final String POINT_0 = "images/function/point0.png";
  public static final String POINT_1 = "images/function/point1.png";
  public static final String POINT_2 = "images/function/point2.png";
  public static final String POINT_3 = "images/function/point3.png";

  /**
   * The remaining constants all point into images/logos rather than the icon or function folders.
   */
  public static final String OMNE_ABOUT = "images/logos/poweredbyomne.png";
  public static final String RITHMIC_WATERMARK = "images/logos/rithmic_watermark.png";
  public static final String RITHMIC1 = "images/logos/rithmic1.png";
  public static final String RITHMIC2 = "images/logos/rithmic2.png";
}
