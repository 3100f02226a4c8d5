package com.melsanex.platform.service;

import app.license.AppSettings;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The connectors: for each service type a workspace may connect to, the class of its connector,
 * made by its no-arg constructor and looked up by name (so the table may name a connector that is
 * not in the build; a workspace offers only the types whose class loads), and the server it
 * reaches unless the setting server.TYPE in melsanex.properties gives another: the stand-in of
 * that service on this machine. A setting given empty leaves the connector its own host. A row may
 * name a definition instead of a connector (CALTAREX): a workspace of that type has its instruments
 * and watch lists and no server.
 */
public class ConnectorTable
{
  private ConnectorTable()
  {
  }

  private static final Map<ServiceType, String[]> ROWS=new EnumMap<>(ServiceType.class);

  static
  {
    row("ib.InteractiveBrokersService", "localhost:8741", ServiceType.IB, ServiceType.MEINTRADE);
    row("cqg.service.CqgService", "ws://localhost:8742", ServiceType.CQG, ServiceType.AMP_CQG, ServiceType.DORMAN_CQG, ServiceType.DAW_CQG);
    row("app.tda.TDAService", "http://localhost:8743", ServiceType.TDA);
    row("fxcmservice.Session2", "http://localhost:8744", ServiceType.FXCM);
    row("com.melsanex.platform.service.rithmic.RithmicService", "localhost:8745", ServiceType.RITHMIC);
    row("app.oec.OECService", "localhost:8746", ServiceType.OEC, ServiceType.STAGE5_OEC);
    row("cityindex.CityIndexService", "http://localhost:8747", ServiceType.FOREX);
    row("truedata.TrueDataService", "http://localhost:8749", ServiceType.TRUEDATA);
    row("gdf.GdfService", "ws://localhost:8750", ServiceType.GLOBAL_DATA_FEEDS);
    row("barchart.ChartFeed", "localhost:8751", ServiceType.BARCHART);
    row("app.ralnobex.RalnoBexService", "http://localhost:8752", ServiceType.TRADE_STATION);
    row("app.fenlabex.FenlaBexService", "localhost:5009,localhost:9200", ServiceType.FENLABEX);
    row("zalvadex.ZalvadexService", "http://localhost:8753", ServiceType.ZALVADEX);
    row("tordaria.TordaRiaService", "http://localhost:8754", ServiceType.DRIVE_WEALTH);
    row("jalnozo.JalnozoService", "http://localhost:8755", ServiceType.JALNOZO);
    row("caltarex.CaltaRexService", "", ServiceType.CALTAREX);
  }

  private static void row(String className, String server, ServiceType... types)
  {
    for (ServiceType t : types) ROWS.put(t, new String[] { className, server });
  }

  /** The class name of a type's connector; null when the table has none. */
  public static String getClassName(ServiceType type)
  {
    String[] row=ROWS.get(type);
    return row==null ? null : row[0];
  }

  /** The server a type's connector reaches when no setting names one. */
  public static String getDefaultServer(ServiceType type)
  {
    String[] row=ROWS.get(type);
    return row==null ? "" : row[1];
  }

  /**
   * The server of a type's connections: the setting server.TYPE, or the table's default when it is
   * absent; empty when the setting is empty (the connector then uses its own host).
   */
  public static String getServer(ServiceType type)
  {
    return AppSettings.getServer(type.name(), getDefaultServer(type));
  }

  /** The service types whose connector is in the build, in the order of Enums.ServiceType. */
  public static List<ServiceType> getServiceTypes()
  {
    List<ServiceType> list=new ArrayList<>();
    for (ServiceType t : ROWS.keySet())
    {
      try
      {
        Class.forName(getClassName(t), false, ConnectorTable.class.getClassLoader());
        list.add(t);
      }
      catch (ClassNotFoundException|LinkageError e)
      {
      }
    }
    return list;
  }

  /**
   * The definition of a type whose row names a definition (a ServiceDefinition) rather than a connector:
   * CALTAREX, a service described by its instruments and watch lists alone; null for the others.
   */
  public static ServiceDefinition createDefinition(ServiceType type)
  {
    try
    {
      Class<?> c=Class.forName(getClassName(type));
      return ServiceDefinition.class.isAssignableFrom(c) ? (ServiceDefinition)c.getDeclaredConstructor().newInstance() : null;
    }
    catch (Exception|LinkageError e)
    {
      return null;
    }
  }

  /** A new connector of the type; E_CONNECTION_FAILED when the table has none or it cannot be made. */
  public static BrokerService create(ServiceType type) throws MWException
  {
    try
    {
      return (BrokerService)Class.forName(getClassName(type)).getDeclaredConstructor().newInstance();
    }
    catch (Exception|LinkageError e)
    {
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, type+": "+e);
    }
  }
}
