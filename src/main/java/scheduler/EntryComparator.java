package scheduler;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A comparator for sorting TaskEntry objects into the queue (by time then
 * sequence number).
 */
class EntryComparator implements Serializable, Comparator {

   /**
    * Compare two TaskEntry objects
    */
   public final int compareEntries(TaskEntry one, TaskEntry two) {
       if (one == two) return 0;
       // Nulls sort after every entry.
       if (one == null) return 1;
       if (two == null) return -1;
	   long stime1 = one.getTime();
	   long stime2 = two.getTime();
	   if (stime1 < stime2) return -1;
	   if (stime1 > stime2) return 1;
	   // Ties in time fall back to sequence, giving first-scheduled-first-run order; this never
	   // returns 0 for distinct entries, so a sorted set keeps entries with equal times.
	   if (one.getSequence() < two.getSequence()) return -1;  // if they are the same time 
       return 1;
   }
   
   
	@Override
	public int compare(Object one, Object two) { return compareEntries( (TaskEntry)one, (TaskEntry)two); }
}
