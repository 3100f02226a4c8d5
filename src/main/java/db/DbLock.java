package db;

/** Set once the program stops using the workspace's database, before its files are closed. */
public class DbLock
{
  public static volatile boolean locked = false;
}
