package com.melsanex.platform.databean;

/** A namespace of studies, named as the studies' headers name it. */
public class StudyNamespace
{
  public StudyNamespace(String name) { this.name = name; }

  public String getName() { return name; }

  @Override
  public boolean equals(Object o) { return o instanceof StudyNamespace && java.util.Objects.equals(name, ((StudyNamespace) o).name); }

  @Override
  public int hashCode() { return name == null ? 0 : name.hashCode(); }

  @Override
  public String toString() { return name; }

  private final String name;
}
