package com.melsanex.platform.common;

/**
 * Told when a group of settings has changed (AppSettings.notifyConfigChanged). A listener
 * implements the change under either name; onConfigChanged is the one the settings call.
 */
public interface ConfigListener
{
  default void onConfigChanged(Enums.ConfigOption option) { configChanged(option); }
  default void configChanged(Enums.ConfigOption option) {}
}
