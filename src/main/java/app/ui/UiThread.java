package app.ui;

import app.ui.fonts.UIUtil;

/** Runs work on the JavaFX thread (now when already on it). */
public class UiThread
{
  public static void runOnFxThread(Runnable r) { UIUtil.runOnFxThread(r); }
}
