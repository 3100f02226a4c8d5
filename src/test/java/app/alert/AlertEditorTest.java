package app.alert;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.databean.AlertListener;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.TickType;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlertEditorTest
{
  @BeforeAll
  static void startFx()
  {
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  static <T> T onFx(Callable<T> c) throws Exception
  {
    FutureTask<T> task=new FutureTask<>(c);
    Platform.runLater(task);
    return task.get(10, TimeUnit.SECONDS);
  }

  @Test
  void anAlertSetInItsEditorGoesOffWhenItsConditionIsMetAndNotBefore() throws Exception
  {
    MWInstrument es=new MWInstrument("AE_ES", InstrumentType.FUTURE, "CME", "USD");
    es.setLocalDataOnly(true);
    es=MWInstrument.create(es);
    LiveTicker ticker=LiveTicker.get(es);
    ticker.update(TickType.LAST_PRICE, 99f);

    // As the chart sets one up at a price: the editor opens on it, OK saves it, and it is registered.
    Alert alert=new Alert(true);
    alert.setInstrument(es);
    alert.setInput(AlertInput.LAST_PRICE.name());
    alert.setCondition(AlertOperator.CROSSES_ABOVE);
    alert.setTargetValue(100);
    alert.setShowAlert(false);
    alert.setPlaySound(false);
    AlertEditor editor=onFx(() -> new AlertEditor(alert, true, true));
    onFx(() -> { editor.getOkButton().fire(); return null; });
    assertFalse(editor.isCancelled());
    assertEquals(AlertInput.LAST_PRICE.name(), alert.getInput());
    assertEquals(100, alert.getTargetValue(), 1e-9);
    assertEquals(AlertOperator.CROSSES_ABOVE, alert.getOperator());

    List<AlertHistory> fired=new CopyOnWriteArrayList<>();
    AlertListener l=new AlertListener() {
      @Override public void onAlertHistoryAdded(Alert a, AlertHistory h) { if (a==alert) fired.add(h); }
    };
    AlertDirectory.addListener(l);
    try {
      AlertDirectory.register(alert);
      ticker.update(TickType.LAST_PRICE, 99.75f);
      assertTrue(fired.isEmpty(), "under the target nothing goes off");
      ticker.update(TickType.LAST_PRICE, 100.25f);
      assertEquals(1, fired.size());
      assertEquals(100.25, fired.get(0).getValue(), 1e-6);
    }
    finally {
      AlertDirectory.removeListener(l);
      AlertDirectory.remove(alert);
    }
  }
}
