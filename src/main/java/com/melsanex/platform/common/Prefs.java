package com.melsanex.platform.common;

/**
 * The chart preferences (insets, crosshair, study heights...) under the name the charts read them by: AppSettings.
 */
public class Prefs extends AppSettings
{
}
