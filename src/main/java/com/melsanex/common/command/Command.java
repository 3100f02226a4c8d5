package com.melsanex.common.command;

import com.melsanex.common.MWException;

/**
 * A named unit of work with parameters, made by {@link CommandFactory}, run against a data
 * source.
 */
public interface Command
{
  public Object execute() throws MWException;

  public String getDataSource();
  public void setDataSource(String source);

  public String getName();
  public void setName(String value);

  public void setParameter(String key, Object value);

  /** Adds the next positional parameter. */
  public void addParam(Object value);

  /** The parameters that must be set before the command runs, or null. */
  public String[] getRequiredParams();
}
