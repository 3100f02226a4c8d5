package com.melsanex.platform.common;

/**
 * The helpers (windows, change notice, dates, weekends...) under the name the console and the option ticket call them by: BarSizeUtil.
 */
public class AppUtil extends BarSizeUtil
{
}
