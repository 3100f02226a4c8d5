package app.orders;

/** A panel showing a strategy's orders and position, brought up to date when they change. */
public interface OrderPanel
{
  void update();

  default void refresh() { update(); }
}
