package com.melsanex.platform.databean.ofa;

import java.util.ArrayList;
import java.util.List;

/** The profit or stop steps of a strategy, in order. A strategy keeps its own copy. */
public class TargetList<T> implements Cloneable
{
  public TargetList() {}

  public TargetList(List<T> targets) { this.targets.addAll(targets); }

  public List<T> getTargets() { return targets; }

  @Override
  public TargetList<T> clone() { return new TargetList<>(targets); }

  private final List<T> targets = new ArrayList<>();
}
