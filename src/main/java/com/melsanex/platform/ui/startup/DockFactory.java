package com.melsanex.platform.ui.startup;

import com.melsanex.platform.common.FeatureFlags;

import javafx.application.Platform;

import notice.LicenseNotice;

import task.Task;

/** A licence reminder the start schedules: when the workspace opened unlicensed, the licence notice shows. */
class DockFactory extends LicenseNotice implements Task
{
  @Override
  public void execute()
  {
    if (!FeatureFlags.isLicensed()) Platform.runLater(this);
  }
}
