package action;

import app.util.Destroyable;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * A boolean an action is enabled or selected by, worked out from what it watches: refresh sets it
 * again, destroy stops the watching.
 */
public abstract class BaseBinding extends SimpleBooleanProperty implements Destroyable
{
  public abstract void refresh();

  @Override
  public abstract void destroy();
}
