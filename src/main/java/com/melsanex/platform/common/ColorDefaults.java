package com.melsanex.platform.common;

/**
 * The default colours and fill under the name the drawing components read them by: AppSettings.
 */
public class ColorDefaults extends AppSettings
{
}
