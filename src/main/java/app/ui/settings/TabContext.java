package app.ui.settings;

import app.window.DialogHelper;

import com.melsanex.platform.ui.draw.CompositeGraph;

/** What hosts the chart settings tabs: the chart being edited and the messages of the dialog. */
public interface TabContext extends DialogHelper {
  CompositeGraph getGraph();
}
