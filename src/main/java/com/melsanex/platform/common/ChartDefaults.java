package com.melsanex.platform.common;

/**
 * The chart defaults (bar type...) under the name the scanner reads them by: AppSettings.
 */
public class ChartDefaults extends AppSettings
{
}
