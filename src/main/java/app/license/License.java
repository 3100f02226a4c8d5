/*
 * Holds a license key with its name, edition, id, modules and namespaces, plus one static current
 * license that the static getCurrent methods read, returning defaults while none is set. load
 * reads the license text file in the working directory. A bare key is accepted if its format
 * matches, while XML content must carry a signature that verifies against one of two payload
 * layouts. save writes only the current key back to that file. load does not set current, so
 * callers pass its result to setCurrent.
 */
package app.license;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.StudyNamespace;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.melsanex.platform.common.xml.XmlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class License {
  public License(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Enums.Edition getEdition() {
    return edition;
  }

  public void setEdition(Enums.Edition edition) {
    this.edition = edition;
  }

  public List getModules() {
    return modules;
  }

  public void addModule(Enums.Module module) {
    // Skips any module already held according to equals, so each module appears only once.
    if (modules.contains(module)) return;
    modules.add(module);
  }

  public List getNamespaces() {
    return namespaces;
  }

  public void addNamespace(StudyNamespace ns) {
    if (namespaces.contains(ns)) return;
    namespaces.add(ns);
  }

  /**
   * Scans in list order and returns the first namespace whose name equals the argument, or null
   * for an empty list or no match.
   */
  StudyNamespace findNamespace(String namespace) {
    if (CollectionUtil.isEmpty(namespaces)) return null;
    for(Iterator it = namespaces.iterator(); it.hasNext();) {
      StudyNamespace ns = (StudyNamespace)it.next();
      if (CollectionUtil.equal(ns.getName(), namespace))
        return ns;
    }
    Settings.getIdCopy1();
    Settings.getCypherCopy1();
    return null;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * -1 means no id, matching what getCurrentId returns when no license is current.
   */
  private long id = -1;
  private String key;
  private String name;
  private Enums.Edition edition = Enums.Edition.NONE;
  private List modules = new ArrayList();
  private List namespaces = new ArrayList();

  private static License current;

  public static void setCurrent(License lic) {
    current = lic;
  }

  public static boolean isLicensed() {
    return current != null;
  }

  /**
   * Accepts six or eight dash-separated groups of four word characters.
   */
  public static boolean isValidFormat(String key) {
    // matches needs the whole string to fit, so "AB12-CD34-EF56-GH78-IJ90-KL12" passes as six
    // groups, while seven groups or any surrounding text fail both patterns.
    String p = "\\w\\w\\w\\w";
    if (key.matches(p+"-"+p+"-"+p+"-"+p+"-"+p+"-"+p))
      return true;
    else return key.matches(p+"-"+p+"-"+p+"-"+p+"-"+p+"-"+p+"-"+p+"-"+p);
  }
 
  public static License load() {
    File file = new File(Workspace.getWorkingDir(), "mwave_license.txt");
    // Returns null for a missing file, a bare key in the wrong format, or any exception below.
    // Only key, id and name are filled in, and edition, modules and namespaces keep their
    // defaults.
    if (!file.exists()) return null;
    String key = "";
    try {
      // Trimming drops the line break that save appends, so the saved key still passes
      // isValidFormat.
      String license = CollectionUtil.readFile(file).trim();
      int idx = license.indexOf('<');
      if (idx < 0) {
        if (isValidFormat(license))
          return new License(license);
        else return null;
      }
      if (idx > 0)
        license = license.substring(license.indexOf('<'));
      Document doc = XmlUtil.parse(license);
      Element el = doc.getDocumentElement();
      String version = el.getAttribute("version");
      key = XmlUtil.getElementText("key", el);
      String name = XmlUtil.getElementText("name", el);
      String type = XmlUtil.getElementText("type", el);
      String enid = XmlUtil.getElementText("id", el);
      String signature = XmlUtil.getElementText("signature", el);
      // First we try with the name (if any), if that doesn't work we try
      // using version|key|id (the old way)
      String payload=""; 
      // With version "2", name "Lab", key K, type T and id 7, the payload is "2|Lab|K|T|7".
      // Without a name it is "2|K|T|7".
      if (CollectionUtil.isEmpty(name))
        payload = version+"|"+key+"|"+type+"|"+enid;
      else payload = version + "|"+name+"|"+key+"|"+type+"|"+enid;
      if (!SettingsCipher.verify(payload, signature)) {
        // The fallback layout leaves out both name and type.
        payload = version + "|"+key+"|"+enid; // old style (backward compat)
        if (!SettingsCipher.verify(payload, signature)) {
          // This is thrown inside the try, so the catch below turns it into a null result.
          throw new MWException(ErrorCodes.E_INVALID_LICENSE);
        }
      }
      License lic = new License(key);
      long enidval = CollectionUtil.parseLong(enid);
      lic.setId(enidval);
      lic.setName(name);
      return lic;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static void save() throws FileNotFoundException {
    // Does nothing when no license is current. Only the key is written, so a later load sees a
    // bare key with id -1 and no name.
    if (current == null) return;
    File file = new File(Workspace.getWorkingDir(), "mwave_license.txt");
      PrintWriter writer = new PrintWriter(file);
      writer.println(getCurrentKey());
      writer.flush();
      writer.close();
  }

  public static boolean hasLicenseFile() {
    File file = new File(Workspace.getWorkingDir(), "mwave_license.txt");
    return file.exists();
  }

  // API

  public static Enums.Edition getCurrentEdition() {
    if (current == null) return Enums.Edition.NONE;
    return current.getEdition();
  }

  public static String getCurrentKey() {
    if (current == null) return "";
    return current.getKey();
  }

  public static String getCurrentName() {
    if (current == null) return "";
    return current.getName();
  }

  public static long getCurrentId() {
    if (current == null) return -1;
    return current.getId();
  }

  public static List getCurrentModules() {
    // A fresh empty list is returned each time. Otherwise the license's own list is returned.
    if (current == null) return new ArrayList();
    return current.getModules();
  }

  public static StudyNamespace findCurrentNamespace(String namespace) {
    if (current == null) return null;
    return current.findNamespace(namespace);
  }

  public static boolean hasCurrentModule(Enums.Module module) {
    List modules = getCurrentModules();
    if (CollectionUtil.isEmpty(modules)) return false;
    for (Iterator it = modules.iterator(); it.hasNext();) {
      Enums.Module mod = (Enums.Module)it.next();
      // Uses == rather than equals, so only the same object counts as a match.
      if (mod == module) return true;
    }
    return false;
  }
}
