package support;

/** Run when the program has been idle a while (the user away, the machine asleep). */
public interface IdleListener extends Runnable
{
}
