package app.config;

import java.util.Objects;

import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.sdk.common.BarSize;

/** On which bar sizes a figure shows: all of them, or those equal to, above or below one bar size. */
public interface VisibilityRule
{
  Visibility getVisibility();
  BarSize getBarSize();

  /** The bar size the rule compares with. */
  default BarSize getSize() { return getBarSize(); }

  default String getLabel() { return getVisibility().getLabel(getBarSize()); }

  /** Whether the rule is this one (the bar size only counts when the rule is not ALL). */
  default boolean matches(Visibility vis, BarSize size)
  {
    return getVisibility() == vis && (vis == Visibility.ALL || Objects.equals(getBarSize(), size));
  }
}
