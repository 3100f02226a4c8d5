package com.melsanex.platform.common;

/**
 * A view that shows a chart, saved as JSON with the settings' JSON helpers.
 */
public interface ChartView extends MWJsonUtil
{
}
