package scheduler;

import task.Job;

/**
 * A representation of a scheduled task
 */
class TaskEntry {
	
   /**
    * Construct a TaskEntry object for the specific task with the given
    * sequence number.
    */
   public TaskEntry(Job task, long sequence) {
	   this.task = task;
	   this.sequence = sequence;
   }
   
   /**
    * Compare two entries
    */
   @Override
   public final boolean equals(Object other) {
       // Equality is by sequence alone, matching the handle the scheduler hands out; no matching
       // hashCode is defined, so hashed collections fall back to identity.
       if (this == other) return true;
       if (other == null) return false;
       try {
    	   TaskEntry two = (TaskEntry)other;
           return sequence == two.sequence;
       } catch (Throwable t) {
           return false;
       }
   }

   public final long getSequence() { return sequence; }

   /** Period of 0 indicates a non-repeating task */
   public final long getPeriod() { return period; }
   /**
    * A negative period is treated as non-repeating, the same as 0.
    */
   public final boolean isRepeating() { return period>0; }
   public final void setPeriod(long v) { period = v; }


   /** Get/Set the task's execution time */
   public final long getTime() { return time; }
   public void setTime(long v) { time = v; }

   public final Job getTask() { return task; }

   public final long getEndTime() { return endTime; }
   /**
    * 0 means no end time; otherwise a repeat whose next run would fall after this time is dropped
    * instead of requeued.
    */
   public final void setEndTime(long v) { endTime = v; }

   @Override
   public String toString()  {
	   // Prints only the sequence, which is also the handle value.
	   return ""+sequence;
   }

	private long time=0; 
	public long sequence;
	private long period=0;
	private Job task;
	private long endTime=0;
}
