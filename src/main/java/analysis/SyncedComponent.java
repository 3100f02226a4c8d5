package analysis;

/**
 * A component kept in step with a study's values from a start time on: the chart loads bars back
 * to that start so the component can be computed.
 */
public interface SyncedComponent
{
  /** Whether the component follows the study at all. */
  boolean isSynchronized();
  /** When the component last synchronized. */
  long getSyncTime();
  /** The time of the first bar the component needs. */
  long getStartTime();
}
