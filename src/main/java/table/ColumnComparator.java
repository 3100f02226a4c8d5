package table;

import java.util.Comparator;

/**
 * Sorts the values of an order table column: numbers by value, dates and other comparable values
 * in their order, text without case; empty values last.
 */
public class ColumnComparator implements Comparator {

  @Override
  public int compare(Object a, Object b) {
    if (a==null || b==null) return a==null ? (b==null ? 0 : 1) : -1;
    if (a instanceof Number && b instanceof Number) return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
    if (a instanceof String || b instanceof String || !(a instanceof Comparable) || a.getClass()!=b.getClass()) {
      return a.toString().compareToIgnoreCase(b.toString());
    }
    return ((Comparable)a).compareTo(b);
  }
}
