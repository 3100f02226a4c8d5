/*
 * Carries an update check's answer as parse reads it from the licence server's JSON.
 */
package app.license;

import org.json.JSONObject;

/** The licence server's answer to an update check. */
public class UpdateInfo
{
  public boolean available, mandatory;
  public String version, url, notes;

  static UpdateInfo parse(JSONObject o)
  {
    UpdateInfo u = new UpdateInfo();
    // A missing flag counts as false, so an answer without these flags offers no update.
    u.available = o.is("available", false);
    u.mandatory = o.is("mandatory", false);
    u.version = o.str("version");
    u.url = o.str("url");
    u.notes = o.str("notes");
    return u;
  }
}
