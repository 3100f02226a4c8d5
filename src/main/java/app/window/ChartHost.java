package app.window;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A window or panel that shows an instrument and can join a chart link group; linked hosts follow
 * each other's instrument and bar size. Open hosts register here while they are shown.
 */
public interface ChartHost
{
  Enums.ChartLink getChartLink();
  void setChartLink(Enums.ChartLink link);

  /** A host without bars ignores a bar size change. */
  default void setBarSize(BarSize barSize) {}

  static void register(ChartHost host) { Hosts.add(host); }
  static void unregister(ChartHost host) { Hosts.remove(host); }

  /** The link groups the registered hosts are in, in the links' order. */
  static List<Enums.ChartLink> getChartLinks()
  {
    Set<Enums.ChartLink> links = EnumSet.noneOf(Enums.ChartLink.class);
    for (ChartHost h : Hosts.all()) if (h.getChartLink() != null) links.add(h.getChartLink());
    return new ArrayList<>(links);
  }

  /** The registered hosts. */
  final class Hosts
  {
    private static final List<ChartHost> hosts = new ArrayList<>();

    private Hosts() {}

    static synchronized void add(ChartHost h) { if (!hosts.contains(h)) hosts.add(h); }
    static synchronized void remove(ChartHost h) { hosts.remove(h); }
    static synchronized List<ChartHost> all() { return new ArrayList<>(hosts); }
  }
}
