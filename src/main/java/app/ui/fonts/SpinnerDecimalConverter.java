package app.ui.fonts;

import com.melsanex.common.ui.util.ValueConverterFX;

/**
 * The converter for decimal spinners: as many decimals as the step has (see ValueConverterFX).
 */
class SpinnerDecimalConverter extends ValueConverterFX
{
  SpinnerDecimalConverter(double step)
  {
    super(step);
  }
}
