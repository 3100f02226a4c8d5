package app.chart2;

import java.util.List;

import app.selsarix.InstrumentOverlay;
import app.selsarix.StudyWrapper2;

import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A value offered on a price graph: a quote field, a bar input of the chart (or of an instrument
 * overlay), or an exported value of a study.
 */
public class PriceValue extends ValueSource
{
  private BarInput barInput;
  private String overlayKey;
  private Object studyId;
  private ValueDescriptor descriptor;
  private Graph graph;

  public PriceValue(AlertInput input)
  {
    super(input);
  }

  public PriceValue(BarInput input)
  {
    this(input, (String)null);
  }

  /** A bar input of the instrument overlay with the key (or of the chart when the key is null). */
  public PriceValue(BarInput input, String overlayKey)
  {
    this.barInput = input;
    this.overlayKey = overlayKey;
    this.key = overlayKey == null ? input.name() : overlayKey + ":" + input.name();
  }

  /** An exported value of the study with the id. */
  public PriceValue(Object studyId, ValueDescriptor descriptor)
  {
    this.studyId = studyId;
    this.descriptor = descriptor;
    this.key = descriptor.getKeyAsString() + ":" + studyId; // "name:studyId", as the graph fires study values
  }

  public void setGraph(Graph graph) { this.graph = graph; }

  /** The graph of a study value or bar input (an alert on it belongs to that chart); none for a quote field. */
  @Override
  public Object getOwner() { return graph; }
  public ValueDescriptor getDescriptor() { return descriptor; }
  public BarInput getBarInput() { return barInput; }

  /** The key the study value is also known by: its value name alone. */
  public String getAlternateKey() { return descriptor == null ? key : descriptor.getKeyAsString(); }

  @Override
  public String getName() { return descriptor != null ? descriptor.getLabel() : super.getName(); }

  @Override
  public MWInstrument getInstrument()
  {
    InstrumentOverlay o = overlay(graph);
    return o == null ? null : o.getSettings().getInstrument();
  }

  private InstrumentOverlay overlay(Graph g)
  {
    if (overlayKey == null || g == null) return null;
    return g.getInstrumentOverlay(overlayKey);
  }

  @Override
  public StudyWrapper2 getStudyWrapper(Graph g)
  {
    if (studyId == null || g == null) return null;
    for (Object f : g.getChartFigures()) {
      if (f instanceof StudyWrapper2 && studyId.equals(((StudyWrapper2)f).getValueId())) return (StudyWrapper2)f;
    }
    return null;
  }

  @Override
  public Object getValueAt(Graph g, int index)
  {
    if (g == null) return null;
    if (barInput != null) {
      InstrumentOverlay o = overlay(g);
      List<Bar> bars = o != null ? o.getBars() : overlayKey != null || g.getBarSeries() == null ? null : g.getBarSeries().getBars();
      return valueOf(barAt(bars, index), barInput);
    }
    if (descriptor != null) {
      StudyWrapper2 sw = getStudyWrapper(g);
      return sw == null ? null : sw.getValueAt(descriptor.getKeyAsString(), index);
    }
    return super.getValueAt(g, index);
  }

  @Override
  public Object getValue(Graph g)
  {
    if (barInput == null && descriptor == null) return super.getValue(g);
    int last = g == null || g.getBarSeries() == null ? -1 : g.getBarSeries().getLoadedBars() - 1;
    Object v = getValueAt(g, last);
    // a live service's last bar is still forming: a study computes it only with bar updates on
    StudyWrapper2 sw = v == null ? getStudyWrapper(g) : null;
    if (sw != null && sw.getMainSeries() != null && !sw.getMainSeries().isBarComplete(last)) v = getValueAt(g, last - 1);
    return v;
  }
}
