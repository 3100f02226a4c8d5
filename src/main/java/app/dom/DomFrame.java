/*
 * Builds a trading window around a DomPanel, with an optional menu bar and an optional status bar
 * that holds order, position and trade toolbars. The constructor creates the parts, binds the
 * panel's instrument and toolbar-visibility properties both ways to the window's own, and adds
 * listeners that rebuild the content pane or refresh the title when those properties change.
 * onInitialized maps each trading action to a call on ServiceHome, OrderHelper or the panel's
 * OrderSummary. State is saved as name/value pairs in getNVPs and restored by fromJSON or
 * applyLayout. The updatingInstrument flag mutes the instrument listener while the code sets the
 * instrument itself.
 */
package app.dom;

import app.window.ChartHost;
import app.window.StatusBar;
import app.window.UpdateStatus;
import app.window.LinkedWindow;
import app.chart.OrderSummary;
import action.ActionItem;
import fx.FxUtil;
import com.melsanex.platform.common.xml.XmlUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.OrderToolbar;
import com.melsanex.platform.ui.component.PositionToolbar;
import com.melsanex.platform.ui.component.TradeToolbar;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Acts both as a linked window and as a ChartHost; the constructor registers it with ChartHost and
 * destroy unregisters it, so each created frame must be destroyed to leave the registry.
 */
public class DomFrame extends LinkedWindow implements ChartHost{
	
	
	/**
	 * Central panel; every action bound through bindAction receives it, and its instrument stays
	 * in step with the window's instrument through the two-way binding.
	 */
	private DomPanel domPanel;
	/**
	 * Status bar container; its children are replaced in onLayoutLoaded, and it is placed below
	 * the panel only while the status bar is enabled.
	 */
	private StatusBar root;
	private OrderToolbar orderPanel;
	/**
	 * Icon-only label that onLayoutLoaded adds to the status bar only when UpdateStatus reports an
	 * update, checked on each rebuild.
	 */
	private Label updateLabel;
	private PositionToolbar positionBar;
	private TradeToolbar tradeBar;
	private MenuBar menuBar;
	// set while the instrument is changed programmatically, so the instrument listener stays quiet
	private boolean updatingInstrument = false;
	
	/**
	 * Parts are created before the listeners and before onInitialized, so the bound actions and
	 * layout rebuilds find their fields set.
	 */
	public DomFrame() {
		applyIcon(Icon.DOM);

		this.root = new StatusBar();
		orderPanel = new OrderToolbar();
		tradeBar = new TradeToolbar();
		// The position toolbar shares the window's chart-link property, so a link change shows up
		// there too.
		positionBar = new PositionToolbar(chartLinkProperty(), false);
		
		updateLabel = new Label("", Icon.DOWNLOAD.get());
		updateLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		updateLabel.setTooltip(new Tooltip(translate("TOOLTIP_UPDATE_AVAILABLE")));
		
		this.root.setOnContextMenuRequested(ev -> showContextMenu(ev));
		
		// The cast picks the MWInstrument constructor for a null instrument; bindBidirectional
		// then gives the panel's property the window's current value.
		domPanel = new DomPanel((MWInstrument) null);
		domPanel.getInstrumentProperty().bindBidirectional(instrument);
		domPanel.getToolBarVisibleProperty().bindBidirectional(toolBarVisibleProperty());
		// The frame is passed in two roles, alongside the panel the menu bar acts on.
		menuBar = new DomMenuBar(this, this, domPanel);

		// Any change to menu bar, status bar or toolbar visibility rebuilds the whole content
		// pane.
		menuBarProperty().addListener((ChangeListener) (v, oldValue, newValue) -> { onLayoutLoaded(); });
		statusBarProperty().addListener((ChangeListener) (v, oldValue, newValue) -> { onLayoutLoaded(); });
		toolBarVisibleProperty().addListener((ChangeListener) (v, oldValue, newValue) -> { onLayoutLoaded(); });
		
		// JavaFX calls this listener synchronously inside the setter, which is why raising
		// updatingInstrument around a set is enough to mute it.
		instrumentProperty().addListener((ChangeListener) (v, oldValue, newValue) -> {
			if(updatingInstrument) return;
			// Only the title refresh is moved to the FX thread; BarSizeUtil.updateInstrument runs
			// on whatever thread changed the instrument.
			FxUtil.runOnFxThread(() -> { onSettingsChanged(); });
			BarSizeUtil.updateInstrument(this, (MWInstrument) newValue);
		});
		
		// A null link restores the plain DOM icon; otherwise the window shows the link's own icon.
		chartLinkProperty().addListener((ChangeListener) (v, oldValue, newValue) -> {
			if(newValue == null) applyIcon(Icon.DOM);
			else applyIcon(((Enums.ChartLink) newValue).getFXIcon());
		});
		
		setSize(550, 600);
		// Actions are registered before the frame joins the ChartHost registry.
		onInitialized();
		ChartHost.register(this);
		this.domPanel.setShowExtra(true);
	}
	
	/**
	 * Opens the window on a given instrument.
	 */
	public DomFrame(MWInstrument instrument) {
		this();
		// With the flag raised, the listener skips both the title refresh and
		// BarSizeUtil.updateInstrument; the title is then set directly instead.
		updatingInstrument = true;
		setInstrument(instrument);
		onSettingsChanged();
		updatingInstrument = false;
		// Needed here because setting the instrument touches no layout property, so no listener
		// would build the content pane.
		onLayoutLoaded();
	}
	
	@Override
	protected String getType() {
		// Type key that tells this window kind apart from others.
		return "dom";
	}
	
	@Override
	public void destroy() {
		// The panels are released first, then the ChartHost entry, and the superclass teardown
		// runs last.
		domPanel.destroy();
		orderPanel.destroy();
		ChartHost.unregister(this);
		super.destroy();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List getNVPs() {
		// Appends the chart link, instrument and panel settings to the superclass pairs, under the
		// same keys fromJSON reads back: "link", "instr" and "settings".
		List nvps = super.getNVPs();
		nvps.add(nvp("link", getChartLink()));
		nvps.add(nvp("instr", domPanel.getInstrument()));
		nvps.add(nvpJson("settings", domPanel.getSettings()));
		return nvps;
	}

	@Override
	public void fromJSON(JSONObject json) {
		// Panel settings are restored before the instrument, and the superclass state is applied
		// last.
		domPanel.fromJSON(json.obj("settings"));
		// A missing or unknown link name makes valueOf throw; the error is swallowed and the
		// current link is kept.
		try {
			setChartLink(Enums.ChartLink.valueOf(json.str("link")));
		}catch(Exception e) {}
		// The stored instrument is passed through resolveExpiredContract before use; the flag
		// keeps the listener, and with it BarSizeUtil, out of this set, so the title is refreshed
		// directly.
		updatingInstrument = true;
		instrument.set(MWInstrument.resolveExpiredContract(readMWInstrument(json, "instr")));
		onSettingsChanged();
		updatingInstrument = false;
		super.fromJSON(json);
	}
	
	@Override
	protected void applyLayout(Element root) {
		// The link is applied only when the attribute is non-blank; a bad name prints a stack
		// trace and loading goes on with the settings element.
		String link = root.getAttribute("link");
		if(!CollectionUtil.isBlank(link)) {
			try { setChartLink(Enums.ChartLink.valueOf(link)); }
			catch(Exception ex) { ex.printStackTrace(); }
		}
		Element settings = XmlUtil.findChild("settings", root);
		domPanel.readXml(settings);
		super.applyLayout(root);
	}

	
	@Override
	protected void onInitialized() {

		// Each handler receives the panel and wraps its service call in dom.execute; position
		// actions pass account and instrument, while order actions read ticker, account and
		// quantity from the panel when the action fires.
		bindAction(Enums.Action.FLATTEN_POSITION, (dom) -> {
			dom.execute(() -> ServiceHome.closeInstrument(dom.getAccount(), dom.getInstrument(), dom));
		});
		bindAction(Enums.Action.REVERSE_POSITION, (dom) -> {
			dom.execute(() -> ServiceHome.reversePosition(dom.getAccount(), dom.getInstrument(), dom));
		});
		bindAction(Enums.Action.BREAK_EVEN, (dom) -> {
			dom.execute(() -> ServiceHome.breakEven(dom.getAccount(), dom.getInstrument(), dom));
		});

		bindAction(Enums.Action.CANCEL_ALL_ORDERS, (dom) -> {
			// OrderHelper takes the instrument before the account, unlike the ServiceHome calls
			// around it.
			dom.execute(() -> OrderHelper.cancelAllOrders(dom.getInstrument(), dom.getAccount(), dom));
		});

		bindAction(Enums.Action.BUY_MARKET, (dom) -> {
			dom.execute(() -> ServiceHome.buyMarket(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom));
		});
		bindAction(Enums.Action.SELL_MARKET, (dom) -> {
			dom.execute(() -> ServiceHome.sellMarket(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom));
		});
		bindAction(Enums.Action.BUY_LIMIT, (dom) -> {
			// Limit and stop orders also pass the panel's time in force and order expiry.
			dom.execute(() -> ServiceHome.buyLimit(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.sellLimit(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.BUY_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.buyStop(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.sellStop(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});


		// Combo orders differ only by the OrderCombo constant and the BUY or SELL side; the other
		// arguments match the limit and stop orders.
		bindAction(Enums.Action.BUY_LIMIT_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_LIMIT_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_S, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_LIMIT_TRAIL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_LIMIT_TRAIL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_T, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_LIMIT_STOP_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_LIMIT_STOP_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_SL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_LIMIT_TRAIL_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_LIMIT_TRAIL_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.LIMIT_TL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_STOP_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_S, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_STOP_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_S, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_STOP_TRAIL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_T, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_STOP_TRAIL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_T, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_STOP_STOP_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_STOP_STOP_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_SL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_STOP_TRAIL_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_STOP_TRAIL_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.STOP_TL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_MKT_S, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_S, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_MKT_S, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_S, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_MKT_T, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_T, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_MKT_T, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_T, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_MKT_SL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_MKT_SL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_SL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_MKT_TL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_MKT_TL, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.MKT_TL, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});

		// OCO Orders
		bindAction(Enums.Action.BUY_OCO_LIMIT_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_OCO_LIMIT_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_OCO_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_OCO_LIMIT, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		bindAction(Enums.Action.BUY_OCO_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, dom.getTicker(), dom.getAccount(), Enums.OrderAction.BUY, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		bindAction(Enums.Action.SELL_OCO_STOP, (dom) -> {
			dom.execute(() -> ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, dom.getTicker(), dom.getAccount(), Enums.OrderAction.SELL, dom.getQuantity(), dom.getTimeInForce(), dom.getOrderExpiry(), dom));
		});
		
		// Entry/exit actions go to the panel's OrderSummary instead of a service; the offsets are
		// zero-based, so ENTRY_EXIT_3 sends at offset 2.
		actionRegistry.register(Enums.Action.ENTRY_EXIT_1, ev -> sendOrderAtOffset(0));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_2, ev -> sendOrderAtOffset(1));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_3, ev -> sendOrderAtOffset(2));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_4, ev -> sendOrderAtOffset(3));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_5, ev -> sendOrderAtOffset(4));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_6, ev -> sendOrderAtOffset(5));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_7, ev -> sendOrderAtOffset(6));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_8, ev -> sendOrderAtOffset(7));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_9, ev -> sendOrderAtOffset(8));
		actionRegistry.register(Enums.Action.ENTRY_EXIT_10, ev -> sendOrderAtOffset(9));
		
		// The superclass step runs only after this class's actions are registered.
		super.onInitialized();
	}
	
	/**
	 * The lambda reads the domPanel field each time the action fires, not when it is registered.
	 */
	private void bindAction(ActionItem item, DomAction domAction) {
		actionRegistry.register(item, (ev) -> domAction.exec(domPanel));
	}
	
	private void sendOrderAtOffset(int offset) {
		// Does nothing when there is no panel or the panel has no order summary.
		if(domPanel == null) return;
		OrderSummary summary = domPanel.getOrderSummary();
		if(summary != null) summary.sendAtOffset(offset);
	}
	
	@Override
	protected void onLayoutLoaded() { 
		
		// Assumes the content pane is a VBox; any other pane type fails the cast.
		VBox bottom = (VBox)getContentPane();

		// The status bar runs from left to right: spacer, order toolbar, optional update icon,
		// spacer, position toolbar, filler, trade toolbar and spacer; with the status bar off,
		// root keeps its old children but is not shown.
		if(isStatusBar()) {
			List children = CollectionUtil.asList((Node)createSpacer(5), orderPanel);
			if(UpdateStatus.isUpdateAvailable()) children.add(updateLabel);
			children.add(createSpacer(5));
			children.add(positionBar);
			children.add(createExtraBar());
			children.add(tradeBar);
			children.add(createSpacer(5));
			root.getChildren().setAll(children);
		}
		
		List children = new ArrayList<>();
		if(isMenuBar()) children.add(this.menuBar);
		// Lets the panel take all spare height, so the menu and status bars keep their preferred
		// sizes.
		VBox.setVgrow(domPanel, Priority.ALWAYS);
		children.add(domPanel);
		if(isStatusBar()) children.add(root);
		
		// setAll replaces the children, so repeated rebuilds never add duplicates.
		bottom.getChildren().setAll(children);
	}
	
	/** The room between the position and trade items of the status bar. */
	private Node createExtraBar() {
		// Returns a fresh filler node on each call, because one JavaFX node cannot sit in a scene
		// graph twice.
		return createFiller();
	}

	@Override
	public void onSettingsChanged() {
		// Builds the title from account and symbol: account "A1" with symbol "ES" gives "A1 - ES",
		// a blank account gives "ES", and no instrument gives just the account or an empty string.
		String accId = domPanel.getAccountId();
		String title = "";
		MWInstrument instr = getInstrument();
		if (instr == null) title = CollectionUtil.isBlank(accId) ? "" : accId;
		else if(!CollectionUtil.isBlank(accId)) title = accId + " - " + instr.getSymbol();
		else title = instr.getSymbol();
		setTitle(translate("TITLE_DOM", title));
	}
	
}
