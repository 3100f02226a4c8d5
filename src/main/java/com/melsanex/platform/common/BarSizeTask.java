/*
 * Holds a ChartHost and a BarSize so the chart's bar size can be set later, when execute runs as
 * an AsyncTask.
 */
package com.melsanex.platform.common;

import app.window.ChartHost;

import com.melsanex.platform.sdk.common.BarSize;

import task.AsyncTask;

class BarSizeTask extends AsyncTask
{
  final ChartHost chart;
  final BarSize barSize;

  BarSizeTask( ChartHost chart, BarSize barSize )
  {
    this.chart = chart;
    this.barSize = barSize;
  }

  @Override public void execute() { chart.setBarSize( barSize ); }
}
