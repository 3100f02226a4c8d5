package com.melsanex.platform.common;

/**
 * The chart helpers (bar sizes, dates, idle listeners...) under the name the charts call them by: BarSizeUtil.
 */
public class ChartUtil extends BarSizeUtil
{
}
