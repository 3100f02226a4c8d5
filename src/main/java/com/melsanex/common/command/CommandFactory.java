/*
 * Turns a command name into a new Command: the name is looked up in a properties table read once
 * from the classpath, and the mapped class is built through its no-argument constructor and given
 * that name.
 */
package com.melsanex.common.command;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonMessages;
import com.melsanex.common.MWException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Makes commands by name. The names map to command classes in the resource
 * com/melsanex/common/command/commands.properties (name=class); a name with no class there is an
 * unknown command.
 */
public class CommandFactory
{
  public static Command createCmd(String name) throws MWException
  {
    String className = getCommands().getProperty(name);
    // A blank or absent mapping, such as "foo=" or no "foo" key at all, counts as an unknown
    // command.
    if (CollectionUtil.isBlank(className))
      throw new MWException(CommonMessages.unknownCommandError, name);
    try
    {
      // Any failure here, including a class that is not a Command, is caught below and wrapped.
      Command cmd = (Command)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
      cmd.setName(name);
      return cmd;
    }
    catch (Exception e)
    {
      throw new MWException(e, CommonMessages.createCommandError, name);
    }
  }

  private static synchronized Properties getCommands()
  {
    // The table loads lazily under the class lock; with no resource it stays empty, so every name
    // is unknown.
    if (commands == null)
    {
      commands = new Properties();
      try (InputStream in = CommandFactory.class.getResourceAsStream("commands.properties"))
      {
        if (in != null) commands.load(in);
      }
      catch (Exception e)
      {
        CollectionUtil.logger.warning("CommandFactory::getCommands() " + e.getMessage());
      }
    }
    return commands;
  }

  private static Properties commands = null;
}
