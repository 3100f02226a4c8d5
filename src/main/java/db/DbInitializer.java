package db;

import com.melsanex.common.MWException;

import java.io.File;

/**
 * Opens a workspace's database for the session: the database file must be there and readable and
 * writable; the lock flag is cleared for the session.
 */
public class DbInitializer
{
  public static void init(File dbFile) throws MWException
  {
    if (dbFile == null || !dbFile.exists()) throw new MWException("database not found: " + dbFile);
    if (!dbFile.canRead() || !dbFile.canWrite()) throw new MWException("database not accessible: " + dbFile);
    DbLock.locked = false;
  }
}
