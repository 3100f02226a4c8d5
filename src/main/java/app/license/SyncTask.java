package app.license;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.databean.Workspace;

import java.io.File;

import task.Task;

/**
 * One transfer of a synchronization: "put" uploads a local file, "download" writes a remote file
 * over a local one (with the remote time), "delete" removes a remote file. A failure is logged and
 * kept as CloudSync's last error; the other transfers go on.
 */
class SyncTask implements Task
{
  private final String op;
  private final Workspace ws;
  private final File file;
  private final RemoteEntry remote;

  SyncTask(String op, Workspace ws, File file, RemoteEntry remote)
  {
    this.op = op;
    this.ws = ws;
    this.file = file;
    this.remote = remote;
  }

  SyncTask(String op, RemoteEntry remote, File file) { this(op, remote.getWorkspace(), file, remote); }

  SyncTask(String op, RemoteEntry remote) { this(op, remote.getWorkspace(), null, remote); }

  @Override
  public void execute()
  {
    try
    {
      switch (op)
      {
        case "put": CloudSync.upload(ws, file, remote); break;
        case "download":
          String data = CloudSync.download(ws, remote.getPath());
          file.getParentFile().mkdirs();
          CollectionUtil.writeText(file, data);
          if (remote.getModified() > 0) file.setLastModified(remote.getModified());
          break;
        case "delete": CloudSync.remove2(ws, remote.getPath()); break;
        default: break;
      }
    }
    catch (MWException e)
    {
      CloudSync.lastError = e;
      CollectionUtil.logger.warning("SyncTask::execute() " + op + " " + (file != null ? file.getPath() : remote.getPath()) + ": " + e.getMessage());
    }
  }
}
