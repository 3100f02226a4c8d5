/*
 * Checks ConnectorTable's server lookup from melsanex.properties under a temporary home, and that
 * ServiceHome.registerService, for a service with no connector, fails and leaves no service
 * registered.
 */
package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.*;

import app.license.AppSettings;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Workspace;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorTableTest
{
  @TempDir
  Path home;

  @Test
  void theServerSettingOverridesTheDefaultAndGivenEmptyLeavesTheConnectorItsOwnHost() throws Exception
  {
    String old=System.getProperty("melsanex.home");
    System.setProperty("melsanex.home", home.toString());
    try
    {
      // A server.<service> key overrides the default, an empty value comes back as an empty
      // string, and a service with no key gets the default.
      Files.writeString(home.resolve("melsanex.properties"), "server.DRIVE_WEALTH=http://localhost:9123\nserver.JALNOZO=\n");
      AppSettings.loadSettings();
      assertEquals("http://localhost:9123", ConnectorTable.getServer(ServiceType.DRIVE_WEALTH));
      assertEquals("", ConnectorTable.getServer(ServiceType.JALNOZO));
      assertEquals("ws://localhost:8742", ConnectorTable.getServer(ServiceType.DAW_CQG), "absent: the default, shared by the CQG brokers");
    }
    finally
    {
      if (old==null) System.clearProperty("melsanex.home"); else System.setProperty("melsanex.home", old);
    }
  }

  @Test
  void theStartDropsAnEarlierConnectionAndRegistersNothingForAServiceWithoutConnector()
  {
    ServiceHome.register(new ServiceHomeTest.FailingService(ServiceHomeTest.session()), new ConnectionInfo(ServiceType.IB, "earlier"));
    Workspace ws=new Workspace("NoConnector");
    ws.setService(ServiceType.GOOGLE);
    // The GOOGLE workspace has no connector, so registration fails with E_CONNECTION_FAILED, and
    // the IB connection registered before it is gone as well.
    MWException ex=assertThrows(MWException.class, () -> ServiceHome.registerService(ws));
    assertTrue(ex.isError(ErrorCodes.E_CONNECTION_FAILED));
    assertTrue(ServiceHome.getServices().isEmpty());
  }
}
