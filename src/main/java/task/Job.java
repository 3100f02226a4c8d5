package task;

import com.melsanex.common.MWException;

/**
 * A unit of work that a scheduler or queue runs; execute may fail with an MWException.
 */
public interface Job {
	public void execute() throws MWException;
}
