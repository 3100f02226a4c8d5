/*
 * Enumerates the dock's vector icons, each holding an SVG path string and the square coordinate
 * box that path is drawn in. The one-argument get picks text, accent and warning colors from
 * UIUtil unless custom colors are set, then passes them with a null fourth color to the
 * five-argument get. The six-argument get builds an IconNode from the stored paths and box size,
 * then sizes it as requested. getHeight derives a width from the box's aspect ratio before calling
 * the six-argument form.
 */
package com.melsanex.common.ui.dock;

import com.melsanex.common.ui.fx.IconNode;
import com.melsanex.common.ui.util.FXIcon;

import app.ui.fonts.UIUtil;

import javafx.scene.Node;
import javafx.scene.paint.Color;

public enum DockIcon implements FXIcon
{
  /**
   * Constants built with one argument keep the default 16 by 16 box, and those given 512 use a 512
   * by 512 box, so width and height always match.
   */
  ADD_TAB("M 7 2 L 7 7 L 2 7 L 2 9 L 7 9 L 7 14 L 9 14 L 9 9 L 14 9 L 14 7 L 9 7 L 9 2 L 7 2 z "),
  LAYOUT("M 1 1 L 1 4 L 15 4 L 15 1 L 1 1 z M 1 5 L 1 15 L 5 15 L 5 5 L 1 5 z M 6 5 L 6 15 L 15 15 L 15 5 L 6 5 z"),
  COPY("M 20 0 C 14.444447 5.9211895e-016 9.722871 2 5.8339844 6 C 1.945091 10 0 14.85798 0 20.572266 L 0 363.42773 C 0 369.14202 1.945091 374 5.8339844 378 C 9.722871 382 14.444447 384 20 384 L 300 384 C 305.55555 384 310.27712 382 314.16602 378 C 318.0549 374 320 369.14202 320 363.42773 L 320 137.14258 L 206.66602 137.14258 C 201.11046 137.14258 196.38889 135.14258 192.5 131.14258 C 188.61111 127.14258 186.66602 122.28655 186.66602 116.57227 L 186.66602 0 L 20 0 z M 213.33398 8.5722656 L 213.33398 109.71484 L 311.66602 109.71484 C 309.72157 106.57198 307.77843 104 305.83398 102 L 220.83398 14.572266 C 218.88954 12.572266 216.38954 10.572266 213.33398 8.5722656 z M 352 128 L 352 392 C 352 398.66667 349.66667 404.33333 345 409 C 340.33333 413.66667 334.66667 416 328 416 L 192 416 L 192 491.42773 C 192 497.14202 193.9451 502 197.83398 506 C 201.72288 510 206.44445 512 212 512 L 492 512 C 497.55555 512 502.27712 510 506.16602 506 C 510.0549 502 512 497.14202 512 491.42773 L 512 265.14258 L 398.66602 265.14258 C 393.11046 265.14258 388.38889 263.14258 384.5 259.14258 C 380.61111 255.14258 378.66602 250.28655 378.66602 244.57227 L 378.66602 128 L 352 128 z M 405.33398 136.57227 L 405.33398 237.71484 L 503.66602 237.71484 C 501.72157 234.57198 499.77843 232 497.83398 230 L 412.83398 142.57227 C 410.88954 140.57227 408.38954 138.57227 405.33398 136.57227 z", 512),
  CLOSE("M 3.7460938 2.7480469 A 1.0001 1.0001 0 0 0 3.0507812 4.4648438 L 6.5859375 8 L 3.0507812 11.535156 A 1.0001 1.0001 0 1 0 4.4648438 12.949219 L 8 9.4140625 L 11.535156 12.949219 A 1.0001 1.0001 0 1 0 12.949219 11.535156 L 9.4140625 8 L 12.949219 4.4648438 A 1.0001 1.0001 0 1 0 11.535156 3.0507812 L 8 6.5859375 L 4.4648438 3.0507812 A 1.0001 1.0001 0 0 0 3.7460938 2.7480469 z"),
  PREFERENCES("M512 287.504v-64l-76.496-31.872c-2.128-6-4.368-11.808-7.12-17.504l30.88-76.88-45.264-45.248-76.192 31.376c-5.808-2.816-11.744-5.184-17.872-7.376l-32.432-76h-64l-31.632 75.744c-6.368 2.256-12.496 4.624-18.56 7.504l-76.064-30.56-45.248 45.248 31.008 75.376c-3.008 6.192-5.44 12.496-7.76 19.008l-75.248 32.176v64l75.312 31.376c2.32 6.496 4.816 12.816 7.808 19.008l-30.432 75.872 45.248 45.248 75.568-31.12c6.064 2.88 12.256 5.184 18.624 7.376l32.368 75.744h64l31.68-76.128c6.064-2.256 12.064-4.624 17.808-7.376l76.752 30.752 45.248-45.248-31.504-76.368c2.688-5.744 4.88-11.568 7.008-17.504l76.512-32.624zM255.504 352c-52.992 0-96-43.008-96-96s43.008-96 96-96 96 43.008 96 96-43.008 96-96 96z", 512),
  ARROW_RIGHT("m 1,6 8,0 0,-4 6,6 -6,6 0,-4 -8,0 0,-4 z"),
  ARROW_LEFT("m 15,6 -8,0 0,-4 -6,6 6,6 0,-4 8,0 0,-4 z"),
  MAXIMIZE("M512 0v208l-80-80-96 96-48-48 96-96-80-80zM224 336l-96 96 80 80h-208v-208l80 80 96-96z", 512),
  RESTORE("M224 288v208l-80-80-96 96-48-48 96-96-80-80zM512 48l-96 96 80 80h-208v-208l80 80 96-96z", 512);

  DockIcon(String c)
  {
    path1 = c;
  }

  DockIcon(String c, int size)
  {
    path1 = c;
    width = height = size;
  }

  @Override
  public Node get(int size)
  {
    // Each of the three colors falls back separately, so setting only customColor2 would still
    // leave the default text and warning colors.
    var c1 = customColor1 == null ? UIUtil.getTextColor(UIUtil.useLightIcons) : customColor1;
    var c2 = customColor2 == null ? UIUtil.getAccentColor(UIUtil.useLightIcons) : customColor2;
    var c3 = customColor3 == null ? UIUtil.getWarningColor(UIUtil.useLightIcons) : customColor3;
    return get(c1, c2, c3, null, size);
  }

  @Override
  public Node get(Color c1, Color c2, Color c3, Color c4, int width, int height)
  {
    // Only when the first three paths are all null is there nothing to draw, and in that case the
    // caller gets null instead of a node.
    if (path1 == null && path2==null && path3==null) return null;
    // The node gets the intrinsic box size from the fields rather than the requested size, plus an
    // id such as DICON;ADD_TAB. setSize then applies the caller's width and height.
    IconNode iconNode = new IconNode("DICON;"+name(), path1, path2, path3, path4, c1, c2, c3, c4, this.width, this.height);
    iconNode.setSize(width, height);
    iconNode.setIcon(this);
    return iconNode;
  }

  @Override
  public Node getHeight(Color c1, Color c2, Color c3, Color c4, int height)
  {
    // Width follows the box's aspect ratio, rounded. PREFERENCES is 512 by 512, so a height of 20
    // gives round(20 × 1.0) = 20. The double casts keep integer division from truncating the
    // ratio.
    int width = (int)Math.round(height*((double)this.width/(double)this.height));
    return get(c1, c2, c3, c4, width, height);
  }

  @Override
  public boolean isStandardColors() { return customColor1 == null && customColor2 == null && customColor3 == null; }

  private String path1;
  private String path2;
  private String path3;
  private String path4;
  private int width = 16;
  private int height = 16;

  private Color customColor1;
  private Color customColor2;
  private Color customColor3;
}
