package app.config;

/**
 * A ratio shown on an Elliott wave (a price or time target measured from other waves): enabled
 * when it is drawn, locked when the user pinned it (so choosing another ratio of its group does
 * not switch it off), visible while it is highlighted.
 */
public abstract class RatioBase
{
  private boolean enabled = true;
  private boolean locked = false;
  private boolean visible = false;

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isLocked() { return locked; }
  public void setLocked(boolean locked) { this.locked = locked; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }

  /** Whether the ratio is drawn (its menu item is checked). */
  public boolean isSelected() { return enabled; }

  /** Whether the ratio is drawn and pinned, so stepping through its group passes over it. */
  public boolean isSet() { return enabled && locked; }

  /** The enum constant of the ratio. */
  public abstract Enum getKey();

  @Override
  public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((RatioBase)o).getKey() == getKey(); }

  @Override
  public int hashCode() { return getKey() == null ? 0 : getKey().hashCode(); }
}
