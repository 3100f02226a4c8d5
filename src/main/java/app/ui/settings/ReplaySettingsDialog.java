/*
 * Edits the replay settings held by a ReplayBar, with controls filled from the host's settings
 * object. updateControls locks controls while replay is powered, switches between speed factor and
 * fixed delays by the real-delay box, and disables the account controls under the feature lock.
 * The same method enables the OK button and Save Defaults only while the controls differ from the
 * host settings and from the stored defaults, each tested by hasChanges. Update writes the
 * controls into the host's object and closes; Save Defaults writes them into the defaults and
 * stays open.
 */
package app.ui.settings;

import app.chart.ChartFrame;
import app.chart.ReplayBar;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.service.ServiceHome;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class ReplaySettingsDialog extends BaseDialog {
	private ReplaySettings settings;
	private ReplayBar host;

	private ComboBox sourceDataBox;
	private CheckBox generateTicksBox;
	private CheckBox realDelayBox, playTillPriceUpdateBox;
	private Spinner speedFactorSpinner, tickDelaySpinner, barDelaySpinner;
	private ChartLinkButton chartLinkBox;

	private TextField accountIdField;
	private CheckBox includeCommissionBox;
	private ComboBox baseCurrencyBox;
	private Spinner cashBalanceSpinner;

	private Button saveDefaultsButton;

	public ReplaySettingsDialog(ReplayBar host) {
		super(true);
		this.host = host;
		// Update writes into this object from host.getSettings(), and the OK button state is
		// measured against it.
		this.settings = host.getSettings();

		setTitle(translate("TITLE_REPLAY_SETTINGS"));
		setIcon(Icon.REPLAY);
		setMessage("MSG_REPLAY_SETTINGS", 700);

		// After writing the defaults, updateControls recomputes both buttons against the new
		// defaults.
		saveDefaultsButton = createActionButton("BTN_SAVE_DEFAULTS", e -> {
			applySettings(AppSettings.getDefaultReplaySettings());
			updateControls();
		});
		Button updateButton = addButton("BTN_UPDATE", e -> {
			applySettings(settings);
			closeDialog(false);
		});

		setButtons(updateButton, saveDefaultsButton, createCancelButton());

		// Create controls
		List<Enums.ReplayData> replayDataOptions = CollectionUtil.listOf(Enums.ReplayData.BAR, Enums.ReplayData.MINUTE);
		// TICK is offered only when ServiceHome reports tick support; the cast picks the
		// MWInstrument overload for the null argument.
		if(ServiceHome.isTickDataSupported((MWInstrument)null))
			replayDataOptions.add(Enums.ReplayData.TICK);

		sourceDataBox = createComboBox(replayDataOptions, settings.getSourceData());
		generateTicksBox = createCheckBox("LBL_GENERATE_TICKS", settings.isGenerateTicks());
		playTillPriceUpdateBox = createCheckBox("LBL_STEP_UNTIL_PRICE_CHANGE", settings.isPlayTillPriceUpdate());
		realDelayBox = createCheckBox("LBL_REAL_DELAY", settings.isRealDelay());
		// Speed factor runs from 0.01 to 999 in steps of 0.01; both delays run from 0 to 10000 in
		// steps of 1.
		speedFactorSpinner = createDoubleSpinner(settings.getSpeedFactor(), .01, 999, .01);
		tickDelaySpinner = createIntSpinner(settings.getTickDelay(), 0, 10000, 1);
		barDelaySpinner = createIntSpinner(settings.getBarDelay(), 0, 10000, 1);
		String linkText = translate("LBL_LINK_PAGE");
		// The link label names a window when the dock is a ChartFrame, otherwise a page.
		if(host.getChartDock() instanceof ChartFrame)
			linkText = translate("LBL_LINK_WINDOW");
		chartLinkBox = new ChartLinkButton(settings.getChartLink(), linkText);
		chartLinkBox.chartLinkProperty().addListener(e -> onLinkChanged());

		accountIdField = createTextField(settings.getAccountID(), 150, false);
		// The account ID is shown only; applySettings never writes it back.
		accountIdField.setEditable(false);
		baseCurrencyBox = createComboBox(Currency.getAllSymbols(), settings.getBaseCurrency());
		cashBalanceSpinner = createDoubleSpinner(settings.getCashBalance(), 0, 9999999.0, .01);
		cashBalanceSpinner.setPrefWidth(scaled(120));
		includeCommissionBox = createCheckBox("LBL_REPLAY_INCLUDE_COMMISSIONS", settings.isIncludeCommission());

		// Main settings
		GridPane main = createGridPane();
		// The post-increment gives each addRow call the next grid row, 0 through 6.
		int row = 0;
		main.addRow(row++, createLabel("LBL_SOURCE_DATA"), createHBox(sourceDataBox, generateTicksBox));
		main.addRow(row++, createEmptyLabel(""), realDelayBox);
		main.addRow(row++, createEmptyLabel(""), playTillPriceUpdateBox);
		main.addRow(row++, createLabel("LBL_SPEED_FACTOR"), speedFactorSpinner);
		main.addRow(row++, createLabel("LBL_TICK_DELAY"), tickDelaySpinner);
		main.addRow(row++, createLabel("LBL_BAR_DELAY"), barDelaySpinner);
		main.addRow(row++, createLabel("LBL_REPLAY_LINK"), chartLinkBox);

		// Account settings
		GridPane accountPane = createGridPane();
		row = 0;
		// The section label sits in row 0 and spans three columns above the account rows.
		accountPane.add(createSectionLabel("LBL_REPLAY_ACCOUNT"), 0, row++, 3, 1);
		accountPane.addRow(row++, createLabel("LBL_REPLAY_ACCOUNT_ID"), accountIdField);
		accountPane.addRow(row++, createLabel("LBL_BASE_CURRENCY"), baseCurrencyBox);
		accountPane.addRow(row++, createLabel("LBL_CASH_BALANCE"), cashBalanceSpinner);
		accountPane.addRow(row++, createEmptyLabel(""), includeCommissionBox);


		HBox h = new HBox(scaled(20), main, accountPane);
		h.setPadding(insets(10));
		h.setAlignment(Pos.TOP_LEFT);
		setContent(h);
	}

	/** A new link changes which settings differ, so the buttons are refreshed. */
	private void onLinkChanged() {
		updateControls();
	}

	/**
	 * Copies every control into the given object; hasChanges compares the same eleven fields, so a
	 * field added to one needs adding to the other or the buttons stop tracking it.
	 */
	private void applySettings(ReplaySettings s) {
		s.setSourceData((Enums.ReplayData)sourceDataBox.getValue());
		s.setTickDelay(CollectionUtil.toInt(tickDelaySpinner.getValue()));
		s.setSpeedFactor(CollectionUtil.toDouble(speedFactorSpinner.getValue()));
		s.setBarDelay(CollectionUtil.toInt(barDelaySpinner.getValue()));
		s.setGenerateTicks(generateTicksBox.isSelected());
		s.setPlayTillPriceUpdate(playTillPriceUpdateBox.isSelected());
		s.setRealDelay(realDelayBox.isSelected());
		s.setChartLink(chartLinkBox.getChartLink());

		String currency = (String)baseCurrencyBox.getValue();
		if(!CollectionUtil.equal(baseCurrencyBox, s.getBaseCurrency()))
			s.setBaseCurrency(currency);

		s.setCashBalance(CollectionUtil.toDouble(cashBalanceSpinner.getValue()));
		s.setIncludeCommission(includeCommissionBox.isSelected());
	}

	/**
	 * True if any control differs from s; doubles are compared exactly, so a stored speed factor
	 * of 1.0 against a spinner value of 1.5 returns true.
	 */
	private boolean hasChanges(ReplaySettings s) {
		return s.getChartLink() != chartLinkBox.getChartLink() ||
				s.getSourceData() != sourceDataBox.getValue() ||
				s.getTickDelay() != CollectionUtil.toInt(tickDelaySpinner.getValue()) ||
				s.isGenerateTicks() != generateTicksBox.isSelected() ||
				s.isPlayTillPriceUpdate() != playTillPriceUpdateBox.isSelected() ||
				s.isRealDelay() != realDelayBox.isSelected() ||
				s.getSpeedFactor() != CollectionUtil.toDouble(speedFactorSpinner.getValue()) ||
				s.getBarDelay() != CollectionUtil.toInt(barDelaySpinner.getValue()) ||
				!CollectionUtil.equal(s.getBaseCurrency(), baseCurrencyBox.getValue()) ||
				s.getCashBalance() != CollectionUtil.toDouble(cashBalanceSpinner.getValue()) ||
				s.isIncludeCommission() != includeCommissionBox.isSelected();
	}

	@Override
	public void updateControls() {
		super.updateControls();
		Enums.ReplayData sourceData = (Enums.ReplayData)sourceDataBox.getValue();
		// While the host is powered, source data, tick generation and the link cannot be changed.
		sourceDataBox.setDisable(host.isPowered());
		// Tick generation needs a MINUTE or BAR source, so selecting TICK disables it.
		generateTicksBox.setDisable(host.isPowered() || !CollectionUtil.containsAny(sourceData, Enums.ReplayData.MINUTE, Enums.ReplayData.BAR));
		// With real delay on, only the speed factor applies; with it off, the tick and bar delays
		// apply instead.
		speedFactorSpinner.setDisable(!realDelayBox.isSelected());
		tickDelaySpinner.setDisable(realDelayBox.isSelected());
		barDelaySpinner.setDisable(realDelayBox.isSelected());
		chartLinkBox.setDisable(host.isPowered());

		boolean enable = !FeatureFlags.isLocked();
		// The account controls are disabled until a licence unlocks them.
		baseCurrencyBox.setDisable(!enable);
		cashBalanceSpinner.setDisable(!enable);
		includeCommissionBox.setDisable(!enable);

		okButton.setDisable(!hasChanges(settings));
		saveDefaultsButton.setDisable(!hasChanges(AppSettings.getDefaultReplaySettings()));
	}
}
