package app.fenlabex;

/** Reads the level 2 feed's lines (depth) on a thread of its own until its socket closes. */
class Level2Reader implements Runnable
{
  private final FenlaBexListener listener;

  Level2Reader(FenlaBexListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    listener.readLevel2Data2();
  }
}
