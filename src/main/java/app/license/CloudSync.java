/*
 * Keeps a workspace directory tree and a remote copy in step over HTTP. Each directory's .sync
 * JSON index of names and timestamps serves as the record of the last completed sync. synchronize2
 * sets a shared flag under SYNC_LOCK, logs in and fetches the remote listing as a RemoteEntry
 * tree. When the remote side still has content, collectChanges compares local files, index records
 * and remote entries and queues put, download and delete tasks; these run on a DownloadQueue, and
 * then writeSyncIndex rewrites every .sync from what is on disk. The client API methods build
 * query-string URLs from baseUrl and the static bucket and send the cookie captured by
 * storeCookies, and every field is static, shared by all callers.
 */
package app.license;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Enums.WSLocation;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.Encoder;
import net.HttpClient2;
import net.HttpResponse2;
import tasks.DownloadQueue;
import task.Task;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSync
{
  /**
   * Monitor that guards the syncing flag; synchronize2 calls notifyAll on it when a run ends.
   * Being a string literal, it is the same interned instance anywhere this exact text is used.
   */
  public static final String SYNC_LOCK = "MWCLOUD::SYNCHRONIZE_SYNC";
  
  /**
   * Compared with a file's byte length in upload and with a string's char count in putData; the
   * value is 5,000,000, not 5 * 1024 * 1024.
   */
  private static final int MAX_UPLOAD_SIZE = 5000000;  // 5MB
  
  private static String bucket;
  private static String baseUrl = "https://sync.example/workspace/";
  /**
   * True while a synchronize2 run is in progress; synchronize2 writes it only while holding
   * SYNC_LOCK.
   */
  private static boolean syncing = false;
  /**
   * Value of the last Set-Cookie header seen by storeCookies; any non-blank value makes login2
   * return true without authenticating.
   */
  private static String cookie;
  
  public static boolean isEnabled()
  {
    // Sync runs only once app settings report ready; otherwise synchronize2 returns without doing
    // anything.
    return AppSettings.isReady();
  }
  
  public static String getBucket() { return bucket; }
  public static void setBucket(String bucket) { CloudSync.bucket = bucket; }
  public static void setBaseUrl(String url) { baseUrl = url; }
  public static String getBaseUrl() { return baseUrl; }
  
  private static int version = 2;
  /**
   * 50 * 1024 * 1024 = 52,428,800 bytes, compared with the summed size of the workspace's
   * top-level entries.
   */
  private static long maxSize = 50 * 1024 *1024; // 50MB max size
  
  public static int getVersion() { return version; }
  public static void setVersion(int v) { version = v; }
  
  public static long getMaxSize() { return maxSize; }
  public static void setMaxSize(long max) { maxSize = max; }

  public static boolean isSyncing() { return syncing; }
  
  /**
   * Logs into the cloud unless a session cookie is already held.
   * Returns true if successful.
   */
  public static boolean login2()
  {
    // A held cookie counts as logged in, so no new authentication happens while one is stored.
    if (!Util.isBlank(cookie)) return true;
    FeatureGate lic = FeatureGate.current();
    if (lic == null)
      lic = FeatureGate.fallback();
    // Login fails only when both the current and the fallback license are null.
    if (lic == null)
    {
      Util.logger.warning("MWCloud::login() unable to log into cloud, license not found");
      return false;
    }
    return CloudAuth.authenticate(lic);
  }
  
  /** Clear all synchronization settings (.sync files) */
  public static void clearSyncState(Workspace ws)
  {
    // A missing workspace directory leaves nothing to clear.
    File dir = ws.getDir();
    if (!dir.exists()) return;
    clearSyncFiles(dir);
  }
  
  private static void clearSyncFiles(File dir)
  {
    // Removes this directory's index, then recurses into every subdirectory, so the next sync sees
    // each directory as never synced and takes the first-sync branch of collectChanges.
    File sync = new File(dir, ".sync");
    if (sync.exists())
      sync.delete();
    for(File f : dir.listFiles())
    {
      if (f.isDirectory())
        clearSyncFiles(f);
    }
  }
  
  /**
   * Synchronize with the cloud.<br>
   * Sequence:<br>
   * 1. Login<br>
   * 2. List the remote workspace<br>
   * 3. Compare local files, the .sync records and the remote entries and queue the transfers<br>
   * 4. Run the queued transfers<br>
   * 5. write .sync file in each dir with current list of files and timestamps<br>
   * 
   */
  public static void synchronize2(Workspace ws) throws MWException
  {
    if (!isEnabled()) return;
    // The flag is checked and set under the lock, so only one of two threads entering together
    // starts a sync.
    synchronized(SYNC_LOCK)
    {
      if (syncing) return;
      syncing = true;
    }
    // syncList is created before the try so the finally block can log elapsed time only when
    // transfers were queued.
    long startTime = System.currentTimeMillis();
    List syncList = new ArrayList();
    try
    {
      // Returning here still runs the finally block, which clears the flag.
      if (!login2())
      {
        Util.logger.warning("MWCloud::synchronize() unable to login, ignoring synchronize: "+ws.getName());
        return;
      }
      
      RemoteEntry remote = listRemote(ws);
      File dir = ws.getDir();
      File ll = new File(dir, ".sync");
      // This local shadows the static flag and here means the workspace root already has a .sync
      // index.
      boolean syncing = ll.exists();
      // An empty remote listing for a workspace that was synced before is read as remote deletion:
      // the workspace becomes local, its bucket is cleared and every .sync is removed, rather than
      // everything being uploaded again.
      if (Util.isEmpty(remote.children()) && syncing) // directory is empty!
      {
        Util.logger.warning("MWCloud::synchronize() remote workspace deleted changing workspace to local: "+ws.getName());
        ws.read();
        ws.setLocation(WSLocation.LOCAL);
        ws.setWsBucket(null);
        ws.save();
        clearSyncFiles(ws.getDir());
        Workspace.saveAll();
        Workspace.writeRemoteWorkspaces();
      }
      else
      {
        // Raises each directory's mtime to the newest mtime inside it, so the directory checks in
        // collectChanges, which compare a directory's mtime with its indexed ts, notice edits made
        // deep inside it.
        if (dir.exists())
          latestModified(dir);
        else
          dir.mkdirs();
        
        // do a quick and dirty size check to see if this workspace is "too big"
        long size = 0;
        // Only non-ignored top-level entries are summed, with Util.getSize applied to each one,
        // directories included.
        for(File f : dir.listFiles())
        {
          if (isIgnored(f, true)) continue;
          size += Util.getSize(f);
        }
        // Too large aborts with no transfers and no index rewrite; with the default limit, a
        // 60,000,000 byte tree is skipped.
        if (size > getMaxSize())
        {
          Util.logger.warning("MWCloud::synchronize() workspace: "+ws.getName()+" is too large! "+size);
          return;
        }

        // The whole task list is built before anything is transferred.
        collectChanges(syncList, ws, dir, remote, true);
        if (!Util.isEmpty(syncList))
        {
          DownloadQueue q = new DownloadQueue();
          for(Task t : (List<Task>)syncList)
            q.add(t);
          // Waits up to 5 * 60000 = 300,000 ms for the queued tasks.
          q.await(5L*60000L); // 5min
        }
        // The index is rewritten from disk after the wait, so the mtimes that upload() set on
        // files are what the next run compares against.
        writeSyncIndex(dir);
      }
    }
    finally
    {
      // Runs on every exit path, including early returns and exceptions, and wakes any thread
      // waiting on SYNC_LOCK.
      synchronized(SYNC_LOCK)
      {
        syncing = false;
        SYNC_LOCK.notifyAll();
      }
      if (!Util.isEmpty(syncList))
      {
        long elapsed = System.currentTimeMillis()-startTime;
        Util.logger.info("MWCloud::synchronize() elapsed: "+elapsed);
      }
    }
  }
  
  public static void synchronize(Workspace ws) throws MWException { synchronize2(ws); }

  /**
   * Every timestamp comparison goes through Util.roundTime, so local, index and remote times are
   * compared at the same granularity.
   */
  private static long normalizeTime(long ts)
  {
    return Util.roundTime(ts);
  }
  
  /**
   * These names are matched only at the workspace root; a deeper file or directory with one of
   * them is synced normally.
   */
  private static boolean isIgnored(File f, boolean topLevel)
  {
    if (!topLevel) return false;
    return Util.isOneOf(f.getName(), new String[] { "log", "cfg", "ofa", "seg0", "README_DO_NOT_TOUCH_FILES.txt", "service.properties",
        "layout.xml", "db.lck", "dbex.lck", "tmp" });
  }
  
  /**
   * Appends tasks for one directory to outList, then recurses. Without a .sync it is a first sync
   * and the newer side wins. With a .sync but no remote directory, files changed since the index
   * are uploaded. With both, disk, index and remote are compared three ways. rdir may be null, and
   * topLevel affects only the ignore list.
   */
  private static void collectChanges(List outList, Workspace ws, File dir, RemoteEntry rdir, boolean topLevel)
  {
    // Maps the name of every non-ignored child, files and directories alike, dot names included.
    Map dirEntries = new HashMap();
    for(File f : dir.listFiles())
    {
      if (isIgnored(f, topLevel)) continue;
      dirEntries.put(f.getName(), f);
    }

    Map indexEntries = new HashMap();
    File sync = new File(dir, ".sync");
    if (sync.exists())
    {
      try
      {
        // An unreadable or malformed index is printed and treated as empty, so every local file
        // looks unrecorded; because .sync still exists, the first-sync branch is not taken.
        JSONArray arr = new JSONArray(Util.readText(sync));
        for(JSONObject obj : (List<JSONObject>)arr.asObjList())
          indexEntries.put(obj.str("fn"), obj);
      }
      catch(Exception e) { e.printStackTrace(); }
    }

    // First sync: local 100 with remote 200 gives only a download. Equal times give only an
    // upload, because the upload is skipped only when the remote is strictly newer and the
    // download only when the local is not older.
    if (!sync.exists())
    {
      for(File f : dir.listFiles())
      {
        if (isIgnored(f, topLevel)) continue;
        // Subdirectories and dot files, .sync among them, are left to the directory pass below.
        if (f.isDirectory() || f.getName().startsWith(".")) continue;
        if (rdir != null)
        {
          RemoteEntry r = rdir.child(f.getName());
          if (r != null && normalizeTime(r.getModified()) > normalizeTime(f.lastModified()))
            continue;
        }
        outList.add(new SyncTask("put", ws, f, null));
      }
      if (rdir != null)
      {
        for(RemoteEntry r : (List<RemoteEntry>)rdir.children())
        {
          if (r.isDirectory()) continue;
          File f = (File)dirEntries.get(r.getName());
          if (f != null && normalizeTime(r.getModified()) <= normalizeTime(f.lastModified()))
            continue;
          // A remote name that resolves outside this directory makes childFile return null, and
          // that entry is skipped.
          File target = f == null ? childFile(dir, r.getName()) : f;
          if (target == null) continue;
          outList.add(new SyncTask("download", r, target));
        }
      }
    }
    else if (rdir == null)
    {
      // With an index but no remote directory, files with no record or an mtime after their
      // recorded ts are uploaded; nothing is deleted here.
      for(File f : dir.listFiles())
      {
        if (isIgnored(f, topLevel)) continue;
        if (f.isDirectory() || f.getName().startsWith(".")) continue;
        JSONObject meta = (JSONObject)indexEntries.get(f.getName());
        if (meta != null && normalizeTime(meta.getLong("ts")) >= normalizeTime(f.lastModified()))
          continue;
        outList.add(new SyncTask("put", ws, f, null));
      }
    }
    else
    {
      // An exception stops the remaining checks in this block but is swallowed, so tasks already
      // queued and the directory pass below still go ahead.
      try
      {
        for(File f : dir.listFiles())
        {
          if (isIgnored(f, topLevel)) continue;
          
          if (f.isDirectory() || f.getName().startsWith(".")) continue;
          
          JSONObject meta = (JSONObject)indexEntries.get(f.getName());
          RemoteEntry r = rdir.child(f.getName());
          // No record: remote 200 with local 100 downloads, remote 100 with local 100 only logs,
          // and a missing or older remote uploads.
          if (meta == null)
          {
            if (r != null && normalizeTime(r.getModified()) >= normalizeTime(f.lastModified()))
            {
              if (normalizeTime(r.getModified()) == normalizeTime(f.lastModified()))
              {
                Util.logger.warning("MWCloud::synchronizeDir() file synchronized, but no local record! "+r.getPath());
                continue;
              }
              outList.add(new SyncTask("download", r, f));  // download and overwrite local file
            }
            else
              outList.add(new SyncTask("put", ws, f, r)); // upload and overwrite remote file
          }
          else if (normalizeTime(f.lastModified()) > normalizeTime(meta.getLong("ts")))
          {
            // The local file changed since the index: it is uploaded unless the remote is at least
            // as new, in which case the local edit stays in place and a strictly newer remote only
            // logs a warning.
            if (r != null && normalizeTime(r.getModified()) >= normalizeTime(f.lastModified()))
            {
              if (normalizeTime(r.getModified()) > normalizeTime(f.lastModified()))
                Util.logger.warning("MWCloud::synchronizeDir() local file modified, but remote file is newer! "+r.getPath());
            }
            else
              outList.add(new SyncTask("put", ws, f, r)); // local file was modified, replace remote
          }
        }
        
        // detect new files in cloud...
        for(RemoteEntry r : (List<RemoteEntry>)rdir.children())
        {
          // Unrecorded remote files missing locally are downloaded. A remote file present locally
          // is downloaded whenever it is strictly newer, with or without a record. Recorded remote
          // files missing locally fall through to the deletion pass.
          if (r.isDirectory()) continue;
          
          JSONObject meta = (JSONObject)indexEntries.get(r.getName());
          File f = (File)dirEntries.get(r.getName());
          if (meta == null && f == null)
          {
            File target = childFile(dir, r.getName());
            if (target != null)
              outList.add(new SyncTask("download", r, target));
            continue;
          }
          else if (f != null)
          {
            if (normalizeTime(r.getModified()) > normalizeTime(f.lastModified()))
              outList.add(new SyncTask("download", r, f)); // replace local file
          }
        }
        
        
        // now detect deleted files...
        for(String fn : (Set<String>)indexEntries.keySet())
        {
          // Deletion pass over recorded files: present on both sides or on neither needs nothing.
          // A file missing on one side was deleted there, so the other copy is removed if
          // unchanged since the record and restored if it changed.
          JSONObject meta = (JSONObject)indexEntries.get(fn);
          if (meta.is("dir")) continue;
          File f = (File)dirEntries.get(fn);
          long meta_ts = normalizeTime(meta.getLong("ts"));
          RemoteEntry r = rdir.child(fn);
  
          if (f != null && r != null)
            continue;
          else if (f == null && r == null)
            continue;
          else if (r != null)
          {
            // With record ts 100, a remote at 100 propagates the local deletion, while a remote at
            // 150 wins and is downloaded back.
            if (normalizeTime(r.getModified()) <= meta_ts) // file is unmodified so delete
            {
              outList.add(new SyncTask("delete", r));
            }
            else // replace deleted local file with remote file
            {
              File target = childFile(dir, fn);
              if (target == null) continue;
              Util.logger.warning("MWCloud::synchronizeDir() local file deleted, but replacing with remote file: "+r.getPath());
              outList.add(new SyncTask("download", r, target));
            }
          }
          else if (f != null)
          {
            // The local deletion happens at once during collection, not as a queued task.
            if (normalizeTime(f.lastModified()) <= meta_ts) // file is unmodified so delete local
              f.delete();
            // The remote was deleted but local modified
            else if (!f.isDirectory())
            {
              Util.logger.warning("MWCloud::synchronizeDir() remote file deleted, but replacing with local file: "+f.getPath());
              outList.add(new SyncTask("put", ws, f, r)); // upload local file to remote
            }
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    
    // now sync directories...
    for(File f : dir.listFiles())
    {
      if (isIgnored(f, topLevel)) continue;
      
      // This pass runs after whichever file branch was taken and recurses with topLevel false.
      if (!f.isDirectory() || f.getName().startsWith(".")) continue;
      RemoteEntry r = rdir == null ? null : rdir.child(f.getName());
      JSONObject meta = (JSONObject)indexEntries.get(f.getName());
      // check if remote directory was deleted, and if we need to delete the local one
      if (meta != null && normalizeTime(meta.getLong("ts")) >= normalizeTime(f.lastModified()) && r == null)
      {
        // delete local dir
        Util.logger.warning("MWCloud::synchronizeDir() remote directory deleted, removing local directory: "+f.getPath());
        // Reached only when a record's ts is at least the directory's mtime, which latestModified
        // raised to its newest content: record 300 with newest file 250 deletes, newest file 350
        // recurses instead.
        Util.deleteRecursive(f);
      }
      else
        collectChanges(outList, ws, f, r, false);
    }
    
    // Handling of directories missing locally needs a remote listing.
    if (rdir != null)
    {
      // Process directories that exist in the cloud but have been missing locally
      
      for(String fn : (Set<String>)indexEntries.keySet())
      {
        JSONObject meta = (JSONObject)indexEntries.get(fn);
        if (!meta.is("dir")) continue;
        
        File f = (File)dirEntries.get(fn);
        if (f != null) continue;
        
        RemoteEntry r = rdir.child(fn);

        // A recorded directory missing locally is deleted remotely if the remote has not changed
        // since the record, e.g. record 300 and remote 280.
        if (r != null && normalizeTime(r.getModified()) <= normalizeTime(meta.getLong("ts")))
        {
          System.err.println("deleting remote directory..."+r.getName());
          outList.add(new SyncTask("delete", r));
        }
      }
      
      for(RemoteEntry r : (List<RemoteEntry>)rdir.children())
      {
        if (!r.isDirectory()) continue;
        File f = (File)dirEntries.get(r.getName());
        if (f != null) continue;
        
        JSONObject meta = (JSONObject)indexEntries.get(r.getName());
        // Skips a remote directory missing locally when its record is newer than the remote mtime.
        // Otherwise the directory is created and, having no .sync, recursed into in first-sync
        // mode so its files download.
        if (meta != null && normalizeTime(meta.getLong("ts")) > normalizeTime(r.getModified()))
          continue;
        f = childFile(dir, r.getName());
        if (f == null) continue;
        System.err.println("adding local directory and synchronizing..."+r.getName());
        f.mkdirs();
        collectChanges(outList, ws, f, r, false);
      }
    }
  }
  
  /**
   * Rejects a blank name, an invalid path, the directory itself and anything that escapes it:
   * "../x" and "." give null, while "a.txt" gives the child file. The File returned uses the name
   * as passed, not the normalized path.
   */
  private static File childFile(File dir, String name)
  {
    if (Util.isBlank(name)) return null;
    try
    {
      Path base = dir.toPath().toAbsolutePath().normalize();
      Path p = base.resolve(name).normalize();
      if (p.equals(base) || !p.startsWith(base)) return null;
      return new File(dir, name);
    }
    catch(InvalidPathException e)
    {
      return null;
    }
  }
  
  /**
   * Writes one JSON array per directory, holding fn and ts for each entry and a dir flag on
   * subdirectories, with dot names skipped. It then recurses into every subdirectory, dot-named
   * ones included.
   */
  private static void writeSyncIndex(File dir)
  {
    JSONArray index = new JSONArray();
    for(File f : dir.listFiles())
    {
      if (f.getName().startsWith(".")) continue;
      JSONObject obj = new JSONObject();
      obj.put("fn", f.getName());
      if (f.isDirectory())
        obj.put("dir", true);
      // Stored through the same rounding that collectChanges applies when it compares.
      obj.put("ts", normalizeTime(Util.lastModified(f)));
      index.put(obj);
    }
    Util.writeText(new File(dir, ".sync"), index.toString());
    
    for(File f : dir.listFiles())
    {
      if (f.isDirectory())
        writeSyncIndex(f);
    }
  }

  
  /**
   * Returns the newest mtime in the tree and raises each directory's mtime to it, bottom-up, never
   * lowering it: a directory at 100 holding a file at 200 becomes 200.
   */
  private static long latestModified(File dir)
  {
    long ll = dir.lastModified();
    if (!dir.isDirectory()) return ll;
    for(File f : dir.listFiles())
    {
      long l = latestModified(f);
      if (l > ll)
        ll = l;
    }
    if (ll > dir.lastModified())
      dir.setLastModified(ll);
    return ll;
  }
  
  /**
   * Applies the same bottom-up propagation to the in-memory remote entries, so remote directory
   * times reflect their newest content.
   */
  private static long latestRemoteModified(RemoteEntry entry)
  {
    long ll = entry.getModified();
    if (!entry.isDirectory()) return ll;
    for(RemoteEntry r : (List<RemoteEntry>)entry.children())
    {
      long l = latestRemoteModified(r);
      if (l > ll)
        ll = l;
    }
    if (ll > entry.getModified())
      entry.setModified(ll);
    return ll;
  }
  
  static Exception lastError;

  /**
   * A directory counts as synced only if every descendant does, and an empty one counts as synced.
   * No child is skipped, so every directory's flag gets set.
   */
  private static boolean resolveSynced(RemoteEntry entry)
  {
    if (!entry.isDirectory()) return entry.isSynced();
    boolean synced = true;
    for(RemoteEntry r : (List<RemoteEntry>)entry.children())
    {
      if (!resolveSynced(r))
        synced = false;
    }
    entry.setSynced(synced);
    return synced;
  }
  
  /********************************************/
  /** Client API Methods                     **/
  /*******************************************/

  /**
   * Returns the file contents of the specified remote file.
   * args:
   *   bucket = name of the bucket containing the references files
   *   ws = workspace name
   *   path = relative path to remote file
   */
  public static String download(Workspace ws, String path) throws MWException
  {
    long start = System.currentTimeMillis();
    // Every query value is encoded, and bucket is the shared static value.
    String url = baseUrl+"get.do?bucket="+Encoder.encode(bucket)+"&ws="+Encoder.encode(ws.getName())+"&path="+Encoder.encode(path);
    HttpResponse2 resp = HttpClient2.get(url, cookieHeaders());
    if (!resp.isSuccessful())
      System.err.println("get() "+path+" status code: "+resp.getStatusCode());

    System.err.println("get() "+path+" elapsed: "+(System.currentTimeMillis()-start));
    if (!resp.isSuccessful())
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_GET, new Object[] { path, resp.getStatusCode() });
    // The body is decompressed. A null or empty result gives an empty string; otherwise the bytes
    // become text in the platform default charset.
    byte[] data = Util.decompress(resp.getBodyBytes());
    if (data == null || data.length == 0)
      return "";
    return new String(data);
  }
  
  public static void remove2(Workspace ws, String path) throws MWException
  {
    long start = System.currentTimeMillis();
    String url = baseUrl+"remove.do?bucket="+Encoder.encode(bucket)+"&ws="+Encoder.encode(ws.getName())+"&path="+Encoder.encode(path);
    // Timeout is 1*60*1000 = 60,000 ms; on failure the body and status are logged before the
    // exception is thrown.
    HttpResponse2 resp = HttpClient2.getWithTimeout(url, cookieHeaders(), null, 1*60*1000); // 1 min timeout
    if (!resp.isSuccessful())
    {
      System.err.println(resp.getBodyText());
      System.err.println("remove() "+path+" status code: "+resp.getStatusCode());
    }
    System.err.println("remove() "+path+" elapsed: "+(System.currentTimeMillis()-start));
    if (!resp.isSuccessful())
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_REMOVE, new Object[] { path, resp.getStatusCode() });
  }
  
  public static void removeWorkspace(Workspace ws) throws MWException
  {
    long start = System.currentTimeMillis();
    String url = baseUrl+"removeWorkspace.do?bucket="+Encoder.encode(bucket)+"&ws="+Encoder.encode(ws.getName());
    // Same 60,000 ms timeout; removes the whole workspace rather than one path.
    HttpResponse2 resp = HttpClient2.getWithTimeout(url, cookieHeaders(), null, 1*60*1000); // 1 min timeout
    if (!resp.isSuccessful())
    {
      System.err.println(resp.getBodyText());
      System.err.println("remove() "+ws.getName()+" status code: "+resp.getStatusCode());
    }
    System.err.println("remove() "+ws.getName()+" elapsed: "+(System.currentTimeMillis()-start));
    if (!resp.isSuccessful())
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_REMOVE_WS, new Object[] { ws.getName(), resp.getStatusCode() });
  }
  
  public static String fetchFile(String path) throws MWException
  {
    long start = System.currentTimeMillis();
    // Path is relative to the bucket, with no workspace parameter.
    String url = baseUrl+"get.do?bucket="+Encoder.encode(bucket)+"&path="+Encoder.encode(path);
    HttpResponse2 resp = HttpClient2.get(url, cookieHeaders());
    if (!resp.isSuccessful())
      System.err.println("get() "+path+" status code: "+resp.getStatusCode());
    System.err.println("get() "+path+" elapsed: "+(System.currentTimeMillis()-start));
    if (!resp.isSuccessful())
    {
      // 404 returns null, so callers can tell a missing file from an empty one, which gives an
      // empty string.
      if (resp.getStatusCode() == 404)
        return null;
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_GET, new Object[] { path, resp.getStatusCode() });
    }
    byte[] data = Util.decompress(resp.getBodyBytes());
    if (data == null || data.length == 0)
      return "";
    return new String(data);
  }
  
  
  /**
   * Upload the specified file to the remote store.
   * args:
   *   bucket = name of the bucket containing the references files
   *   ws = workspace name
   *   path = relative path to remote file
   * Return:
   *  the timestamp reported by the server (0 if none)
   */
  static long upload(Workspace ws, File f, RemoteEntry remote) throws MWException
  {
    // Directories, and files over MAX_UPLOAD_SIZE, return 0 without any request; oversized files
    // only log a warning.
    if (f.isDirectory()) return 0L;

    if (f.length() > MAX_UPLOAD_SIZE)
    {
      Util.logger.warning("MWCloud::put() content it to large to post! file: "+f.getAbsolutePath()+" size: "+f.length());
      return 0L;
    }

    long start = System.currentTimeMillis();
    String url = baseUrl+"put.do?bucket="+Encoder.encode(bucket)+"&ws="+Encoder.encode(ws.getName());
    
    // Path relative to the workspace root with forward slashes, e.g. "/sub/a.txt".
    String path = relativePath(ws, f);
    url += "&path="+Encoder.encode(path);

    byte[] data = null;
    // A zero-length file is posted with a null body.
    if (f.length() > 0L)
      data = readCompressed(f);
    
    HttpResponse2 resp = HttpClient2.post(url, cookieHeaders(), data, "application/zip", 60000);
    if (!resp.isSuccessful())
      System.err.println("put() "+path+" status code: "+resp.getStatusCode());
    System.err.println("put() "+path+" elapsed: "+(System.currentTimeMillis()-start));
    if (!resp.isSuccessful())
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_PUT, new Object[] { path, resp.getStatusCode() });
    
    try
    {
      JSONObject obj = new JSONObject(resp.getBodyText());
      long ts = Util.roundTime(obj.getLong("ts"));
      // A ts of 0 leaves the local mtime and the remote entry untouched and is returned as is.
      if (ts == 0)
      {
        System.err.println(resp.getBodyText());
        return ts;
      }
      if (path.startsWith("/analysis/"))
        app.config.AnalysisCache.store(f, ts);
      
      // The local mtime is set to the server time, so the index written after the sync and the
      // next comparison see local and remote as equal.
      f.setLastModified(ts);
      if (remote != null)
        remote.setModified(ts);
      return ts;
    }
    catch(Exception e)
    {
      // A body that does not parse, or has no usable ts, is reported as a put failure carrying the
      // parse message.
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_PUT, new Object[] { path, e.getMessage() });
    }
  }
  
  /**
   * Gets all the workspace metadata in a directory tree form
   */
  private static RemoteEntry listRemote(Workspace ws) throws MWException
  {
    String url = baseUrl+"list.do?bucket="+Encoder.encode(bucket)+"&ws="+Encoder.encode(ws.getName());
    
    HttpResponse2 resp = HttpClient2.getWithTimeout(url, cookieHeaders(), null, 1*60*1000);// 1 min timeout
    if (!resp.isSuccessful())
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_LIST, new Object[] { ws.getName(), resp.getStatusCode() });
    
    // Every listed object becomes an entry built with the bucket/workspace prefix and is added to
    // this root; how entries nest is left to RemoteEntry.
    RemoteEntry rws = new RemoteEntry(ws, "/");
    try
    {
      String pre = bucket+"/"+ws.getName();
      JSONArray arr = new JSONArray(resp.getBodyText());
      for(JSONObject obj : (List<JSONObject>)arr.asObjList())
      {
        RemoteEntry r = new RemoteEntry(ws, obj, pre);
        rws.addChild(r);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_LIST, new Object[] { ws.getName(), e.getMessage() });
    }

    // Times are propagated before synced flags are resolved, and both change the tree that
    // collectChanges reads.
    latestRemoteModified(rws);
    resolveSynced(rws);
    return rws;
  }

  public static void putData(String path, String data) throws MWException
  {
    // The limit is checked against the string's char count, before compression.
    if (data.length() > MAX_UPLOAD_SIZE)
    {
      Util.logger.warning("MWCloud::put() content it to large to post: "+data.length());
      return;
    }

    // Path is relative to the bucket, with no workspace parameter.
    String url = baseUrl+"put.do?bucket="+Encoder.encode(bucket)+"&path="+Encoder.encode(path);
    
    byte[] d = Util.compress(data.getBytes());
    
    HttpResponse2 resp = HttpClient2.post(url, cookieHeaders(), d, "application/zip", 60000);
    if (!resp.isSuccessful())
      throw new MWException(resp.getStatusCode(), ErrorCodes.E_MWC_PUT, new Object[] { path, resp.getStatusCode() });
  }

  
  /********************************************/
  /** Utils                                  **/
  /*******************************************/
  
  private static byte[] readCompressed(File f) throws MWException
  {
    try
    {
      if (f.length() == 0L) // zero length file, so nothing to write
        return null;
      return Util.compress(Util.readBytes(f));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      Util.logger.warning("MWCloud::readAndCompress() error reading and compressing file: "+f.getAbsolutePath()+" "+e.getMessage());
      // Read or compression errors are logged, then rethrown as an MWException carrying the file
      // path and message.
      throw new MWException(ErrorCodes.E_MWC_READ_FILE, f.getAbsolutePath(), e.getMessage());
    }
  }
  
  private static String relativePath(Workspace ws, File f) throws MWException
  {
    String workspace = ws.getDir().getAbsolutePath();
    String file = f.getAbsolutePath();
    // A plain prefix test on absolute path strings; a file that fails it throws.
    if (!file.startsWith(workspace))
    {
      Util.logger.warning("MWCloud::extractPath() file is not in workspace! "+workspace+" "+file);
      throw new MWException(ErrorCodes.E_MWC_EXTRACT_PATH, f.getAbsolutePath(), workspace);
    }
    // A workspace C:\ws and a file C:\ws\a\b.txt give "/a/b.txt".
    String s = file.substring(workspace.length());
    return Util.replace(s, "\\","/");
  }
  
  public static void storeCookies(HttpResponse2 resp)
  {
    if (resp == null) return;
    for(Header header : resp.getHttpResponse().getAllHeaders())
    {
      // Header names match case-insensitively; when several Set-Cookie headers arrive, the last
      // one wins and its full value is kept.
      if (header.getName().equalsIgnoreCase("SET-COOKIE"))
        cookie = header.getValue();
    }
  }

  private static Map cookieHeaders()
  {
    // Builds a new map on each call, holding only the Cookie header set to the shared static
    // cookie.
    Map m = new LinkedHashMap();
    m.put("Cookie", cookie);
    return m;
  }

}
