package com.melsanex.platform.common;

/**
 * Told when a group of settings has changed (AppSettings.notifyConfigChanged).
 */
public interface ConfigListener
{
  void onConfigChanged(Enums.ConfigOption option);
}
