package app.selsarix;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.license.License;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.ContractSettings;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.study.StudyBase.Signals;
import com.melsanex.platform.ui.draw.Graph;

import ib.InteractiveBrokersService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.IbGateway;
import standin.Market;

/** Strategies on a chart of the IB connector's instrument, trading on its stand-in gateway over the sample market. */
@ExtendWith(RestoreGlobalState.class)
class StrategyTradingTest
{
  static Market market;
  static IbGateway gateway;
  static ContractSettings cs;
  static InteractiveBrokersService service;

  @BeforeAll
  static void connect() throws Exception
  {
    ChartFx.start();
    setTradeLicence();
    market = Market.sample();
    market.setStepMillis(50);
    market.start();
    gateway = IbGateway.start(market, 0);
    service = new InteractiveBrokersService();
    ConnectionInfo info = new ConnectionInfo(ServiceType.IB, "strategy-test");
    info.setServer("localhost:" + gateway.port());
    cs = ServiceHome.register(service, info);
    assertTrue(ServiceHome.connect(cs));
  }

  @AfterAll
  static void disconnect() throws Exception
  {
    ServiceHome.unregister(cs);
    gateway.stop();
    market.stop();
    License.setCurrent(null);
  }

  /** A chart of the symbol's daily bars. */
  static ChartFrame chart(String symbol) throws Exception
  {
    MWInstrument instr = MWInstrument.create(service.findInstrument(symbol, InstrumentType.STOCK, null, null));
    return ChartFx.open(instr, BarSize.getBarSize(1440));
  }

  @Test
  void anActivatedStrategysSignalReachesTheGateway() throws Exception
  {
    ChartFrame frame = chart("MSFT");
    Graph g = frame.getChart().getGraph().getMainGraph();
    StudyWrapper sw = ChartFx.fx(() -> {
      StudyWrapper s = StudyFactory.createInstance(StudyFactory.getStudyInfo("com.melsanex", "ID_STRATEGY_A"), g);
      g.addFigure(s);
      return s;
    });
    ChartFx.waitFor(() -> sw.getMainSeries() != null && sw.getMainSeries().hasData());
    String account = ServiceHome.getDefaultAccountIdForInstrument(sw.getPrimaryInstrument());
    int before = market.orders(account).size();
    ChartFx.fx(() -> { sw.activateStrategy(); sw.queueSignal(Signals.BUY); sw.barClosed(null); return null; });
    waitFor("the strategy's buy at the gateway", () -> market.orders(account).size() > before);
    Market.Order o = market.orders(account).get(before);
    assertEquals("MSFT", o.symbol());
    assertEquals(Market.Side.BUY, o.side());
    assertEquals(1, o.quantity());
    ChartFx.close(frame);
  }
}
