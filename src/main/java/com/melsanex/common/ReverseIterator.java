/*
 * Walks a ReversedList's items from last to first by stepping a ListIterator backwards.
 */
package com.melsanex.common;

import java.util.Iterator;
import java.util.ListIterator;

class ReverseIterator implements Iterator
{
    final ReversedList list;
    ListIterator cursor;

    ReverseIterator(ReversedList list)
    {
        this.list = list;
        // Starting the cursor at size() makes the first next() return the last item. remove
        // deletes the item most recently returned.
        cursor = list.items.listIterator(list.items.size());
    }

    @Override
    public boolean hasNext()
    {
        return cursor.hasPrevious();
    }

    @Override
    public Object next()
    {
        return cursor.previous();
    }

    @Override
    public void remove()
    {
        cursor.remove();
    }
}
