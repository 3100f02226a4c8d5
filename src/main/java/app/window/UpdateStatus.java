package app.window;

import com.melsanex.common.CollectionUtil;

/**
 * Whether a newer version of the program is waiting. The start-up check marks it; windows then
 * show an "update available" sign in their status bars.
 */
public class UpdateStatus
{
  private static volatile boolean updateAvailable;

  public static boolean isUpdateAvailable() { return updateAvailable; }

  /** Tells the user, through the status bars, that an update can be installed. */
  public static void promptUpdate()
  {
    updateAvailable = true;
    CollectionUtil.logger.info("UpdateStatus::promptUpdate() an update is available");
  }

  /** At shutdown: reports an update still waiting to be installed. */
  public static void checkUpdates()
  {
    if (updateAvailable) CollectionUtil.logger.info("UpdateStatus::checkUpdates() an update is waiting to be installed");
  }
}
