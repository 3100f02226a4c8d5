package app.license;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.EditionInfo;

import net.Encoder;
import net.HttpClient2;
import net.HttpResponse2;

import org.json.JSONObject;

/** Asks the licence server whether a newer version than this one is out. */
public class UpdateChecker
{
  /** The server's answer; null when it cannot be reached or refuses. */
  public static UpdateInfo check()
  {
    try
    {
      HttpResponse2 resp = HttpClient2.get(AppSettings.getLicenseServer() + "update?version=" + Encoder.encode(EditionInfo.getVersionString()), null);
      if (!resp.isSuccessful()) return null;
      return UpdateInfo.parse(new JSONObject(resp.getBodyText()));
    }
    catch (Exception e)
    {
      CollectionUtil.logger.warning("UpdateChecker::check() " + e.getMessage());
      return null;
    }
  }
}
