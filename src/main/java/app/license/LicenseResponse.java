package app.license;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.StudyNamespace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The licence server's answer to a validation: its response codes, whether its signature checked
 * out, the edition, modules and study namespaces it grants, and an optional notice to show.
 */
public class LicenseResponse
{
  /** A message the server asks the program to show at the start. */
  public static class Notice
  {
    public String title, message;
    public boolean modal;
    public Enums.LogType severity = Enums.LogType.INFO;
  }

  public List<Enums.ResponseCode> responseCodes = new ArrayList<>();
  public boolean signatureValid;
  public boolean valid;
  public Enums.Edition edition;
  public List<Enums.Module> modules = new ArrayList<>();
  public List<StudyNamespace> namespaces = new ArrayList<>();
  public Notice notice;

  /**
   * Reads the server's JSON answer. The signature is valid only when the server signed the
   * payload and SettingsCipher can verify it.
   */
  public static LicenseResponse parse(JSONObject o)
  {
    LicenseResponse r = new LicenseResponse();
    for (Object s : o.getList("codes"))
    {
      Enums.ResponseCode c = find(Enums.ResponseCode.class, (String)s);
      if (c != null) r.responseCodes.add(c);
    }
    r.signatureValid = SettingsCipher.verify(o.str("payload"), o.str("signature"));
    r.valid = o.is("valid", false);
    r.edition = find(Enums.Edition.class, o.str("edition"));
    for (Object s : o.getList("modules"))
    {
      Enums.Module m = find(Enums.Module.class, (String)s);
      if (m != null) r.modules.add(m);
    }
    for (Object s : o.getList("namespaces")) r.namespaces.add(new StudyNamespace((String)s));
    JSONObject n = o.obj("notice");
    if (n != null)
    {
      r.notice = new Notice();
      r.notice.title = n.str("title");
      r.notice.message = n.str("message");
      r.notice.modal = n.is("modal", false);
      Enums.LogType t = find(Enums.LogType.class, n.str("severity"));
      if (t != null) r.notice.severity = t;
    }
    return r;
  }

  static <E extends Enum<E>> E find(Class<E> type, String name)
  {
    for (E e : type.getEnumConstants()) if (e.name().equals(name)) return e;
    return null;
  }
}
