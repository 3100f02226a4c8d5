/*
 * Starts the JavaFX toolkit, sets a day volume on a live ticker, then on the FX thread builds an
 * ActiveTickersDialog and reads that ticker's value from the fifth column of its table, expecting
 * the volume back as a whole number.
 */
package dialogs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import javafx.application.Platform;
import javafx.scene.control.TableColumn;

import org.junit.jupiter.api.Test;

/** Configure > Active Tickers shows each live ticker's quote, its day volume among it. */
class ActiveTickersDialogTest
{
  @Test
  void theVolumeColumnShowsTheTickersDayVolume() throws Exception
  {
    CompletableFuture<Void> started = new CompletableFuture<>();
    // Platform.startup throws IllegalStateException when the toolkit already runs, as when another
    // test class started it first, so that case also counts as started.
    try { Platform.startup(() -> started.complete(null)); }
    catch (IllegalStateException alreadyStarted) { started.complete(null); }
    started.get(10, TimeUnit.SECONDS);
    LiveTicker ticker = LiveTicker.get(new MWInstrument("ATV1", Enums.InstrumentType.STOCK, "NYSE", "USD"));
    ticker.setDayVolume(3057101f);
    CompletableFuture<Object> volume = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        TableColumn column = (TableColumn)new ActiveTickersDialog().table.getColumns().get(4);
        volume.complete(column.getCellObservableValue(ticker).getValue());
      } catch (Throwable t) { volume.completeExceptionally(t); }
    });
    assertEquals(3057101L, ((Number)volume.get(20, TimeUnit.SECONDS)).longValue());
  }
}
