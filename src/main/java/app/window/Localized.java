package app.window;

import com.melsanex.platform.common.Messages;

/**
 * Gives an object the program's localized texts: a key resolves through the program's messages,
 * with {0}, {1}... replaced by the arguments; a key without text shows as itself.
 */
public interface Localized
{
  default String getString(String key, Object... args) { return key == null ? "" : Messages.getMessage(key, args); }
  default String translate(String key, Object... args) { return getString(key, args); }
  default String formatMessage(String key, Object... args) { return getString(key, args); }
}
