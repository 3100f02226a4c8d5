/*
 * Checks that an instrument saved to a CSV file and read back keeps its source, so ServiceHome
 * still routes its quotes to the connector that registered it.
 */
package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import jalnozo.JalnozoService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The workspace's instruments keep the service they come from across a restart. */
@ExtendWith(RestoreGlobalState.class)
class SavedInstrumentSourceTest
{
  @Test
  void anInstrumentOfTheConnectorSavedAndReadBackTakesItsQuotesFromIt(@TempDir Path dir)
  {
    JalnozoService service=new JalnozoService();
    // Registering gives the service a connection id, and the instrument's source is set to it;
    // RestoreGlobalState unregisters it after the class.
    ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.JALNOZO, null));
    MWInstrument aapl=new MWInstrument("SRC_AAPL", Enums.InstrumentType.STOCK, "NASDAQ", "USD");
    aapl.setSource(service.getConnectionId());
    assertSame(service, ServiceHome.getRealTimeService(aapl));

    File f=new File(dir.toFile(), "instruments.csv");
    MWInstrument.save(f, List.of(aapl));
    // The file must carry the source type, and routing must work again from what was read.
    MWInstrument back=MWInstrument.load(f).get(0);
    assertEquals(Enums.ServiceType.JALNOZO, back.getSourceType());
    assertSame(service, ServiceHome.getRealTimeService(back), "the watch list's instrument after a restart");
  }
}
