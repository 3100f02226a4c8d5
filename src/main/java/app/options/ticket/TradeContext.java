package app.options.ticket;

import java.util.List;

import com.melsanex.platform.databean.MWInstrument;

import javafx.scene.Scene;

/**
 * The view an options order ticket is opened from (an option chain): the underlying symbol and
 * instrument, the expiries it lists and the date format it shows them in.
 */
public interface TradeContext {

  /** The scene of the view; the ticket is owned by its window. */
  Scene getScene();

  String getSymbol();

  /** The underlying instrument, or null when it is not known. */
  MWInstrument getUnderlying();

  /** The expiry times (Long) the view lists. */
  List getExpiries();

  /** The pattern expiry dates are written in. */
  String getDateFormat();

  /** Whether expiries are matched to the time of day rather than to the date. */
  boolean matchExpiryTime();
}
