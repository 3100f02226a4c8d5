package windows;

import com.melsanex.common.CollectionUtil;

import java.awt.Desktop;
import java.lang.reflect.Method;

/**
 * Hooks a window's quit, about and preferences methods to the macOS application menu, through the
 * desktop's handlers. Each call runs the method on the target; a failure is logged.
 */
public class MacAppHooks
{
  public static void registerQuit(Object target, Method method)
  {
    Desktop.getDesktop().setQuitHandler((e, response) ->
    {
      // The window's quit exits the process itself when it goes through; a quit backed out of is cancelled.
      invoke(target, method);
      response.cancelQuit();
    });
  }

  public static void registerAbout(Object target, Method method)
  {
    Desktop.getDesktop().setAboutHandler(e -> invoke(target, method));
  }

  public static void registerPreferences(Object target, Method method)
  {
    Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, method));
  }

  private static void invoke(Object target, Method method)
  {
    try { method.invoke(target); }
    catch (Exception e) { CollectionUtil.logger.warning("MacAppHooks::invoke() " + method.getName() + ": " + e.getMessage()); }
  }
}
