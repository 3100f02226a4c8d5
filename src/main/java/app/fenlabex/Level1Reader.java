package app.fenlabex;

/** Reads the level 1 feed's lines on a thread of its own until its socket closes. */
class Level1Reader implements Runnable
{
  private final FenlaBexListener listener;

  Level1Reader(FenlaBexListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    listener.readLevel1Data2();
  }
}
