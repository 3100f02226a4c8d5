package util;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/** Runs a command line (split at white space) and waits for it. */
public class ShellCommand
{
  /** The command's exit code; -1 when it could not be started or was interrupted. */
  public int execute(String commandLine)
  {
    StringTokenizer st = new StringTokenizer(commandLine);
    String[] cmd = new String[st.countTokens()];
    for (int i = 0; i < cmd.length; i++) cmd[i] = st.nextToken();
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // Read the output away so a chatty command can't block on a full pipe.
      try (InputStream in = p.getInputStream()) { in.transferTo(java.io.OutputStream.nullOutputStream()); }
      return p.waitFor();
    }
    catch (IOException e) {
      return -1;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }
}
