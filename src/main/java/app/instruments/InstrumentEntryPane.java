/*
 * Lets the user enter an instrument search: a symbol or description, plus type, exchange, currency
 * and, for option types, expiration, strike and call/put choices. createControls builds the
 * controls and wires listeners, and layoutGrid rebuilds the grid whenever the type changes.
 * Choosing an option type and giving a symbol loads expirations on a background task, and picking
 * an expiration loads strikes the same way. Both loads disable every field until the UI thread
 * puts the results into the combo boxes. The getters turn combo box values into search criteria,
 * returning null for prompt and "All" entries.
 */
package app.instruments;

import app.window.DecoratedStage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.service.BrokerService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;

import app.ui.fonts.UIUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class InstrumentEntryPane extends BrokerSearchPane {
	protected Button searchButton;
	protected TextField symbolField;
	protected TextField descriptionField;
	protected ComboBox currencyBox;
	protected ComboBox exchangeBox;
	protected ComboBox typeBox;
	protected ComboBox expirationBox;
	protected ComboBox strikeBox;
	protected ComboBox optionTypeBox;

	public InstrumentEntryPane(BrokerService broker) {
		super(broker);		
	}

	public InstrumentEntryPane(BrokerService broker, String brokerName) {
		super(broker, brokerName);
	}

	@Override
	public void focusInput() {
		symbolField.requestFocus();
	}

	protected boolean allowAllTypes() {
		return true;
	}

	@Override
	protected void createControls() {
		// Subclasses that return false from allowAllTypes get a type selector without the "All"
		// entry.
		typeBox = allowAllTypes() ? createSelectorWithAll(getTypeChoices(), getString("LBL_ALL")) : createSelector(getTypeChoices());	
		typeBox.setPrefWidth(scaledWidth(150));
		
		symbolField = createTextField("", 180, false);

		currencyBox = createSelectorWithAll(Currency.getAllSymbols(), getString("LBL_ALL"));

		descriptionField = createTextField("", 250, false);
		exchangeBox = createSelectorWithAll(Exchange.getAll(), getString("LBL_ALL"));
		exchangeBox.setMaxWidth(scaledWidth(250));
		exchangeBox.setPrefWidth(scaledWidth(120));

		optionTypeBox = createEnumSelector(Enums.OptionType.values(), getString("LBL_ALL"));   

		expirationBox = createPromptSelector(getString("LBL_SELECT_EXPIRATION"));   
		strikeBox =createPromptSelector(getString("LBL_SELECT_STRIKE"));   

		searchButton = createSearchButton();

		attachField(symbolField);
		attachField(descriptionField);

		// A type change rebuilds the grid, since option types use a two-row layout. Results are
		// cleared when switching to an option type or away from one, so rows from the other kind
		// of search are not left showing. While the inherited updating flag is set, the listener
		// returns early and does nothing.
		typeBox.valueProperty().addListener((v, oldValue, newValue) -> {
			if (updating) return;

			Enums.InstrumentType type = getInstrumentType();
			updateForType(type);
			layoutGrid();
			afterTypeChange(type);
			if (type != null && type.isOption()) {
				resultList.getItems().clear();
				loadExpirations();
				focusInput();
			}
			else {
				if (oldValue instanceof Enums.InstrumentType && ((Enums.InstrumentType) oldValue).isOption())
					resultList.getItems().clear();
				focusInput();
			}
		});

		expirationBox.valueProperty().addListener((v, oldValue, newValue) -> {
			if (updating) return;

			loadStrikes();
		});

		// Reloads expirations when the symbol field loses focus, or gains it while empty.
		// loadExpirations itself skips an empty symbol or an unchanged key.
		symbolField.focusedProperty().addListener((v, oldValue, newValue) -> {
			// nothing to load while the field has focus and holds text
			if (symbolField.isFocused() && !CollectionUtil.isTrue(CollectionUtil.isEmpty(symbolField.getText())))
				return;
			Enums.InstrumentType type = getInstrumentType(); 
			if (type != null && type.isOption()) 
				loadExpirations();
		});
	}

	/**
	 * Option and future searches take the underlying's symbol, so the label changes to match.
	 */
	protected String getSymbolLabel() {
		Enums.InstrumentType type = getInstrumentType();
		if (type != null && (type.isOption() || type == Enums.InstrumentType.FUTURE))
			return getString("LBL_UNDERLYING");
		else return getString("LBL_SYMBOL");
	}

	@Override
	protected void layoutGrid() {
		Enums.InstrumentType type = getInstrumentType();

		GridPane g = new GridPane();
		g.setHgap(UIUtil.getLargeSpacing());
		g.setVgap(UIUtil.getSmallSpacing());
		g.setAlignment(Pos.CENTER_LEFT);

		gridContainer.getChildren().setAll(g);
		int row, col;

		// In the option layout, typeBox spans three columns so the first row lines up with the
		// seven-cell second row.
		if (type != null && type.isOption() && isTypeVisible()) {
			row = 0;
			col = 0;
			g.add(createLabel(getSymbolLabel()), col++, row);
			g.add(symbolField, col++, row);
			g.add(createLabel("LBL_TYPE"), col++, row);
			GridPane.setColumnSpan(typeBox, 3);
			g.add(typeBox, col++, row);

			row++;
			col = 0;
			g.add(createLabel("LBL_EXPIRATION"), col++, row);
			g.add(expirationBox, col++, row);
			g.add(createLabel("LBL_STRIKE"), col++, row);
			g.add(strikeBox, col++, row);
			g.add(createLabel("LBL_CALL"), col++, row);
			g.add(optionTypeBox, col++, row);
			g.add(searchButton, col++, row);
		}
		else {
			row = 0;
			col = 0;
			g.add(createLabel(getSymbolLabel()), col++, row);
			g.add(symbolField, col++, row);

			if (isTypeVisible()) {
				g.add(createLabel("LBL_TYPE"), col++, row);
				GridPane.setColumnSpan(typeBox, 1);
				g.add(typeBox, col++, row);
			}

			if (isExchangeVisible()) {
				g.add(createLabel("LBL_EXCHANGE"), col++, row);
				g.add(exchangeBox, col++, row);
			}

			// The currency selector is hidden for CASH even when currencies are visible.
			if (isCurrencyVisible() && type != Enums.InstrumentType.CASH) {
				g.add(createLabel("LBL_CURRENCY"), col++, row);
				g.add(currencyBox, col++, row);
			}
			GridPane.setColumnSpan(searchButton, 2);

			// Each label and control pair uses two columns. With symbol, type, exchange and
			// currency all shown, col reaches 8, which is more than 6, so the search button moves
			// to a second row. With only symbol, type and exchange, col is 6 and the button stays
			// at column 6 of the first row.
			if (col > 6 || isDescriptionVisible()) {
				row++;
				col = 0;
				if (isDescriptionVisible()) {
					g.add(createLabel("LBL_DESCRIPTION"), col++, row);
					GridPane.setColumnSpan(descriptionField, 3);
					g.add(descriptionField, col++, row);
					// Skips the two extra columns spanned by descriptionField, so the search
					// button lands at column 4.
					col++;
					col++;
				}
				g.add(searchButton, col, row);
			}
			else {
				if (col == 0) col = 1;
				g.add(searchButton, col, row);
			}
		}
	}

	private void loadExpirations() {
		String symbol = CollectionUtil.trim(symbolField.getText());
		// getUserData holds the symbol, type and exchange whose expirations were last loaded. This
		// check skips a reload for the same combination, so focus changes do not refetch.
		String key = symbol + "|" + getInstrumentType() + "|" + getExchangeSymbol();
		if (CollectionUtil.isEmpty(symbol) || CollectionUtil.areEqual(key, expirationBox.getUserData())) return;

		// startBusy and setFieldsEnabled(false) are undone in the finally block on the FX thread.
		// This runs even when the service call throws.
		DecoratedStage dialog = (DecoratedStage)UIUtil.getActiveStage();
		dialog.startBusy();
		setFieldsEnabled(false);
		CommonContext.addTask(() -> {
			try {
				List expirations = service.getExpirations(symbol, getInstrumentType(), getExchangeSymbol());
				UIUtil.runOnFxThread(() -> {
					SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
					// Index 0 is always the prompt string, and selecting it makes getExpiration
					// return null because it is not a NameValuePair.
					expirationBox.getItems().setAll(getString("LBL_SELECT_EXPIRATION"));
					if (!CollectionUtil.isNullOrEmpty(expirations)) {
						for (Iterator it = expirations.iterator(); it.hasNext();) {
							Long e = (Long) it.next();
							if (e == null) continue;
							// skip expirations more than a day in the past
							if (e + 86400000 < ServiceHome.getCurrentTime()) continue;
							// Each item shows the date as MM/dd/yyyy and carries the raw
							// millisecond value that getExpiration returns.
							expirationBox.getItems().add(new NameValuePair(df.format(new Date(e)), e));
						}
					}
					expirationBox.getSelectionModel().select(0);
					// The key is recorded only after a successful fetch. If the service throws,
					// the next attempt reloads.
					expirationBox.setUserData(key);		
					layoutGrid();
					focusInput();
				});
			}
			finally {
				UIUtil.runOnFxThread(() -> {
					setFieldsEnabled(true);
					dialog.endBusy();
				});
			}
		});
	}

	private void loadStrikes() {
		// Resetting to the prompt before the early return clears strikes left over from an earlier
		// expiration.
		strikeBox.getItems().setAll(getString("LBL_SELECT_STRIKE"));
		String symbol = CollectionUtil.trim(symbolField.getText());
		Long expiration = getExpiration();
		if (CollectionUtil.isEmpty(symbol) || expiration == null) return;

		DecoratedStage dialog = (DecoratedStage)UIUtil.getActiveStage();
		dialog.startBusy();
		setFieldsEnabled(false);
		CommonContext.addTask(() -> {
			try {
				List strikes = service.getStrikes(symbol, getInstrumentType(), getExchangeSymbol(), expiration);
				// An empty result returns here without touching the box, which keeps only the
				// prompt. The finally block still re-enables the fields.
				if (CollectionUtil.isNullOrEmpty(strikes)) return;
				UIUtil.runOnFxThread(() -> {
					// sub is the price increment used to format strikes. It defaults to 0.01, and
					// future options use the symbol's tick size when it is nonzero.
					double sub = 0.01;
					if (getInstrumentType() == Enums.InstrumentType.FUTURE_OPTION) {
						double val = SymbolUtil.getTickSize(symbol);
						if (val != 0) sub = val;
					}
					for (Iterator it = strikes.iterator(); it.hasNext();) {
						Double strike = (Double) it.next();
						if (getInstrumentType() == Enums.InstrumentType.OPTION)
							strikeBox.getItems().add(new NameValuePair(CollectionUtil.formatNumber(strike, 2), strike));
						else strikeBox.getItems().add(new NameValuePair(formatPrice(strike, sub), strike));
					}
					strikeBox.getSelectionModel().select(0);
					focusInput();
				});
			}
			finally {
				UIUtil.runOnFxThread(() -> {
					setFieldsEnabled(true);
					dialog.endBusy();
				});
			}
		});
	}

	/**
	 * Picks a display form by exact comparison with sub. For example, price 101.5 with sub 1/8
	 * gives d=101 and val=(int)(8*0.5)=4, so the result is "101 4/8". Any other sub falls back to
	 * decimals with the precision of sub.
	 */
	private static String formatPrice(double price, double sub) {
		int precision = CollectionUtil.getPrecision(sub);
		if (sub == 0.015625 || sub == 0.03125 || sub == 0.0078125) {
			// whole part, then the fraction in 320ths padded to three digits
			double d = Math.floor(price);
			// Example: price 99.25 gives val=(int)(320*0.25)=80, which is padded to "99'080".
			int val = (int)(320.0 * (price - d));
			String sval = "";
			if (val < 10) sval = "00";
			else if (val < 100) sval = "0";
			return (int)d+"'"+sval+val;
		}
		else if (sub == (1.0 / 8.0)) {
			double d = Math.floor(price);
			int val = (int)(8.0 * (price - d));
			return (int)d+" "+val+"/8";
		}
		else if (sub == (1.0 / 128.0)) {
			double d = Math.floor(price);
			int val = (int)(128.0 * (price - d));
			return (int)d+" "+val+"/128";
		}
		else if (sub == (1.0 / 256.0)) {
			double d = Math.floor(price);
			int val = (int)(256.0 * (price - d));
			return (int)d+" "+val+"/256";
		}
		else return CollectionUtil.formatNumber(price, precision);
	}

	/**
	 * Returns null while the prompt entry is selected, because only NameValuePair items carry an
	 * expiration.
	 */
	@Override
	protected Long getExpiration() {
		if (expirationBox == null) return null;
		Object o = expirationBox.getValue();
		if (o instanceof NameValuePair) return (Long) ((NameValuePair) o).getValue();
		return null;
	}

	@Override
	protected Double getStrike() {
		if (strikeBox == null) return null;
		Object o = strikeBox.getValue();
		if (o instanceof NameValuePair) return (Double) ((NameValuePair) o).getValue();
		return null;
	}

	@Override
	protected Enums.OptionType getOptionType() {
		if (optionTypeBox == null) return null;
		Object o = optionTypeBox.getValue();
		if (o instanceof Enums.OptionType) return (Enums.OptionType) o;
		return null;
	}

	@Override
	protected String getExchangeSymbol() {
		if (exchangeBox == null) return null;
		Object o = exchangeBox.getValue();
		if (o instanceof Exchange) return ((Exchange)o).getSymbol();
		return null;
	}

	@Override
	protected String getCurrency() {
		// The "All" entry maps to null, meaning no currency filter.
		if (currencyBox == null || CollectionUtil.matches(currencyBox.getValue(), getString("LBL_ALL"))) return null;
		return (String)currencyBox.getValue();
	}

	@Override
	protected String getSymbol2() {
		return symbolField.getText();
	}

	@Override
	protected String getDescription() {
		return descriptionField == null ? null : descriptionField.getText();
	}

	@Override
	protected Enums.InstrumentType getInstrumentType() {
		if (typeBox == null) return null;
		Object o = typeBox.getValue();
		if (o instanceof Enums.InstrumentType) return (Enums.InstrumentType) o;
		return null;
	}

	@Override
	protected boolean isLookupAllowed() {
		return false;
	}

	@Override
	public void refreshSearchButton() {
		String symbol = CollectionUtil.trim(symbolField.getText());
		String desc = CollectionUtil.trim(descriptionField.getText());
		// The search button is enabled once either the symbol or the description has non-blank
		// text.
		searchButton.setDisable(CollectionUtil.isEmpty(symbol) && CollectionUtil.isEmpty(desc));
	}

	@Override
	protected void setFieldsEnabled(boolean flag) {
		symbolField.setDisable(!flag);
		descriptionField.setDisable(!flag);
		currencyBox.setDisable(!flag);
		exchangeBox.setDisable(!flag);
		typeBox.setDisable(!flag);
		expirationBox.setDisable(!flag);
		strikeBox.setDisable(!flag);
		optionTypeBox.setDisable(!flag);
		// On re-enable, refreshSearchButton decides the button's state, so it stays disabled when
		// both inputs are empty.
		if (!flag) searchButton.setDisable(true);
		else refreshSearchButton();
	}
}
