package app.ui.settings;

import app.config.OverlaySettings;
import app.window.LinkedWindow;

import javafx.stage.Stage;

/** Adds an instrument overlay with the given settings to the chart of the window. */
public class NewOverlayDialog extends OverlaySettingsDialog {

	public NewOverlayDialog(Stage window, OverlaySettings settings) {
		super(((LinkedWindow)window).getChart().getGraph().getMainGraph(), settings, true);
	}
}
