package com.melsanex.common;

import java.util.Iterator;
import java.util.List;

/**
 * A list's elements from last to first, for a for loop, without copying the list.
 */
class ReversedList implements Iterable
{
  final List items;

  ReversedList(List items)
  {
    this.items = items;
  }

  @Override
  public Iterator iterator()
  {
    return new ReverseIterator(this);
  }
}
