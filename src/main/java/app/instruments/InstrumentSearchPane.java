/*
 * Filters the locally known instruments in a table as the user types. buildLayout runs once,
 * because of the built flag. It builds the symbol field, type and exchange filters, and a table
 * whose columns depend on the primary service connection, then fills the table from a snapshot of
 * MWInstrument.getAll(). Every keystroke or filter change re-runs the search over that snapshot.
 * Selection changes, double-clicks and Enter in the table are passed to the owning form. The other
 * methods read fields that buildLayout creates, so they need it to have run first.
 */
package app.instruments;

import app.columns.ColumnSet;
import app.columns.SymbolColumns;

import app.window.DialogHelper;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class InstrumentSearchPane extends VBox implements InstrumentLookupPane, DialogHelper {
	/**
	 * Snapshot taken in buildLayout and only read afterwards, so instruments added later do not
	 * appear in results.
	 */
	private List instruments = new ArrayList();
	private TextField searchField;
	private ComboBox typeFilter, exchangeFilter;
	private TableView resultTable;
	private boolean built = false;
	private boolean singleSelection = true;
	private InstrumentSearchForm form;

	public InstrumentSearchPane(InstrumentSearchForm form, boolean single) {
		this.form = form;
		singleSelection = single;
		setSpacing(5f);
	}

	@Override
	public void buildLayout() {
		if (built) return;
		built = true;

		searchField = new TextField();
		searchField.setPrefWidth(scaledWidth(200));

		List selectorTypes = new ArrayList();
		// The "All" entry is a String and not an InstrumentType, so refreshResults treats it as no
		// type filter. The exchange filter uses the same pattern.
		selectorTypes.add(getString("LBL_ALL"));
		Enums.InstrumentType[] values = ServiceHome.getSupportedTypes();
		for (Enums.InstrumentType type : values)
			selectorTypes.add(type);
		// INDICATOR is always offered, even when the service does not list it among its supported
		// types.
		if (!selectorTypes.contains(Enums.InstrumentType.INDICATOR))
			selectorTypes.add(Enums.InstrumentType.INDICATOR);
		if (FeatureFlags.customInstrumentsEnabled()) {
			selectorTypes.add(Enums.InstrumentType.CUSTOM);
		}

		typeFilter = new ComboBox();
		typeFilter.getItems().setAll(selectorTypes);
		typeFilter.getSelectionModel().select(0);
		typeFilter.setMaxWidth(scaledWidth(200));

		exchangeFilter = new ComboBox();
		exchangeFilter.getItems().add(getString("LBL_ALL"));
		exchangeFilter.getItems().addAll(Exchange.getAll());
		exchangeFilter.getSelectionModel().select(0);
		exchangeFilter.setMaxWidth(scaledWidth(200));

		HBox row = new HBox(UIUtil.getLargeSpacing());
		row.setAlignment(Pos.CENTER_LEFT);
		row.getChildren().addAll(createFieldLabel("LBL_SYMBOL"), searchField);
		// The type filter is shown only when the service supports more than one type.
		if (ServiceHome.getSupportedTypes().length > 1)
			row.getChildren().addAll(createSpacer(10), createFieldLabel("LBL_TYPE"), typeFilter);
		if (ServiceHome.isExchangeSelectionSupported())
			row.getChildren().addAll(createSpacer(10), createFieldLabel("LBL_EXCHANGE"), exchangeFilter);

		ServiceConnection cs = ServiceHome.getPrimaryService();
		// Column index to sort by at start. Basic columns have no leading UNDERLYING column, so
		// SYMBOL is at 0 and not 1. Without a connection (cs null) the general columns are shown.
		int sortColumn = 1;
		ColumnSet columns = new ColumnSet();
		if (cs != null && cs.usesOptionColumns()) {
			columns.add(SymbolColumns.UNDERLYING);
			columns.add(SymbolColumns.SYMBOL);
			columns.add(SymbolColumns.SEARCH_DESC3);
			columns.add(SymbolColumns.TYPE);
			columns.add(SymbolColumns.OPTION_TYPE);
			columns.add(SymbolColumns.STRIKE_PRICE);
			columns.add(SymbolColumns.EXPIRY_DATE);
			columns.add(SymbolColumns.EXCHANGE);
		}
		else if (cs != null && cs.usesBasicColumns()) {
			sortColumn = 0;
			columns.add(SymbolColumns.SYMBOL);
			columns.add(SymbolColumns.CURRENCY);
			columns.add(SymbolColumns.DESCRIPTION);
		}
		else if (cs != null && cs.usesPrimaryExchangeColumn()) {
			columns.add(SymbolColumns.UNDERLYING);
			columns.add(SymbolColumns.SYMBOL);
			columns.add(SymbolColumns.SEARCH_DESC3);
			columns.add(SymbolColumns.TYPE);
			columns.add(SymbolColumns.EXPIRY_DATE);
			columns.add(SymbolColumns.CURRENCY);
			columns.add(SymbolColumns.EXCHANGE);
			columns.add(SymbolColumns.PRIMARY_EXCHANGE);
		}
		else if (cs != null && cs.getProfile().usesCompactColumns()) {
			sortColumn = 0;
			columns.add(SymbolColumns.SYMBOL);
			columns.add(SymbolColumns.SEARCH_DESC3);
			columns.add(SymbolColumns.TYPE);
			columns.add(SymbolColumns.CURRENCY);
			columns.add(SymbolColumns.EXCHANGE);
		}
		else {
			columns.add(SymbolColumns.UNDERLYING);
			columns.add(SymbolColumns.SYMBOL);
			columns.add(SymbolColumns.SEARCH_DESC3);
			columns.add(SymbolColumns.TYPE);
			columns.add(SymbolColumns.EXPIRY_DATE);
			columns.add(SymbolColumns.CURRENCY);
			columns.add(SymbolColumns.EXCHANGE);
		}
		// A service name column is added only when more than one service is registered, to tell
		// the sources apart.
		if (ServiceHome.getServices().size() > 1)
			columns.add(SymbolColumns.SERVICE_NAME);

		resultTable = new TableView();
		resultTable.getSelectionModel().setSelectionMode(singleSelection ? SelectionMode.SINGLE : SelectionMode.MULTIPLE);
		resultTable.setOnMouseReleased((e) -> {
			if (UIUtil.isDoubleClick(e)) form.onSelectionConfirmed();			
		});

		resultTable.getSelectionModel().selectedItemProperty().addListener((v, oldValue, newValue) -> {
			form.onSelectionChanged();
		});

		resultTable.setPrefWidth(UIUtil.scale(800));
		resultTable.setPrefHeight(UIUtil.scale(400));
		resultTable.setOnKeyReleased((e) -> {
			if (e.getCode().equals(KeyCode.ENTER))
				form.onSelectionConfirmed();
		});
		resultTable.setTableMenuButtonVisible(true);
		columns.applyTo(resultTable);
		resultTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		searchField.setOnKeyReleased((e) -> {
			// Letters, digits, Backspace, Delete and Enter re-run the search. Down moves focus
			// into the table with the first row selected, and does nothing when the table is
			// empty.
			if (e.getCode().equals(KeyCode.ENTER) || e.getCode().isLetterKey() || e.getCode().isDigitKey()
					|| e.getCode().equals(KeyCode.BACK_SPACE) || e.getCode().equals(KeyCode.DELETE))
				refreshResults();
			else if (e.getCode().equals(KeyCode.DOWN)) {
				if (resultTable.getItems().size() == 0) return;
				resultTable.getSelectionModel().clearAndSelect(0);
				resultTable.requestFocus();
			}
			// The key event is consumed only while the field holds text.
			if (!CollectionUtil.isEmpty(searchField.getText()))
				e.consume();
		});
		exchangeFilter.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> refreshResults());
		typeFilter.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
			refreshResults();
			focusSearch();
		});

		VBox.setVgrow(resultTable, Priority.ALWAYS);

		getChildren().addAll(createMessage("MSG_LOCAL_SEARCH", 800), row, resultTable);
		// The full snapshot is shown at first, with no filters applied, sorted ascending on
		// sortColumn.
		instruments = new ArrayList<MWInstrument>(MWInstrument.getAll());
		resultTable.getItems().setAll(instruments);			
		TableColumn c = (TableColumn) resultTable.getColumns().get(sortColumn);
		resultTable.getSortOrder().add(c);
		c.setSortType(TableColumn.SortType.ASCENDING);
		c.setSortable(true);
	}

	@Override
	public void focusSearch() {
		searchField.requestFocus();
	}

	@Override
	public List getSelectedInstruments() {
		// Returns a copy, so later selection changes do not alter the returned list.
		return new ArrayList(resultTable.getSelectionModel().getSelectedItems());
	}

	@Override
	public boolean hasSelection() {
		return resultTable.getSelectionModel().getSelectedItems().size() > 0;
	}

	private void refreshResults() {
		Object selected = typeFilter.getSelectionModel().getSelectedItem();
		Enums.InstrumentType type = null;
		if (selected instanceof Enums.InstrumentType) type = (Enums.InstrumentType) selected;
		selected = exchangeFilter.getSelectionModel().getSelectedItem();
		String exchange = null;
		if (selected instanceof Exchange) exchange = ((Exchange)selected).getSymbol();
		List results = search(searchField.getText(), type, exchange);
		resultTable.getItems().setAll(results);
		// The placeholder text is set only when there are no results. An unfiltered empty list at
		// startup shows the table's default placeholder.
		if (CollectionUtil.isNullOrEmpty(results)) {
			resultTable.setPlaceholder(new Label(getString("LBL_NO_MATCHING_RESULTS")));
		}
	}

	/**
	 * An instrument is kept only if it passes all three filters. An empty term, a null type or an
	 * empty exchange skips that filter. The term is trimmed and upper-cased, then matched as a
	 * prefix of either the upper-cased symbol or its normalized form. For example, the term " ab"
	 * matches the symbol "ABC".
	 */
	private List search(String term, Enums.InstrumentType type, String exchange) {
		List results = new ArrayList();
		term = term.trim().toUpperCase();

		Iterator it = instruments.iterator();
		while (it.hasNext()) {
			boolean include = true;
			MWInstrument instrument = (MWInstrument)it.next();

			String symbol = instrument.getSymbol().toUpperCase();
			String symbol2 = CollectionUtil.normalizeSymbol(symbol);
			if (!CollectionUtil.isEmpty(term) && !symbol.startsWith(term) && !symbol2.startsWith(term)) include = false;
			if (type != null && instrument.getType() != type) include = false;
			if (!CollectionUtil.isEmpty(exchange) && !CollectionUtil.matches(exchange, instrument.getExchange())) include = false;						
			if (include) results.add(instrument);
		}
		return results;
	}
}
