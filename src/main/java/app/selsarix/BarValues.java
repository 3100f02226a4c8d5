package app.selsarix;

/**
 * The values a data series holds for one bar: number slots, other value slots and flags, each
 * indexed by the slot number of its key, and whether the bar's values are final.
 */
class BarValues
{
  boolean complete;
  double[] doubles;
  Object[] values;
  boolean[] flags;
}
