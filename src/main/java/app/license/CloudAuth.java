package app.license;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.EditionInfo;

import java.nio.charset.StandardCharsets;

import net.HttpClient2;
import net.HttpResponse2;

import org.json.JSONObject;

/**
 * The program's side of the licence server (AppSettings.getLicenseServer()): validating the
 * installed licence, and the login the cloud store needs. A server that cannot be reached throws;
 * a server that refuses (any status but 2xx) gives no response: validate returns null and
 * authenticate false.
 */
public class CloudAuth
{
  private static final int TIMEOUT = 20000;
  private static boolean loggedIn;

  public static LicenseResponse validate(FeatureGate gate) throws MWException
  {
    HttpResponse2 resp = post("license/validate", request(gate));
    if (!resp.isSuccessful())
    {
      CollectionUtil.logger.warning("CloudAuth::validate() refused: " + resp.getStatusCode());
      return null;
    }
    try { return LicenseResponse.parse(new JSONObject(resp.getBodyText())); }
    catch (Exception e) { throw new MWException(e); }
  }

  /** Logs into the cloud store with the licence; true when the server let it in (the session cookie is kept). */
  public static boolean authenticate(FeatureGate gate)
  {
    try
    {
      HttpResponse2 resp = post("auth/login", request(gate));
      loggedIn = resp.isSuccessful();
      if (loggedIn) CloudSync.storeCookies(resp);
      else CollectionUtil.logger.warning("CloudAuth::authenticate() refused: " + resp.getStatusCode());
      return loggedIn;
    }
    catch (MWException e)
    {
      CollectionUtil.logger.warning("CloudAuth::authenticate() " + e.getMessage());
      return false;
    }
  }

  /** Renews the cloud session of the registered licence, when there is one. */
  public static void refresh()
  {
    FeatureGate gate = FeatureGate.current();
    if (gate != null) authenticate(gate);
  }

  public static void logout() throws MWException
  {
    if (!loggedIn) return;
    loggedIn = false;
    post("auth/logout", new JSONObject().put("machineId", AppSettings.getMachineId()));
  }

  private static JSONObject request(FeatureGate gate)
  {
    JSONObject o = new JSONObject();
    o.put("key", gate == null ? "" : gate.getKey());
    o.put("machineId", AppSettings.getMachineId());
    o.put("user", AppSettings.getUserName());
    o.put("version", EditionInfo.getVersionString());
    return o;
  }

  private static HttpResponse2 post(String path, JSONObject body) throws MWException
  {
    return HttpClient2.post(AppSettings.getLicenseServer() + path, null, body.toString().getBytes(StandardCharsets.UTF_8), "application/json", TIMEOUT);
  }
}
