package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlertTest
{
  @Test
  void anAlertGoesOffOnTheTickThatCrossesItsTargetAndNotBefore()
  {
    MWInstrument es = new MWInstrument("AT_ES", InstrumentType.FUTURE, "CME", "USD");
    es.setLocalDataOnly(true);
    es = MWInstrument.create(es);
    LiveTicker ticker = LiveTicker.get(es);
    ticker.update(TickType.LAST_PRICE, 99f);

    List<AlertHistory> fired = new ArrayList<>();
    List<Alert> removed = new ArrayList<>();
    AlertListener l = new AlertListener() {
      @Override public void onAlertHistoryAdded(Alert a, AlertHistory h) { fired.add(h); }
      @Override public void onAlertRemoved(Alert a) { removed.add(a); }
    };
    Alert alert = new Alert(true);
    alert.setInstrument(es);
    alert.setInput(AlertInput.LAST_PRICE.name());
    alert.setCondition(AlertOperator.CROSSES_ABOVE);
    alert.setTargetValue(100);
    alert.setShowAlert(false);
    AlertDirectory.addListener(l);
    try {
      AlertDirectory.register(alert);
      ticker.update(TickType.LAST_PRICE, 99.75f);
      ticker.update(TickType.BID_PRICE, 100.5f);
      assertTrue(fired.isEmpty());

      ticker.update(TickType.LAST_PRICE, 100.25f);
      assertEquals(1, fired.size());
      assertSame(es, fired.get(0).getInstrument());
      assertEquals(100.25, fired.get(0).getValue(), 1e-6);
      assertSame(fired.get(0), AlertDirectory.getHistory().get(0));
      assertTrue(alert.getLastActivated() > 0);
      // It was set to go off once: it leaves the directory and stops watching.
      assertEquals(List.of(alert), removed);
      assertFalse(AlertDirectory.getAll().contains(alert));
      ticker.update(TickType.LAST_PRICE, 99f);
      ticker.update(TickType.LAST_PRICE, 101f);
      assertEquals(1, fired.size());
    }
    finally {
      AlertDirectory.removeListener(l);
      AlertDirectory.remove(alert);
    }
  }
}
