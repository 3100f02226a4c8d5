package analysis;

import org.json.JSONObject;
import org.w3c.dom.Element;

import model.ComponentConfig;

import com.melsanex.common.CollectionUtil;

/**
 * Rebuilds the saved settings of a chart component: the JSON names the settings class
 * ("settingsClass"), an older XML element names it in its "class" attribute or by its tag.
 */
public class ComponentFactory
{
  public static ComponentConfig createFromJSON(JSONObject json)
  {
    if (json == null) return null;
    ComponentConfig c = newConfig(json.str("settingsClass"));
    if (c != null) c.fromJSON(json);
    return c;
  }

  public static ComponentConfig createFromXML(Element e)
  {
    if (e == null) return null;
    String cls = e.getAttribute("class");
    if (CollectionUtil.isBlank(cls)) cls = e.getTagName();
    ComponentConfig c = newConfig(cls);
    if (c != null) c.fromXML(e);
    return c;
  }

  private static ComponentConfig newConfig(String className)
  {
    if (CollectionUtil.isBlank(className)) return null;
    try {
      Class c = Class.forName(className);
      if (!ComponentConfig.class.isAssignableFrom(c)) return null;
      return (ComponentConfig)c.getDeclaredConstructor().newInstance();
    }
    catch (Exception ex) {
      CollectionUtil.log.warning("ComponentFactory: cannot create " + className + ": " + ex);
      return null;
    }
  }
}
