package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.listeners.PositionListener;

import com.melsanex.platform.common.Enums.InstrumentType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DirectoryTest
{
  @Test
  void positionsAreAddedFoundAndRemovedAndTheListenersTold()
  {
    List<String> calls = new ArrayList<>();
    PositionListener l = new PositionListener() {
      @Override public void addPosition(Position p) { calls.add("add " + p.getId()); }
      @Override public void updatePosition(Position p) { calls.add("update " + p.getId()); }
      @Override public void removePosition(Position p) { calls.add("remove " + p.getId()); }
    };
    MWInstrument cl = MWInstrument.create(new MWInstrument("DT_CL", InstrumentType.FUTURE, "NYMEX", "USD"));
    PositionDirectory.addListener(l);
    try {
      Position p = new Position("DT1", "DA", null, LiveTicker.get(cl), true);
      p.fill(3, 70f);
      PositionDirectory.created(p);
      assertSame(p, PositionDirectory.find("DT1"));
      assertSame(p, PositionDirectory.findByInstrument(cl, "DA"));
      assertEquals(3f, PositionDirectory.getPosition(cl, new Account("DA")));

      PositionDirectory.updated(p);
      PositionDirectory.remove(p);
      assertNull(PositionDirectory.find("DT1"));
      // A second remove finds nothing and tells nobody.
      PositionDirectory.remove(p);
      assertEquals(List.of("add DT1", "update DT1", "remove DT1"), calls);
    }
    finally { PositionDirectory.removeListener(l); }
  }

}
