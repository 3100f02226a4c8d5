package studies;

import app.config.StudyConfig;
import app.selsarix.StudyWrapper;

import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A strategy on a chart: a study that also places orders. The chart lists the strategies it runs,
 * shows a panel for each, and resets them together.
 */
public class StrategyStudy extends StudyWrapper
{
  public StrategyStudy(Study study, StudyConfig config, Graph graph)
  {
    super(study, config, graph);
  }

  public StudyConfig getStudyConfig() { return getConfig(); }

  /** The registered info of the strategy: its name, and whether it runs as an overlay. */
  public StudyInfo getHeader() { return getStudyInfo(); }

  /** Starts the strategy over: its orders and state are reset and its values recomputed. */
  public void reset() { resetStrategy(); }
}
