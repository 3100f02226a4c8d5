package com.melsanex.platform.ui.startup;

import app.license.CloudSync;

import com.melsanex.common.CommonContext;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import task.AsyncTask;

/**
 * Keeps a workspace kept in the cloud in step while it is open: a minute after the last sync it
 * synchronizes again and schedules itself once more, as Startup's pending task, which saving the
 * configuration cancels.
 */
class WorkspaceSyncTask extends AsyncTask
{
  static final long INTERVAL = 60000;

  @Override
  public void execute()
  {
    Workspace ws = ServiceHome.getWorkspace();
    if (ws == null || !ws.isRemote() || !CloudSync.isEnabled()) return;
    try { CloudSync.synchronize2(ws); }
    catch (Exception e) { e.printStackTrace(); }
    Startup.setPendingTask(CommonContext.putCached(this, INTERVAL));
  }
}
