package app.license;

import com.melsanex.platform.databean.Workspace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A file or directory of a workspace in the cloud store, as its listing gives it: the path in the
 * workspace ("/sub/a.xml"), the time it was last modified and whether it is synced. The listing is
 * flat; addChild places each entry in the tree by its path, making the directories on the way.
 */
public class RemoteEntry
{
  private final Workspace ws;
  private final String path;
  private boolean directory, synced = true;
  private long modified;
  private final List<RemoteEntry> children = new ArrayList<>();

  /** A directory (the workspace's root is "/"). */
  public RemoteEntry(Workspace ws, String path)
  {
    this.ws = ws;
    this.path = path;
    this.directory = true;
  }

  /** An entry of the listing; its key is prefix + path. */
  public RemoteEntry(Workspace ws, JSONObject o, String prefix)
  {
    this.ws = ws;
    String key = o.str("key", "");
    if (prefix != null && key.startsWith(prefix)) key = key.substring(prefix.length());
    if (!key.startsWith("/")) key = "/" + key;
    if (key.length() > 1 && key.endsWith("/")) key = key.substring(0, key.length() - 1);
    this.path = key;
    this.directory = o.is("dir", false);
    this.modified = o.has("ts") ? o.getLong("ts") : 0L;
    this.synced = o.is("synced", true);
  }

  public Workspace getWorkspace() { return ws; }
  public String getPath() { return path; }
  public String getName() { return path.substring(path.lastIndexOf('/') + 1); }
  public boolean isDirectory() { return directory; }
  public long getModified() { return modified; }
  public void setModified(long ts) { modified = ts; }
  public boolean isSynced() { return synced; }
  public void setSynced(boolean b) { synced = b; }

  public List children() { return children; }

  public RemoteEntry child(String name)
  {
    for (RemoteEntry r : children) if (r.getName().equals(name)) return r;
    return null;
  }

  /** Puts the entry under the directory its path names below this one. */
  public void addChild(RemoteEntry entry)
  {
    String rel = entry.path.substring(path.equals("/") ? 1 : Math.min(entry.path.length(), path.length() + 1));
    int slash = rel.indexOf('/');
    if (slash < 0)
    {
      RemoteEntry old = child(rel);
      if (old != null && old.directory && entry.directory) { old.modified = Math.max(old.modified, entry.modified); return; }
      if (old != null) children.remove(old);
      children.add(entry);
      return;
    }
    String dirName = rel.substring(0, slash);
    RemoteEntry dir = child(dirName);
    if (dir == null)
    {
      dir = new RemoteEntry(ws, (path.equals("/") ? "" : path) + "/" + dirName);
      children.add(dir);
    }
    dir.addChild(entry);
  }
}
