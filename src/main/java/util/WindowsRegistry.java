package util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads values the programs this one works beside keep in the Windows registry. */
public class WindowsRegistry
{
  /**
   * The whole number the registry holds under the current user's key, as a REG_DWORD or a text;
   * the default when there is no such value, it is not a number, or this is not Windows.
   */
  public static int readRegistryInt(String key, String name, int defaultValue)
  {
    if (!System.getProperty("os.name", "").startsWith("Windows")) return defaultValue;
    try {
      Process p = new ProcessBuilder("reg", "query", "HKCU\\" + key, "/v", name).redirectErrorStream(true).start();
      String out;
      try (InputStream in = p.getInputStream()) { out = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
      if (p.waitFor() != 0) return defaultValue;
      // a line "    Level1Port    REG_DWORD    0x1391"
      for (String line : out.split("\\R")) {
        String[] f = line.trim().split("\\s+");
        if (f.length < 3 || !f[0].equalsIgnoreCase(name)) continue;
        String v = f[f.length - 1];
        return v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v);
      }
    }
    catch (IOException | RuntimeException e) {
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return defaultValue;
  }
}
