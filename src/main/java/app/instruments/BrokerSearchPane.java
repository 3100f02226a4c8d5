package app.instruments;

import app.ui.fonts.UIUtil;
import app.window.DialogHelper;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.BrokerService;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

/**
 * Looks up a broker's instruments: the search fields a subclass lays out above (in gridContainer),
 * the instruments found below (resultList). A search asks the broker for the symbol, description,
 * type, currency and exchange entered; options are then narrowed to the expiry, strike and kind
 * chosen.
 */
public abstract class BrokerSearchPane extends BorderPane implements DialogHelper, InstrumentLookupPane {

  protected final BrokerService service;
  protected final String brokerName;
  /** True while controls are filled by code, so their listeners don't take it for the user. */
  protected boolean updating;
  protected final StackPane gridContainer=new StackPane();
  protected final ListView<MWInstrument> resultList=new ListView<>();

  protected BrokerSearchPane(BrokerService broker) {
    this(broker, null);
  }

  protected BrokerSearchPane(BrokerService broker, String brokerName) {
    service=broker;
    this.brokerName=brokerName;
    updating=true;
    try {
      createControls();
      updateForType(getInstrumentType());
      layoutGrid();
    } finally {
      updating=false;
    }
    setTop(gridContainer);
    setCenter(resultList);
  }

  public abstract void focusInput();

  /**
   * Puts the pane in a form: the form is told when the picked instruments change, and a double
   * click or Enter on them confirms the pick.
   */
  public void setForm(InstrumentSearchForm form, boolean single) {
    resultList.getSelectionModel().setSelectionMode(single ? SelectionMode.SINGLE : SelectionMode.MULTIPLE);
    resultList.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> form.onSelectionChanged());
    resultList.setOnMouseReleased(e -> {
      if (UIUtil.isDoubleClick(e)) form.onSelectionConfirmed();
    });
    resultList.setOnKeyReleased(e -> {
      if (e.getCode()==KeyCode.ENTER) form.onSelectionConfirmed();
    });
  }

  /** The controls are built by the constructor. */
  @Override
  public void buildLayout() {
  }

  @Override
  public void focusSearch() {
    focusInput();
  }

  @Override
  public List getSelectedInstruments() {
    return new ArrayList(resultList.getSelectionModel().getSelectedItems());
  }

  @Override
  public boolean hasSelection() {
    return !resultList.getSelectionModel().isEmpty();
  }
  protected abstract void createControls();
  protected abstract void layoutGrid();
  protected abstract Long getExpiration();
  protected abstract Double getStrike();
  protected abstract Enums.OptionType getOptionType();
  protected abstract String getExchangeSymbol();
  protected abstract String getCurrency();
  protected abstract String getSymbol2();
  protected abstract String getDescription();
  protected abstract Enums.InstrumentType getInstrumentType();
  /** Whether the broker is asked when the entered symbol matches no instrument known here. */
  protected abstract boolean isLookupAllowed();
  public abstract void refreshSearchButton();
  protected abstract void setFieldsEnabled(boolean flag);

  /** The instrument types the broker trades. */
  protected List getTypeChoices() {
    return new ArrayList(Arrays.asList(ServiceHome.getSupportedTypes()));
  }

  protected boolean isTypeVisible() { return getTypeChoices().size()>1; }
  protected boolean isDescriptionVisible() { return true; }
  protected boolean isExchangeVisible() { return ServiceHome.isExchangeSelectionSupported(); }
  protected boolean isCurrencyVisible() { return true; }

  /** A new instrument type: whether a search can be made is worked out again. */
  protected void updateForType(Enums.InstrumentType type) {
    if (!updating) refreshSearchButton();
  }

  /** Called once the fields are laid out for a new instrument type; for subclasses that show more. */
  protected void afterTypeChange(Enums.InstrumentType type) {
  }

  /** A search field: Enter searches, and each edit decides whether a search can be made. */
  protected void attachField(TextField field) {
    field.textProperty().addListener((v, o, n) -> refreshSearchButton());
    field.setOnKeyReleased(e -> {
      if (e.getCode()==KeyCode.ENTER) search();
    });
  }

  protected Button createSearchButton() {
    Button b=createButton("BTN_SEARCH", e -> search());
    b.setDisable(true);
    return b;
  }

  /** A choice of the items, with an "all" choice first, which is chosen. */
  protected ComboBox createSelectorWithAll(Collection items, String allLabel) {
    ComboBox box=new ComboBox();
    box.getItems().add(allLabel);
    if (items!=null) box.getItems().addAll(items);
    box.getSelectionModel().select(0);
    return box;
  }

  protected ComboBox createSelector(Collection items) {
    ComboBox box=new ComboBox();
    if (items!=null) box.getItems().addAll(items);
    if (!box.getItems().isEmpty()) box.getSelectionModel().select(0);
    return box;
  }

  protected ComboBox createEnumSelector(Object[] values, String allLabel) {
    return createSelectorWithAll(Arrays.asList(values), allLabel);
  }

  /** A choice that starts with a prompt, which is chosen until the list is filled. */
  protected ComboBox createPromptSelector(String prompt) {
    return createSelectorWithAll(null, prompt);
  }

  /** Asks the broker for the instruments entered, off the FX thread, and lists them. */
  protected void search() {
    String symbol=CollectionUtil.trim(getSymbol2()), desc=CollectionUtil.trim(getDescription());
    if (CollectionUtil.isEmpty(symbol) && CollectionUtil.isEmpty(desc)) return;
    Enums.InstrumentType type=getInstrumentType();
    String currency=getCurrency(), exchange=getExchangeSymbol();
    Long expiry=getExpiration();
    Double strike=getStrike();
    Enums.OptionType optionType=getOptionType();
    setFieldsEnabled(false);
    CommonContext.addTask(() -> {
      List<MWInstrument> found=new ArrayList<>();
      try {
        for(MWInstrument i:service.searchInstruments(symbol, desc, type, currency, exchange, isLookupAllowed())) {
          if (i==null) continue;
          if (type!=null && type.isOption()) {
            if (expiry!=null && CollectionUtil.dateKey(i.getExpiryTime())!=CollectionUtil.dateKey(expiry)) continue;
            if (strike!=null && CollectionUtil.round(i.getStrikePrice(), 6)!=CollectionUtil.round(strike, 6)) continue;
            if (optionType!=null && i.getOptionType()!=optionType) continue;
          }
          found.add(i);
        }
      } finally {
        UIUtil.runOnFxThread(() -> {
          resultList.getItems().setAll(found);
          setFieldsEnabled(true);
        });
      }
    });
  }
}
