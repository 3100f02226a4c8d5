package app.window;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.NameValuePair;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;

import action.ActionItem;
import app.ui.fonts.UIUtil;
import app.util.Destroyable;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * What the program's dialogs, panels and menus build themselves with: localized labels and buttons,
 * rows, grids, fields, spinners and combo boxes sized to the font, menu items, messages shown on
 * the owning window, and the validation of fields. Keys are resolved through the program's
 * messages; a key without text shows as itself.
 */
public interface DialogHelper extends Localized, Destroyable
{
  /** Brings the enabled state of the controls up to date; panels with such state override it */
  default void refreshState() {}

  // ---- text

  // getString, translate and formatMessage come from Localized.
  default String localize(String key, Object... args) { return getString(key, args); }
  default String getMessage(String key, Object... args) { return getString(key, args); }
  default String getText(String key, Object... args) { return getString(key, args); }
  default String formatString(String key, Object... args) { return getString(key, args); }

  // ---- sizes

  /** A size given in points at the base font, scaled to the current font. */
  default int scale(int size) { return UIUtil.scaleToFont(size); }
  default int scaled(int size) { return scale(size); }
  default int scaleSize(int size) { return scale(size); }
  default int scaledWidth(int size) { return scale(size); }
  default int heightFor(int size) { return scale(size); }

  default Insets insets(int all) { return UIUtil.makeInset(all); }
  default Insets insets(int top, int right, int bottom, int left) { return UIUtil.makeInsets(top, right, bottom, left); }
  default Insets makeInsets(int top, int right, int bottom, int left) { return insets(top, right, bottom, left); }
  default Insets createInsets(int all) { return insets(all); }
  default Insets createInsets(int top, int right, int bottom, int left) { return insets(top, right, bottom, left); }

  default double spacing(int size) { return scale(size); }
  default double getSpacing() { return UIUtil.getSmallSpacing(); }
  default double getDefaultSpacing() { return UIUtil.getSmallSpacing(); }
  default double getButtonSpacing() { return UIUtil.getLargeSpacing(); }

  // ---- labels

  default Label createLabel(String key) { return styled(new Label(getString(key)), "field-label"); }
  default Label createPlainLabel(String key) { return new Label(getString(key)); }
  default Label createEmptyLabel(String key) { return createPlainLabel(key); }
  default Label createFieldLabel(String key) { return createLabel(key); }
  default Label createCaptionLabel(String key) { return styled(new Label(getString(key)), "caption-label"); }
  default Label createValueLabel(String key) { return styled(new Label(getString(key)), "value-label"); }
  default Label createHeaderLabel(String key) { return styled(UIUtil.createTitleLabel(getString(key)), "header-label"); }
  default Label createSectionLabel(String key) { return styled(UIUtil.createTitleLabel(getString(key)), "section-label"); }

  default Label createBoldLabel(String key)
  {
    Label l = createLabel(key);
    l.setFont(UIUtil.toBoldFont(l.getFont()));
    return l;
  }

  /** A label that sits at the top of its grid cell, beside a tall control. */
  default Label createTopLabel(String key)
  {
    Label l = createLabel(key);
    GridPane.setValignment(l, VPos.TOP);
    return l;
  }

  /** A text that wraps at the given width (in points at the base font). */
  default Label createMessage(String key, int width)
  {
    Label l = new Label(getString(key));
    l.setWrapText(true);
    l.setMaxWidth(scale(width));
    l.setPrefWidth(scale(width));
    l.getStyleClass().add("message-label");
    return l;
  }

  default Node createMessageBox(String key, int width) { return createMessage(key, width); }

  default Label createMessageLabel(String key)
  {
    Label l = new Label(getString(key));
    l.setWrapText(true);
    l.getStyleClass().add("message-label");
    return l;
  }

  private static <T extends Node> T styled(T node, String style)
  {
    node.getStyleClass().add(style);
    return node;
  }

  // ---- layout

  default GridPane createGridPane()
  {
    GridPane g = new GridPane();
    g.setHgap(getSpacing());
    g.setVgap(getSpacing());
    return g;
  }

  default HBox createHBox(Node... nodes)
  {
    HBox box = new HBox(getSpacing(), nodes);
    box.setAlignment(Pos.CENTER_LEFT);
    return box;
  }

  default HBox createRow(Node... nodes) { return createHBox(nodes); }

  /** A row with the given spacing (in points at the base font). */
  default HBox createRow(int spacing, Node... nodes)
  {
    HBox box = createHBox(nodes);
    box.setSpacing(scale(spacing));
    return box;
  }

  default HBox createBox(Node... nodes) { return createHBox(nodes); }
  default HBox createButtonRow(Node... nodes) { return createHBox(nodes); }
  default HBox createButtonBar(Node... nodes) { return createHBox(nodes); }

  default VBox createVBox(Node... nodes) { return new VBox(getSpacing(), nodes); }

  /** A column with the given spacing (in points at the base font). */
  default VBox createVBox(int spacing, Node... nodes) { return new VBox(scale(spacing), nodes); }

  /** A fixed gap, width points wide. */
  default Region createSpacer(int width)
  {
    Region r = new Region();
    r.setMinWidth(scale(width));
    r.setPrefWidth(scale(width));
    return r;
  }

  /** A fixed gap, height points high. */
  default Region createVerticalSpacer(int height)
  {
    Region r = new Region();
    r.setMinHeight(scale(height));
    r.setPrefHeight(scale(height));
    return r;
  }

  default Region createGap() { return createVerticalSpacer(5); }

  /** A gap that takes up the free room of its row or column. */
  default Region createFiller() { return UIUtil.createVerticalSpacer(); }

  default Separator createSeparator() { return new Separator(Orientation.VERTICAL); }
  default Separator createDivider() { return createSeparator(); }

  // ---- buttons

  default Button createButton(String key) { return createButton(key, false, null); }
  default Button createButton(String key, EventHandler handler) { return createButton(key, false, handler); }
  default Button createButton(String key, boolean isDefault) { return createButton(key, isDefault, null); }

  /** A button showing key's text; the default button also fires on Enter. */
  default Button createButton(String key, boolean isDefault, EventHandler handler)
  {
    Button b = new Button(getString(key));
    b.setDefaultButton(isDefault);
    if (handler != null) b.setOnAction(handler);
    b.setMinWidth(Region.USE_PREF_SIZE);
    return b;
  }

  /** A button showing the icon, with key's text as its tool tip. */
  default Button createButton(FXIcon icon, String tipKey, EventHandler handler)
  {
    Button b = createIconButton(icon, handler);
    if (tipKey != null) b.setTooltip(new Tooltip(getString(tipKey)));
    return b;
  }

  default Button createTextButton(String key, EventHandler handler) { return createButton(key, handler); }
  default Button createDefaultButton(String key, EventHandler handler) { return createButton(key, true, handler); }
  default Button createDefaultButton(String key, boolean isDefault) { return createButton(key, isDefault, null); }
  default Button createPrimaryButton(String key, boolean isDefault, EventHandler handler) { return createButton(key, isDefault, handler); }
  default Button createActionButton(String key, EventHandler handler) { return createButton(key, handler); }
  /** The dialog's OK button running handler (it also fires on Enter). */
  default Button createActionButton(EventHandler handler) { return createDefaultButton("BTN_OK", handler); }
  default Button createActionButton(String key, boolean isDefault, EventHandler handler) { return createButton(key, isDefault, handler); }
  default Button createDiscardButton(String key) { return createButton(key); }

  /** A button that starts disabled when asked, e.g. a remove button until something is selected. */
  default Button createToolButton(String key, boolean disabled, EventHandler handler)
  {
    Button b = createButton(key, handler);
    b.setDisable(disabled);
    return b;
  }

  default Button createDeleteButton(String key, boolean disabled, EventHandler handler) { return createToolButton(key, disabled, handler); }

  default Button createCancelButton(String key, EventHandler handler)
  {
    Button b = createButton(key, handler);
    b.setCancelButton(true);
    return b;
  }

  default Button createBuyButton(String key, EventHandler handler) { return styled(createButton(key, handler), "buy-button"); }
  default Button createSellButton(String key, EventHandler handler) { return styled(createButton(key, handler), "sell-button"); }

  default Button createIconButton(FXIcon icon) { return createIconButton(icon, (EventHandler)null); }

  default Button createIconButton(FXIcon icon, EventHandler handler)
  {
    Button b = new Button("", icon == null ? null : icon.get());
    b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    if (handler != null) b.setOnAction(handler);
    return b;
  }

  default Button createIconButton(FXIcon icon, String tipKey, EventHandler handler) { return createButton(icon, tipKey, handler); }
  default Button createIconButton(String tipKey, FXIcon icon, EventHandler handler) { return createButton(icon, tipKey, handler); }

  default Button createIconButton(String tipKey, FXIcon icon, boolean disabled, EventHandler handler)
  {
    Button b = createButton(icon, tipKey, handler);
    b.setDisable(disabled);
    return b;
  }

  /** A small text button, e.g. beside a list. */
  default Button createIconButton(String key, EventHandler handler) { return createButton(key, handler); }

  default ToggleButton createToggleButton(FXIcon icon, String tipKey, EventHandler handler)
  {
    ToggleButton b = new ToggleButton("", icon == null ? null : icon.get());
    b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    if (tipKey != null) b.setTooltip(new Tooltip(getString(tipKey)));
    if (handler != null) b.setOnAction(handler);
    return b;
  }

  /** A toggle bound both ways to property. */
  default ToggleButton createToggleButton(FXIcon icon, String tipKey, BooleanProperty property)
  {
    ToggleButton b = createToggleButton(icon, tipKey, (EventHandler)null);
    b.selectedProperty().bindBidirectional(property);
    return b;
  }

  /** A toggle bound both ways to property, showing onIcon while selected and offIcon otherwise. */
  default ToggleButton createToggleButton(FXIcon onIcon, FXIcon offIcon, String tipKey, BooleanProperty property)
  {
    ToggleButton b = createToggleButton(property.get() ? onIcon : offIcon, tipKey, (EventHandler)null);
    b.selectedProperty().bindBidirectional(property);
    b.selectedProperty().addListener((o, oldValue, selected) -> b.setGraphic(selected ? onIcon.get() : offIcon.get()));
    return b;
  }

  // ---- fields

  /** A text field width points wide; a required field is flagged while it is empty. */
  default TextField createTextField(String text, int width, boolean required)
  {
    TextField f = new TextField(text == null ? "" : text);
    f.setPrefWidth(scale(width));
    if (required) addRequiredField(f);
    return f;
  }

  /** Selects the whole text when the field gets the focus, so typing replaces it. */
  default void setupField(TextField field)
  {
    field.focusedProperty().addListener((o, oldValue, focused) -> { if (focused) Platform.runLater(field::selectAll); });
  }

  default TextArea createTextArea(String text, int width, int height, boolean required)
  {
    TextArea a = new TextArea(text == null ? "" : text);
    a.setPrefSize(scale(width), scale(height));
    a.setWrapText(true);
    if (required) addRequiredField(a);
    return a;
  }

  /** A field for a decimal number; it is flagged while its text is not a number (or, if required, empty). */
  default TextField createDecimalField(double value, boolean required) { return createDecimalField(CollectionUtil.formatNumber(value), required); }

  default TextField createDecimalField(String number, boolean required)
  {
    TextField f = new TextField(number == null ? "" : number);
    f.setAlignment(Pos.CENTER_RIGHT);
    addValidator(f, text -> {
      String s = text == null ? "" : text.toString().trim();
      if (s.isEmpty()) return !required;
      try { Double.parseDouble(s); return true; } catch (NumberFormatException e) { return false; }
    }, "E_INVALID_NUMBER", false);
    return f;
  }

  default TextField createNumberField(double value, boolean required) { return createDecimalField(value, required); }

  default CheckBox createCheckBox(String key) { return createCheckBox(key, false); }
  default CheckBox createCheckBox(String key, boolean selected) { return UIUtil.createCheckBox(getString(key), selected); }

  default CheckBox createCheckBox(String key, EventHandler handler)
  {
    CheckBox c = createCheckBox(key, false);
    c.setOnAction(handler);
    return c;
  }

  default CheckBox createCheckBox(String key, boolean selected, EventHandler handler) { return createActionCheckBox(key, selected, handler); }

  default CheckBox createActionCheckBox(String key, boolean selected, EventHandler handler)
  {
    CheckBox c = createCheckBox(key, selected);
    c.setOnAction(handler);
    return c;
  }

  default ComboBox createComboBox() { return new ComboBox(); }
  default ComboBox createComboBox(Collection items) { return UIUtil.createComboBox(items); }
  default ComboBox createComboBox(Collection items, Object selected) { return UIUtil.createComboBox(items, selected); }
  default ComboBox createComboBox(Object[] items, Object selected) { return UIUtil.createComboBox(items, selected); }
  default ComboBox createListCombo(Collection items) { return createComboBox(items); }
  default ComboBox createEmptyCombo() { return createComboBox(); }
  default ComboBox createEmptyComboBox() { return createComboBox(); }
  default ComboBox createSelectionCombo(Object[] items, Object selected) { return createComboBox(items, selected); }
  default ComboBox createChoiceComboBox(Object[] items, Object selected) { return createComboBox(items, selected); }

  /** A combo of every constant of value's enum with value selected, or of the given array's items. */
  default ComboBox createCombo(Object value)
  {
    if (value instanceof Object[]) return createComboBox((Object[])value, null);
    if (value instanceof Enum) return createComboBox(((Enum)value).getDeclaringClass().getEnumConstants(), value);
    return createComboBox(new Object[] { value }, value);
  }

  /** An editable combo suggesting the items, showing value. */
  default ComboBox createEditableCombo(List<String> items, String value)
  {
    ComboBox c = new ComboBox(FXCollections.observableArrayList(items));
    c.setEditable(true);
    c.setValue(value);
    return c;
  }

  default Spinner createIntSpinner(int value, int min, int max, int step) { return UIUtil.createIntSpinner(value, min, max, step); }
  default Spinner createIntegerSpinner(int value, int min, int max, int step) { return createIntSpinner(value, min, max, step); }
  default Spinner createSpinner(int value, int min, int max, int step) { return createIntSpinner(value, min, max, step); }
  default Spinner createDoubleSpinner(double value, double min, double max, double step) { return UIUtil.createDoubleSpinner(value, min, max, step); }
  default Spinner createNumberSpinner(double value, double min, double max, double step) { return createDoubleSpinner(value, min, max, step); }

  /**
   * A price spinner for the ticker's instrument: it steps by the tick size and shows the
   * instrument's decimals. Without a ticker it steps by 0.01.
   */
  default Spinner<Double> createPriceSpinner(Ticker ticker, double value)
  {
    double tick = ticker == null || ticker.getTickSize() <= 0 ? 0.01 : ticker.getTickSize();
    Spinner<Double> s = UIUtil.createDoubleSpinner(value, 0, Double.MAX_VALUE, tick);
    ((SpinnerValueFactory.DoubleSpinnerValueFactory)s.getValueFactory()).setAmountToStepBy(tick);
    return s;
  }

  default Spinner<Double> createTickerSpinner(Ticker ticker, double value) { return createPriceSpinner(ticker, value); }
  default Spinner<Double> createSpinner(Ticker ticker, double value) { return createPriceSpinner(ticker, value); }

  /** Takes the text typed in a spinner's editor as its value; text that does not parse is put back. */
  default void commitSpinner(Spinner spinner)
  {
    if (spinner == null || !spinner.isEditable()) return;
    try {
      spinner.commitValue();
    }
    catch (RuntimeException e) {
      spinner.cancelEdit();
    }
  }

  default InstrumentSelector createInstrumentSelector(MWInstrument instrument) { return new InstrumentSelector(instrument); }

  default ListView createListView(boolean multiple)
  {
    ListView l = new ListView();
    if (multiple) l.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    return l;
  }

  default ListView createListView(int width, int height, boolean multiple)
  {
    ListView l = createListView(multiple);
    l.setPrefSize(scale(width), scale(height));
    return l;
  }

  default ListView createList(int width, int height, boolean multiple) { return createListView(width, height, multiple); }

  default ListView createList(int width, boolean multiple)
  {
    ListView l = createListView(multiple);
    l.setPrefWidth(scale(width));
    return l;
  }

  default TableView createTable(boolean multiple)
  {
    TableView t = new TableView();
    if (multiple) t.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    return t;
  }

  default TableView createTable(int width, int height, boolean multiple)
  {
    TableView t = createTable(multiple);
    t.setPrefSize(scale(width), scale(height));
    return t;
  }

  /** A field for an e-mail address; it is flagged while its text is not one (an empty field is fine). */
  default TextField createEmailField(String address)
  {
    TextField f = createTextField(address, 250, false);
    addValidator(f, text -> text == null || text.toString().isBlank() || text.toString().trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "E_INVALID_EMAIL", false);
    return f;
  }

  /** A field holding a file's path (see getFile and setFile). */
  default TextField createFileField(File file) { return createTextField(file == null ? "" : file.getPath(), 250, false); }

  /** Asks for a file to open, starting where the current one is; null when cancelled. */
  default File chooseFile(File current)
  {
    FileChooser chooser = new FileChooser();
    if (current != null) {
      if (current.getParentFile() != null && current.getParentFile().isDirectory()) chooser.setInitialDirectory(current.getParentFile());
      chooser.setInitialFileName(current.getName());
    }
    return chooser.showOpenDialog(getWindow());
  }

  default Label createStatusLabel(String key) { return styled(new Label(getString(key)), "status-label"); }

  default TimeZoneCombo createTimeZoneCombo(java.util.TimeZone zone) { return new TimeZoneCombo(zone); }

  /** Two tabs, each with its title's text and content. */
  default TabPane createTabPane(String titleKey1, Node content1, String titleKey2, Node content2)
  {
    TabPane p = new TabPane(new Tab(getString(titleKey1), content1), new Tab(getString(titleKey2), content2));
    p.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    return p;
  }

  /** The node above the grid, both as one column. */
  default VBox wrapPane(Node top, Node content) { return createVBox(top, content); }

  /** A combo of the positions showing selected; onChange runs when another one is chosen. */
  default ComboBox createPositionCombo(List positions, Object selected, Runnable onChange)
  {
    ComboBox c = createComboBox(positions, selected);
    c.valueProperty().addListener((o, oldValue, newValue) -> { if (onChange != null) onChange.run(); });
    return c;
  }

  // ---- reading fields

  /** The trimmed text of a text field, or of a combo box's value. */
  default String getFieldText(Control c)
  {
    Object v = null;
    if (c instanceof TextInputControl) v = ((TextInputControl)c).getText();
    else if (c instanceof ComboBoxBase) v = ((ComboBoxBase)c).getValue();
    return v == null ? "" : v.toString().trim();
  }

  /** The file named in the control, or null when it is blank. */
  default File getFile(Control c)
  {
    String s = getFieldText(c);
    return s.isEmpty() ? null : new File(s);
  }

  default void setFile(Control c, File f)
  {
    String s = f == null ? "" : f.getPath();
    if (c instanceof TextInputControl) ((TextInputControl)c).setText(s);
    else if (c instanceof ComboBoxBase) ((ComboBoxBase)c).setValue(s);
  }

  /** True for nothing chosen: null, a blank text, or a pair without a value. */
  default boolean isNullValue(Object o)
  {
    if (o == null) return true;
    if (o instanceof NameValuePair) return ((NameValuePair)o).getValue() == null;
    return o instanceof String && ((String)o).isBlank();
  }

  default boolean isZero(int n) { return n == 0; }

  // ---- mouse and keys

  /** Runs the handler when the control is double clicked. */
  default void addDoubleClickHandler(Control c, EventHandler handler)
  {
    c.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> { if (UIUtil.isDoubleClick(e)) handler.handle(e); });
  }

  default void setMouseClickHandler(Control c, EventHandler handler) { addDoubleClickHandler(c, handler); }
  default void setDoubleClickAction(Control c, EventHandler handler) { addDoubleClickHandler(c, handler); }

  // ---- menus

  private static List items(Object menu) { return UIUtil.getMenuItems(menu); }

  default MenuItem createMenuItem(String key, EventHandler handler) { return UIUtil.createMenuItem(getString(key), handler); }

  default MenuItem addMenuItem(Object menu, String key, EventHandler handler) { return addMenuItem(menu, key, (FXIcon)null, handler); }

  default MenuItem addMenuItem(Object menu, String key, FXIcon icon, EventHandler handler)
  {
    MenuItem item = UIUtil.createMenuItem(getString(key), icon, handler);
    items(menu).add(item);
    return item;
  }

  default MenuItem addMenuItem(Object menu, boolean enabled, String key, FXIcon icon, EventHandler handler)
  {
    MenuItem item = UIUtil.createMenuItem(enabled, getString(key), icon, handler);
    items(menu).add(item);
    return item;
  }

  default MenuItem addMenuItem(Object menu, ActionItem action, EventHandler handler)
  {
    MenuItem item = UIUtil.createMenuItem(action, handler);
    items(menu).add(item);
    return item;
  }

  /** An item with a key shortcut, e.g. (KeyCode.Q, KeyCombination.SHORTCUT_DOWN). */
  default MenuItem addMenuItem(Object menu, String key, EventHandler handler, KeyCode code, KeyCombination.Modifier... modifiers)
  {
    MenuItem item = addMenuItem(menu, key, handler);
    item.setAccelerator(new KeyCodeCombination(code, modifiers));
    return item;
  }

  default MenuItem addItem(Object menu, String key, EventHandler handler) { return addMenuItem(menu, key, handler); }
  default MenuItem addItem(Object menu, String key, FXIcon icon, EventHandler handler) { return addMenuItem(menu, key, icon, handler); }
  default MenuItem addItem(Object menu, ActionItem action, EventHandler handler) { return addMenuItem(menu, action, handler); }

  default MenuItem addCheckMenuItem(Object menu, String key, FXIcon icon, boolean selected, EventHandler handler)
  {
    MenuItem item = UIUtil.createCheckMenuItem(getString(key), icon, selected, handler);
    items(menu).add(item);
    return item;
  }

  default MenuItem addCheckItem(Object menu, String key, boolean selected, EventHandler handler) { return addCheckMenuItem(menu, key, null, selected, handler); }
  /** A check item, ticked when selected. */
  default MenuItem addMenuItem(Object menu, String key, boolean selected, EventHandler handler) { return addCheckItem(menu, key, selected, handler); }

  /** A menu item with key's text that runs handler, added to the item list. */
  default MenuItem addListAction(List list, String key, EventHandler handler) { return addMenuItem(list, key, handler); }

  default Menu createMenu(String key) { return new Menu(getString(key)); }

  /** A sub-menu with key's text, added to the menu (a Menu, ContextMenu or item list). */
  default Menu createMenu(Object menu, String key)
  {
    Menu m = createMenu(key);
    items(menu).add(m);
    return m;
  }

  default Menu addSubMenu(Object menu, String key) { return createMenu(menu, key); }

  default void addSeparator(Object menu) { UIUtil.addSeparator(menu); }
  default void addMenuSeparator(Object menu) { addSeparator(menu); }

  // ---- windows and messages

  /**
   * The program window this belongs to: itself for a window, the window of its scene for a node,
   * otherwise the active window.
   */
  default DecoratedStage getWindow()
  {
    Window w = null;
    if (this instanceof Window) w = (Window)this;
    else if (this instanceof Node && ((Node)this).getScene() != null) w = ((Node)this).getScene().getWindow();
    else if (this instanceof Scene) w = ((Scene)this).getWindow();
    if (w == null) w = UIUtil.getActiveStage();
    return w instanceof DecoratedStage ? (DecoratedStage)w : null;
  }

  default DecoratedStage getStage() { return getWindow(); }
  default DecoratedStage getOwnerWindow() { return getWindow(); }
  default Object getOwner() { return getWindow(); }

  default void showError(String titleKey, String messageKey)
  {
    DecoratedStage w = getWindow();
    if (w != null && w != this) w.showError(titleKey, messageKey);
    else UIUtil.showErrorDialog(getString(titleKey), getString(messageKey));
  }

  default void showWarning(String titleKey, String messageKey)
  {
    DecoratedStage w = getWindow();
    if (w != null && w != this) w.showWarning(titleKey, messageKey);
    else UIUtil.showWarningDialog(getString(titleKey), getString(messageKey));
  }

  default void showInfo(String titleKey, String messageKey)
  {
    DecoratedStage w = getWindow();
    if (w != null && w != this) w.showInfo(titleKey, messageKey);
    else UIUtil.showInfoDialog(null, getString(titleKey), getString(messageKey), null);
  }

  default void showMessage(String titleKey, String messageKey) { showInfo(titleKey, messageKey); }

  /** Asks the question and waits for the answer; false without a window to ask on. */
  default boolean confirmSynchronously(String titleKey, String messageKey)
  {
    DecoratedStage w = getWindow();
    return w != null && w != this && w.confirmSynchronously(titleKey, messageKey);
  }

  default boolean confirmSync(String titleKey, String messageKey) { return confirmSynchronously(titleKey, messageKey); }

  default boolean confirm(String titleKey, String messageKey)
  {
    DecoratedStage w = getWindow();
    return w != null && w.confirmSynchronously(titleKey, messageKey);
  }

  /** Asks the question; the handler runs on yes. */
  default void confirm(String titleKey, String messageKey, EventHandler onYes)
  {
    DecoratedStage w = getWindow();
    if (w != null) w.showConfirmMessage(titleKey, messageKey, onYes);
  }

  // ---- validation (a DecoratedStage holds it for everything shown in it)

  /** Flags the control while it is empty. */
  default void addRequiredField(Control c)
  {
    DecoratedStage w = getWindow();
    if (w != null && w != this) w.addRequiredField(c);
  }

  /** Flags the control with message's text while predicate rejects its value. */
  default void addValidator(Control c, Predicate predicate, String messageKey, boolean haltOnFailure)
  {
    DecoratedStage w = getWindow();
    if (w != null && w != this) w.addValidator(c, predicate, messageKey, haltOnFailure);
  }

  default void addUniqueNameValidator(TextField field, List<String> taken, String messageKey) { addValidation(field, taken, messageKey); }

  /** Flags the field with message's text while its trimmed text is one of the taken names. */
  default void addValidation(TextField field, List<String> taken, String messageKey)
  {
    addValidator(field, text -> !taken.contains(text == null ? "" : text.toString().trim()), messageKey, false);
  }

  default boolean hasErrors()
  {
    DecoratedStage w = getWindow();
    return w != null && w != this && w.hasErrors();
  }

  default boolean isInvalid() { return hasErrors(); }

  /** Tells listeners that something shown here changed. */
  default void notifyListeners() {}
  default void fireChanged() { notifyListeners(); }
  default void notifyChanged() { notifyListeners(); }

  /** Shows or clears the wait cursor of the window. */
  default void setWaitCursor(boolean wait)
  {
    DecoratedStage w = getWindow();
    if (w == null) return;
    if (wait) w.showWaitCursor();
    else w.showDefaultCursor();
  }

  /** Moves the focus to the button once the window has settled. */
  default void focusButton(Button b) { UIUtil.requestFocusLater(b); }

  // ---- files

  /** Copies the file or directory, with everything in it, to target; false when it failed. */
  default boolean copyRecursively(File source, File target)
  {
    java.nio.file.Path from = source.toPath(), to = target.toPath();
    try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(from)) {
      for (java.nio.file.Path p : (Iterable<java.nio.file.Path>)paths::iterator) {
        java.nio.file.Path dest = to.resolve(from.relativize(p).toString());
        if (java.nio.file.Files.isDirectory(p)) java.nio.file.Files.createDirectories(dest);
        else java.nio.file.Files.copy(p, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      return true;
    }
    catch (java.io.IOException e) {
      CollectionUtil.logger.warning("DialogHelper::copyRecursively() " + source + ": " + e.getMessage());
      return false;
    }
  }

  /** Deletes the file or directory with everything in it; false when something stayed. */
  default boolean deleteRecursively(File file)
  {
    if (file == null || !file.exists()) return true;
    File[] children = java.nio.file.Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
    if (children != null) for (File c : children) deleteRecursively(c);
    return file.delete();
  }

  // ---- running

  default void runLater(Runnable r) { Platform.runLater(r); }

  /** Runs the action on a worker thread, away from the screen. */
  default void runAction(Runnable r) { CommonContext.addTask(r::run); }

  // ---- profit and loss colours

  default void setPnL(Label label, double value)
  {
    label.setText(BarSizeUtil.formatPnL(value));
    if (value > 0) setPositive(label);
    else if (value < 0) setNegative(label);
    else setNeutral(label);
  }

  default void setPositive(Label label) { setStyle(label, "positive"); }
  default void setNegative(Label label) { setStyle(label, "negative"); }
  default void setNeutral(Label label) { setStyle(label, null); }
  default void setProfitBackground(Label label) { setStyle(label, "profit-background"); }
  default void setLossBackground(Label label) { setStyle(label, "loss-background"); }

  private static void setStyle(Label label, String style)
  {
    label.getStyleClass().removeAll(Arrays.asList("positive", "negative", "profit-background", "loss-background"));
    if (style != null) label.getStyleClass().add(style);
  }

  @Override
  default void destroy() {}
}
