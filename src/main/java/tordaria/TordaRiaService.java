/*
 * Connects the trading platform to a JSON-over-HTTP brokerage API. connectWith logs in, stores the
 * session key, user id and commission rate, loads accounts, fills the symbol/instrument-id maps,
 * and only then starts the poller, threads and heartbeat. Every later call depends on that state
 * through buildHeaders, toInstrumentId and toSymbol. pingServer rebuilds positions and sends each
 * known order id through updateOrder2, which reconciles the server's order into OrderDirectory.
 * placeOrder2, modifyOrder2 and cancelOrder2 change orders on the server and use pendingCancelIds
 * so a concurrent poll skips ids that are being replaced or cancelled.
 */
package tordaria;

import static com.melsanex.platform.common.Enums.OrderAction.BUY;
import static com.melsanex.platform.common.Enums.OrderAction.SELL;
import static com.melsanex.platform.common.Enums.OrderStatus.BUSTED;
import static com.melsanex.platform.common.Enums.OrderStatus.CANCELED;
import static com.melsanex.platform.common.Enums.OrderStatus.EXPIRED;
import static com.melsanex.platform.common.Enums.OrderStatus.FILLED;
import static com.melsanex.platform.common.Enums.OrderStatus.PARTIALLY_FILLED;
import static com.melsanex.platform.common.Enums.OrderStatus.STOPPED;
import static com.melsanex.platform.common.Enums.OrderType.LMT;
import static com.melsanex.platform.common.Enums.OrderType.MKT;
import static com.melsanex.platform.common.Enums.OrderType.STP;
import static com.melsanex.platform.common.Enums.OrderType.STPLMT;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.service.ServiceHome;

import app.license.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Encoder;
import net.HttpClient2;
import net.HttpResponse2;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Bar3;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class TordaRiaService extends AbstractService {
	static final String LIVE_API_URL = "https://api.tordaria.io/v1/";
	static final String PRACTICE_API_URL = "https://api.tordaria.net/v1/";
	
	/**
	 * Only DATA_TIMEOUT is passed to the timed HTTP calls in this class.
	 */
	public final static int REQUEST_TIMEOUT=30000;
	public final static int SHORT_TIMEOUT=15000;
	public final static int DATA_TIMEOUT = 30000;
	
	/**
	 * Set by connectWith from the login reply. buildHeaders adds it to a request only when it is
	 * non-empty, so requests made before login carry no session header.
	 */
	String sessionKey;
	/**
	 * Read from the login reply and used as an order's commission whenever the server's own
	 * commission field is zero or negative.
	 */
	double commissionRate;
	/**
	 * Used to build the per-user account URLs and is sent as userID in every order payload.
	 */
	String userId;
	
	public TordaRiaService() {
		super(new TordaRiaConfig());
		// The poller is created here but is handed to CommonContext only after a successful,
		// non-test login.
		poller = new OrderPoller(this);
		minCheckInterval = 500;
	}
	
	@Override
	public OrderListener createOrderListener(MWOrder order) {
		return new OrderTracker(this, order, this);
	}
	
	/**
	 * The server of the connection (its setting), with the API's version path; when it is empty, the
	 * live endpoint is used only when AppSettings.isReady() is true, otherwise the practice endpoint.
	 */
	String baseUrl() {
		String server = getConnectionInfo() == null ? null : getConnectionInfo().getServer();
		if (!CollectionUtil.isEmpty(server))
			return server.replaceAll("/+$", "") + "/v1/";
		return AppSettings.isReady() ? LIVE_API_URL : PRACTICE_API_URL;
	}
	
	@Override
	@SneakyThrows
	public boolean connectWith(Credentials info, boolean testOnly) {
		String url = baseUrl() + "userSessions";
		// The username is recorded before the request, so it is set even when the login fails.
		setUsername(info.getUsername());

		org.apache.http.client.HttpClient client = HttpClient2.getClient();
		org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(url);
		String result = "";
		
		// Only username and password pass through JSONObject.quote, which escapes quotes and
		// backslashes in them; the OS name and version are inserted as they are.
		String body = "{\n" + 
				"\"appTypeID\": \"27\",\n"+ 
				"\"appVersion\": \"5.4.13\",\n"+ 
				"\"languageID\": \"en_US\",\n"+ 
				"\"osType\": \"" + System.getProperty("os.name") + "\",\n"+ 
				"\"osVersion\": \"" + System.getProperty("os.version") + "\",\n"+ 
				"\"scrRes\": \"1920x1200\",\n"+ 
				"\"username\": " + JSONObject.quote(info.getUsername()) + ",\n"+ 
				"\"password\": " + JSONObject.quote(info.getPassword()) + ",\n"+
				"\"guest\": false\n"+ 
				"}";
		
		try {
			post.setEntity(org.apache.http.client.entity.EntityBuilder.create().setText(body).setContentType(org.apache.http.entity.ContentType.APPLICATION_JSON).build());

		    // The whole body is read before the status is checked, so a non-200 error can carry
		    // the server's text.
		    org.apache.http.HttpResponse response = client.execute(post);
		    // read the content of the response
		    try (java.io.BufferedReader rd = new java.io.BufferedReader(new java.io.InputStreamReader(response.getEntity().getContent()))) {
		    String line = "";
		    while ((line = rd.readLine()) != null) {
		      result += line;
		    }
		    }

			int code = response.getStatusLine().getStatusCode();
			// A 404 is reported as invalid credentials; any other non-200 code becomes a generic
			// login error that carries the code and the body.
			if (code == 404)
				throw new MWException(ErrorCodes.E_DW_LOGIN_INVALID_CREDENTIALS);
			if (code != 200)
				throw new MWException(ErrorCodes.E_DW_LOGIN_ERROR1,code, result);
			
			// A test login stops here, after checking the credentials. It stores no session,
			// accounts or instruments, starts nothing and leaves connected unchanged.
			if (testOnly) return true;

			JSONObject json = new JSONObject(result);
			userId = json.str("userID");
			sessionKey = json.str("sessionKey");
			commissionRate = json.getDouble("commissionRate");

			loadAccounts(json.getJSONArray("accounts"));

			// The full instrument list is fetched with the new session headers and fills both
			// lookup maps. Each instrumentID is stored in both directions, so toInstrumentId and
			// toSymbol agree for every instrument loaded here.
			result = HttpClient2.getTextWithTimeout(baseUrl() + "instruments", buildHeaders(), null, DATA_TIMEOUT);
			JSONArray array = new JSONArray(result);
			for (int i=0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				symbolToInstrumentId.put(obj.str("symbol"), obj.str("instrumentID"));
				instrumentIdToSymbol.put(obj.str("instrumentID"), obj.str("symbol"));
			}
		}
		catch (MWException exc) {
			throw exc;
		}
		catch (Exception exc) {
			exc.printStackTrace();
			throw new MWException(ErrorCodes.E_DW_LOGIN_ERROR2, exc.getMessage());
		}

		// The connected flag and the background work start only after accounts and instruments are
		// loaded, so the poller never runs against empty maps.
		connected = true;
		CommonContext.addTask(poller);
		startThreads();
		startHeartbeat();
		return true;
	}
	
	@Override
	public void onDisconnect() {
		// Teardown stops the heartbeat before the connected flag is cleared and the threads are
		// stopped.
		stopHeartbeat();
		connected = false;
		stopThreads();
	}
	
	@Override
	public void beforeReload() {
		// Only accounts are refreshed on reload. If the body is not a JSON array, the exception is
		// printed, loadAccounts is never reached and the current accounts stay as they are.
		String url = baseUrl() + "users/" + userId + "/accounts";
		String json = HttpClient2.getTextWithTimeout(url, buildHeaders(), null, DATA_TIMEOUT);
		try {
			loadAccounts(new JSONArray(json));
		} 
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Clears every account, then adds one Account per array element. An element that fails to
	 * parse is logged and skipped while the rest still load, and resetAll runs once at the end
	 * even if every element failed.
	 */
	void loadAccounts(JSONArray array) {
		clearAccounts();
		for(int i=0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Account acct = new Account(obj.str("accountID"));
				acct.setUseAccountName(true);
				acct.setAccountName(obj.str("accountNo"));
				acct.setCashBalance(obj.getDouble("cash"));
				// Balance is set equal to cash; no other balance figure is read from the reply.
				acct.setBalance(acct.getCashBalance());
				// The numeric type is kept as text and also given a label, e.g. 2 gives type "2"
				// and description "Live"; unlisted values give "Unknown".
				acct.setType(obj.getInt("accountType")+"");
				switch(obj.getInt("accountType")) {
				case 1: acct.setTypeDesc("Practice"); break;
				case 2: acct.setTypeDesc("Live"); break;
				default:
					acct.setTypeDesc("Unknown");
				}
				
				// Account status codes become readable labels; any code outside 1, 2, 3 and 9
				// becomes "Unknown".
				switch(obj.getInt("status")) {
				case 1: acct.setStatus("Pending"); break;
				case 2: acct.setStatus("Open"); break;
				case 3: acct.setStatus("Open no new trades"); break;
				case 9: acct.setStatus("Closed"); break;
				default:
					acct.setStatus("Unknown");
				}
				acct.setMarginRate(obj.getDouble("margin"));
				acct.setBaseCurrency(obj.str("currencyID"));
				acct.setLongOnly(obj.is("longOnly"));
				acct.setInterestFree(obj.is("interestFree"));
				acct.setFreeTradeBalance(obj.getInt("freeTradeBalance"));
				
				addAccount(acct);
			}
			catch (Exception exc) {
				CollectionUtil.logger.warning("DWService::loadAccounts() error loading accounts: " + exc.getMessage());
				exc.printStackTrace();
			}
		}
		resetAll();
	}
	
	@Override
	public void loadOrdersAndPositions() {
		// Both hooks only make sure the session is connected; positions and orders are actually
		// read in pingServer.
		ensureConnected();
	}

	@Override
	public void resetOrders() {
		ensureConnected();
	}

	@Override
	public boolean pingServer() {
		// For each account, pingServer fetches the account detail, builds positions, collects
		// order ids and reconciles each id through updateOrder2. It then replaces all positions at
		// once. The headers built here are shared by the account calls; updateOrder2 builds its
		// own.
		Map<String,String> headers = buildHeaders();
		
		List<Position> positions = new ArrayList<Position>();
		List<String> accountIds = new ArrayList<String>();
		for(Account acct: getAccounts())
			accountIds.add(acct.getAccountID());
		
		for(String id: accountIds) {
			HttpResponse2 resp = HttpClient2.getResponse(baseUrl() + "users/" + userId + "/accounts/" + id, headers, null, DATA_TIMEOUT);
			// An account whose request fails is logged and skipped, so it gets no positions or
			// order updates in this pass. clearPositions below still drops its earlier positions.
			if (!resp.isSuccess()) {
				CollectionUtil.logger.warning("DWService::loadAccounts() error loading orders for account: " + id + " error code: " + resp.getStatusCode());
				CollectionUtil.logger.warning(resp.getBody());
			}
			else {
				// Order ids for this account only, without duplicates. The server's open orders
				// are merged with the locally open ones, so an order the server no longer lists as
				// open is still looked up and brought to its final status.
				List<String> oids = new ArrayList<>();
				try {
					JSONObject obj = new JSONObject(resp.getBody());
					
					JSONArray pos = obj.getJSONArray("positions");
					for(int j=0; j < pos.length(); j++) {
						JSONObject posObj = pos.getJSONObject(j);
						
						String symbol = toSymbol(posObj.str("instrumentID"));
						// Build the position
						MWInstrument temp = findInstrument(symbol, null, null, null);
						if (temp != null) {
							MWInstrument inst = MWInstrument.create(temp);
							LiveTicker tick = LiveTicker.get(inst);
							
							int qty = posObj.getInt("openQty");
							// Average price is cost basis divided by quantity, e.g. 1500 / 10 =
							// 150. A zero openQty gives an infinite or NaN float rather than an
							// exception, and that position is skipped below.
							float price = (float) (posObj.getDouble("costBasis")/qty);
							
							int posQty;
							// Side "B" gives a positive quantity and anything else a negative one,
							// e.g. openQty 10 on side "S" becomes -10.
							if (CollectionUtil.matches(posObj.str("side"), "B")) 
								posQty = Math.abs(qty);
							else 
								posQty = -1 * Math.abs(qty);
							
							if (posQty == 0) {
								continue;
							}
							// The id joins account and symbol, so there is at most one position
							// per symbol per account.
							String positionId = (id + ":" + symbol);
							Position pos2 = new Position(positionId, id, "", tick, posQty != 0);
							// Option prices are divided by the contract size, or by 100 when none
							// is set, e.g. 250 per contract becomes 2.5.
							if (inst.isOption()) {
								int divisor = 100;
								if (inst.getContractSize() > 0)
									divisor = inst.getContractSize();
								price = price/divisor;
							}
							pos2.setAvgPrice(price);
							pos2.setQuantity(posQty);
							pos2.updateUnrealizedPnL();
							pos2.updateMarketValue();
							positions.add(pos2);
						}
						else {
							CollectionUtil.logger.warning("DWService::doPollOrders() instrument not found for symbol: " + symbol);
						}
					}

					// Open orders
					JSONArray orders = obj.getJSONArray("orders");
					for(int j=0; j < orders.length(); j++) {
						JSONObject o = orders.getJSONObject(j);
						String oid = o.str("orderID");
						if (!oids.contains(oid))
							oids.add(oid);
					}
					
				}
				catch (Exception exc) {
					CollectionUtil.logger.warning("DWService::doPollOrders() " + exc.getMessage() + " content:" + resp.getBody());
					exc.printStackTrace();
				}

				// MWOrders
				List<MWOrder> orders = OrderDirectory.getOpenOrders();
				for(MWOrder o: orders) {
					if (CollectionUtil.areEqual(id, o.getAccountID())) {
						if (!oids.contains(o.getOrderId()))
							oids.add(o.getOrderId());
					}
				}
				for(String oid: oids) {
					updateOrder2(id, oid);
				}

			}
		}
		// Positions are cleared and re-created only after every account is processed, so the
		// directory never holds a half-built set.
		clearPositions();
		for(Position pos: positions)
			PositionDirectory.created(pos);
		// Returns true even when accounts or orders failed; failures are only logged.
		return true;
	}
	
	/**
	 * Fetches one order and reconciles it into OrderDirectory. Returns false only when no body
	 * arrives after the retries, in which case the order is cancelled locally. Every other path
	 * returns true, including exceptions, which are printed.
	 */
	boolean updateOrder2(String accountId, String orderId) {
		if (pendingCancelIds.contains(orderId))
			return true; // pending cancel, ignore the order

		try {
			String url = baseUrl() + "orders/" + Encoder.encode(orderId);
			int tries = 0;
			String result = "";
			// Up to 10 attempts 500 ms apart, i.e. at most about 5 s of sleeping on top of the
			// request timeouts.
			while(tries < 10) {
				HttpResponse2 resp = HttpClient2.getResponse(url, buildHeaders(), null, DATA_TIMEOUT);
				if (resp.isSuccess()) {
					result = resp.getBody();
					break;
				}
				Thread.sleep(500);
				tries++;
			}
			
			// An empty body is treated the same way as no successful response.
			if (CollectionUtil.isEmpty(result)) {
				CollectionUtil.logger.warning("DWService::updateOrder() no response for order: " + orderId + " removing order");
				OrderDirectory.cancelOrder(orderId);
				return false;
			}
			
			JSONObject obj = new JSONObject(result);
			Enums.OrderType type = convertOrderType5(obj.str("ordType"));
			Enums.OrderStatus status = convertOrderStatus6(obj.str("ordStatus"));
			// BUSTED and STOPPED both count as rejections here; convertOrderStatus6 yields them
			// for codes "7", "8" and "H".
			boolean rejected = CollectionUtil.isOneOf(status, BUSTED, STOPPED);
			Enums.OrderAction action = convertOrderAction4(obj.str("side"));
			
			String symbol = toSymbol(obj.str("instrumentID"));
			MWInstrument temp = findInstrument(symbol, null, null, null);
			if (temp == null) {
				CollectionUtil.logger.warning("DWService::updateOrder() instrument not found for symbol: " + symbol);
				return true;
			}
			MWInstrument inst = MWInstrument.create(temp);
			
			// An order replaced or cancelled while it was read is left alone as well: its id has moved on
			if (pendingCancelIds.contains(orderId)) return true;
			MWOrder order = OrderDirectory.findOrder(orderId);
			boolean newOrder = (order == null);
			if (newOrder) {
				// An unknown id is created only for a live order. A cancelled, expired or rejected
				// order the directory does not know is ignored.
				if (CollectionUtil.isOneOf(status, CANCELED, EXPIRED) || rejected) {
					// Deleted, modified, or reversal orders should not be created here. Deletes and 
					// Reversals are handled directly, and modifications create new orders, which we 
					// don't want.
					return true;
				}
				order = new MWOrder(accountId, orderId, LiveTicker.get(inst), action, type, status);
			}

			// A rejection is recorded and reported right away, before any quantities or prices are
			// read.
			if (rejected) {
				order.setRejected(true);
				order.setRejectCode("REJECTED");
				order.setRejectReason(obj.str("ordRejReason"));
				OrderDirectory.orderRejected(orderId);
				return true;
			}

			int qty = obj.getInt("orderQty");
			int leavesQty = obj.getInt("leavesQty");
			int cumQty = obj.getInt("cumQty");
			Enums.TIF tif = convertTIF2(obj.str("timeInForce"));
			long orderDate = parseTimestamp(obj.str("createdWhen"));
			
			// Falls back to the creation time when the server gives no execution time.
			long executedDate = orderDate;
			if (!CollectionUtil.isEmpty(obj.str("executedWhen")))
				executedDate = parseTimestamp(obj.str("executedWhen"));

			// Both prices are rounded to the instrument's tick before they are compared with the
			// stored values below.
			float lmt = inst.round(obj.getFloat("limitPrice"));
			float stop = inst.round(obj.getFloat("price"));
			double gross = obj.getDouble("grossTradeAmt");
			float avgPrice = obj.getFloat("lastPx");
			// The average price is gross amount divided by filled quantity when both are non-zero,
			// e.g. 1005 / 10 = 100.5; otherwise lastPx is used.
			if (gross != 0 && cumQty > 0) avgPrice = (float)(gross/cumQty); 
			float lastFillPrice = obj.getFloat("lastPx");
			
			double comm = obj.getDouble("commission");
			if (comm <= 0) comm = commissionRate; // case where not set 
			
			// Order-level fields are compared first. Fill fields are compared only when those
			// match and the order is filled or partly filled, so a fill-only change is still
			// detected.
			boolean changed = false;
			if (tif != order.getTif() 
					|| qty != order.getQuantity()
					|| status != order.getStatus()
					|| lmt != order.getLimitPrice()
					|| stop != order.getStopPrice()) {
				changed = true;
			}
			else if (status == FILLED || status == PARTIALLY_FILLED) {
				if (   avgPrice != order.getAvgFillPrice()
						||   leavesQty != order.getRemaining()
						|| cumQty != order.getFilled())
					changed = true;
			}

			// An existing order with no detected change is left alone and the method returns true.
			if (changed || newOrder) {
				order.setTif(tif);
				order.setTicket(obj.str("orderNo"));
				order.setOrderDate(new Date(orderDate));
				order.setQuantity(qty);
				order.setStatus(status);
				order.setRejected(rejected);
				order.setCommission(comm);
				
				// Only an LMT order takes the server's limit price, and only an STP order takes
				// its stop price as the aux price.
				switch(order.getType()) {
				case LMT: 
					order.setLimitPrice(lmt);
					break;
				case STP: 
					order.setAuxPrice(stop);
					break;
				}
				
				switch(order.getStatus()) {
				// A partial fill copies the fill figures, creates or updates the order and
				// schedules an order reload, without watching the order.
				case PARTIALLY_FILLED:
					order.setLastFillPrice(lastFillPrice);
					order.setAvgFillPrice(avgPrice);
					order.setRemaining(leavesQty);
					order.setFilled(cumQty);
					order.setLastFillTime(executedDate);
					order.discardChanges();
					if (newOrder)
						OrderDirectory.createOrder(order);
					else 
						OrderDirectory.orderModified(order.getOrderId());
					scheduleLoadOrders();
					return true;
				// A full fill sets remaining to zero, reports the fill, records trade history for
				// the filled quantity and schedules a reload.
				case FILLED:
					order.setLastFillPrice(lastFillPrice);
					order.setAvgFillPrice(avgPrice);
					order.setRemaining(0);
					order.setFilled(cumQty);
					order.setLastFillTime(executedDate);
					order.discardChanges();
					OrderDirectory.orderFilled(order.getOrderId());
					recordTradeHistory(order, cumQty);
					scheduleLoadOrders();
					return true;
				case CANCELED:
				case EXPIRED:
					order.discardChanges();
					OrderDirectory.cancelOrder(order.getOrderId());
					return true;
				// Any other status, such as SUBMITTED or PENDING_NEW, creates or updates the order
				// and keeps it watched.
				default: 
					if (newOrder)
						OrderDirectory.createOrder(order);
					else
						OrderDirectory.orderModified(order.getOrderId());
					watchOrder(order);
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected List<MWInstrument> searchLocal(String symbol, String name, Enums.InstrumentType type,
			String currency, String exchange, boolean fullSearch) {
		// Only symbol and name go to the server. Type, currency and exchange are filtered here,
		// and every result is typed STOCK, so asking for any type other than null or STOCK always
		// returns an empty list.
		List<MWInstrument> results = new ArrayList<MWInstrument>();
		String url = baseUrl() + "instruments?";
		boolean first = true;
		
		if (!CollectionUtil.isEmpty(symbol)) {
			url += "symbol=" + Encoder.encode(symbol);
			first = false;
		}
		
		if (!CollectionUtil.isEmpty(name)) {
			// Only two query parameters exist, so the flag is not updated after the name is added.
			if (!first) url += "&";
			url += "name=" + Encoder.encode(name);
		}
		
		String json = HttpClient2.getText(url, buildHeaders(), null);
		try {
			JSONArray array = new JSONArray(json);

			for(int i=0; i < array.length(); i++) {
				JSONObject inst = array.getJSONObject(i);
				String sym = inst.str("symbol");
				String instId = inst.str("instrumentID");
				String desc = inst.str("name");
				String exch = "";
				if (inst.has("exchangeID"))
					exch = inst.str("exchangeID");
					
				// A missing currency defaults to USD and a missing exchange to empty.
				String curr = "USD";
				if (inst.has("currencyID"))
					curr = inst.str("currencyID");
				
				Enums.InstrumentType itype = Enums.InstrumentType.STOCK;
				
				if (type == null || type == itype) {
					// An empty value on either side passes a filter, e.g. a request for "EUR"
					// excludes an instrument in "USD", but an empty requested currency keeps it.
					if (CollectionUtil.isEmpty(curr) || CollectionUtil.isEmpty(currency) || CollectionUtil.areEqual(currency, curr)) {
						if (CollectionUtil.isEmpty(exch) || CollectionUtil.isEmpty(exchange) || CollectionUtil.areEqual(exchange, exch)) {
							// Search results add to symbolToInstrumentId only, so toSymbol does
							// not know ids first seen here.
							synchronized(symbolToInstrumentId) {
								symbolToInstrumentId.put(sym, instId);
							}
							// An existing instrument is updated only when the server's description
							// is non-empty and differs. A new one gets this connection as its
							// source and a 0.01 minimum tick.
							MWInstrument mwi = MWInstrument.getStrict(sym, getServiceType());
							if (mwi != null) {
								if (!CollectionUtil.isEmpty(desc) && !CollectionUtil.areEqual(desc, mwi.getDescription())) {
									mwi.setSourceDescription(desc);
									if (!CollectionUtil.isEmpty(exch))
										mwi.setExchange(exch);
									MWInstrument.update(mwi);
								}
							}
							else {
								mwi = new MWInstrument(sym, itype, exch, curr);
								mwi.setSource(getConnectionId());
								mwi.setMinTick(0.01);
								mwi.setSourceDescription(desc);
							}
							results.add(mwi);
						}
					}
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		
		return results;
	}

	@Override
	public List getHistory(DataRequest req, long s, long e) {
		List<Bar> bars = new ArrayList<>();
		MWInstrument inst = req.getInstrument();
		int barSize = req.getBarSize();
		
		String symbol = inst.getHistoricalSymbol(getServiceType());
		String instrumentId = toInstrumentId(symbol);
		// An unmapped symbol returns an empty list without making a request.
		if (CollectionUtil.isEmpty(instrumentId)) {
			CollectionUtil.logger.warning("DWService::getHistoricalData() unmapped symbol: " + symbol);
			return bars;
		}
		
		String url = baseUrl() + "bars?instrumentID=" + instrumentId;
		String type = "0";
		// The server serves 1, 5, 30 and 120 minutes and days (compression "0"): another size is
		// asked at the largest served size that divides it, and ServiceHome joins those bars.
		int served = barSize >= 1440 ? 1440 : barSize % 120 == 0 ? 120 : barSize % 30 == 0 ? 30 : barSize % 5 == 0 ? 5 : 1;
		// E.g. 60 minutes: 60 % 120 is not 0 but 60 % 30 is, so 30 is served with code "8". A size
		// of 1440 or more keeps code "0".
		if (served == 1) type = "1";
		else if (served == 5) type = "4";
		else if (served == 30) type = "8";
		else if (served == 120) type = "102";
		
		// Both bounds are sent as UTC ISO text at whole-second precision, since formatTimestamp
		// drops milliseconds.
		url += "&compression=" + type + "&dateStart=" + formatTimestamp(s) + "&dateEnd=" + formatTimestamp(e);
		
		String result = HttpClient2.getText(url, buildHeaders(), null);
		try {
			JSONObject obj = new JSONObject(result);
			// The rows come back as one string: rows separated by '|' and fields by ',', in the
			// order noted below.
			List<String> list = CollectionUtil.splitToList(obj.str("data"), '|');
			if (CollectionUtil.isEmpty(list))
				return bars;
			
			// Bars are tagged with the served size, not the requested one.
			BarSize bs = BarSize.getBarSize(served);
			
		    for(String line: list) {
		    	List<String> vals = CollectionUtil.splitToList(line, ',');
		    	// date,open,high,low,close,volume
		    	long date = parseTimestamp(vals.get(0));
		    	float open = inst.round(CollectionUtil.parseFloat(vals.get(1)));
		    	float high = inst.round(CollectionUtil.parseFloat(vals.get(2)));
		    	float low = inst.round(CollectionUtil.parseFloat(vals.get(3)));
		    	float close = inst.round(CollectionUtil.parseFloat(vals.get(4)));
		    	long vol = CollectionUtil.parseLong(vals.get(5));
		    	Bar b = new Bar3(bs, date, high, low, open, close, vol);
		    	// Invalid bars are dropped. A malformed row throws, which ends parsing, but the
		    	// bars already read are still returned.
		    	if (b.isValidFor(inst))
		    		bars.add(b);
		    }
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		// Sorting runs on every return after the request, including partial results.
		ServiceHome.sortBarsAscending(bars);
		return bars;
	}

	/**
	 * Posts the order, gives it the server's id, then reads it back until the service returns it and
	 * gives it its status.
	 */
	@Override
	public void placeOrder2(MWOrder order) throws MWException {
		MWInstrument inst = order.getInstrument();
		String symbol = inst.getSymbol(getServiceType());
		
		String url = baseUrl() + "orders";
		Account account = order.getAccount();
		
		String payload = "";
		try {
			JSONObject request = new JSONObject();
			request.put("accountID", account.getAccountID());
			request.put("accountNo", account.getAccountName());
			request.put("userID", userId);
			request.put("accountType", account.getType());
			request.put("ordType", toOrderTypeCode(order.getType()));
			// Side is "B" for a buy and "S" for anything else.
			request.put("side", order.isBuy() ? "B" : "S");
			request.put("instrumentID", toInstrumentId(symbol));
			// The adjusted quantity is rounded to a whole number and sent as text.
			request.put("orderQty", ""+Math.round(order.getAdjustedQuantity()));
			request.put("comment", "");

			// A limit order sends limitPrice and a stop order sends price; a stop limit sends
			// both.
			if (order.isLimit()) 
				request.put("limitPrice", inst.formatValue(order.getAdjustedLimitPrice()));
			if (order.isStop())
				request.put("price", inst.formatValue(order.getAdjustedAuxPrice()));
			
			payload = request.toString();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		
		String result = HttpClient2.post(url, buildHeaders(), payload, "application/json", DATA_TIMEOUT);
		// An empty reply to the POST is reported as an order timeout.
		if (CollectionUtil.isEmpty(result))
			throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol);
		try {
			JSONObject obj = new JSONObject(result);
			String id = obj.str("orderID");
			if (CollectionUtil.isEmpty(id))
				throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol);
			// The server id is assigned before the order is read back, so a poll in between finds
			// the order under it rather than creating a second one.
			OrderDirectory.assignNewOrderId(order, id);
			
			String lookupUrl = baseUrl() + "orders/" + Encoder.encode(id);
			result = "";
			
			// Same read-back as updateOrder2: up to 10 tries 500 ms apart, and no body after that
			// is a timeout.
			int tries = 0;
			while(tries < 10) {
				HttpResponse2 resp = HttpClient2.getResponse(lookupUrl, buildHeaders(), null, DATA_TIMEOUT);
				if (resp.isSuccess()) {
					result = resp.getBody();
					break;
				}
				Thread.sleep(500);
				tries++;
			}
			if (CollectionUtil.isEmpty(result))
				throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol);
			
			obj = new JSONObject(result);
			
		    Enums.OrderStatus t = convertOrderStatus6(obj.str("ordStatus"));

			order.setStatus(t);
			order.setTicket(obj.str("orderNo")); 
			order.setOrderDate(new Date(parseTimestamp(obj.str("createdWhen"))));
			order.setRejectReason(obj.str("ordRejReason"));
			// Here only BUSTED marks the order rejected. It is reported to the directory under the
			// new id, then raised as a placement error.
			order.setRejected(t == BUSTED);
			if (order.isRejected()) {
				order.setRejectCode("REJECTED");
				OrderDirectory.orderRejected(id);
				throw new MWException(ErrorCodes.E_PLACE_ORDER, order.getRejectReason());
			}
			
			int leavesQty = obj.getInt("leavesQty");
			int cumQty = obj.getInt("cumQty");
			long executedDate = parseTimestamp(obj.str("createdWhen"));
			if (!CollectionUtil.isEmpty(obj.str("executedWhen")))
				executedDate = parseTimestamp(obj.str("executedWhen"));
			
			double gross = obj.getDouble("grossTradeAmt");
			float avgPrice = obj.getFloat("lastPx");
			if (gross != 0 && cumQty > 0) avgPrice = (float)(gross/cumQty); 
			float lastFillPrice = obj.getFloat("lastPx");

			order.commitChanges();
			order.setTif(convertTIF2(obj.str("timeInForce")));
			double comm = obj.getDouble("commission");
			if (comm <= 0) comm = commissionRate; // case where not set 
			order.setCommission(comm);
			// A partial fill breaks out to the modified notice and watchOrder below, as does any
			// status not listed. Fills and cancellations return early.
			switch(order.getStatus()) {
			case PARTIALLY_FILLED:
				order.setLastFillPrice(lastFillPrice);
				order.setAvgFillPrice(avgPrice);
				order.setRemaining(leavesQty);
				order.setFilled(cumQty);
				order.setLastFillTime(executedDate);
				scheduleLoadOrders();
				break;
			case FILLED:
				order.setLastFillPrice(lastFillPrice);
				order.setAvgFillPrice(avgPrice);
				order.setRemaining(0);
				order.setFilled(cumQty);
				order.setLastFillTime(executedDate);
				OrderDirectory.orderFilled(order.getOrderId());
				recordTradeHistory(order, cumQty);
				scheduleLoadOrders();
				return;
				
			case CANCELED:
			case EXPIRED:
				order.discardChanges();
				OrderDirectory.cancelOrder(order.getOrderId());
				return;
			}
			
			OrderDirectory.orderModified(order.getOrderId());
			watchOrder(order);
		}
		catch (MWException exc) {
			throw exc;
		}
		catch (Exception exc) {
			exc.printStackTrace();
			throw new MWException(ErrorCodes.E_PLACE_ORDER, exc.getMessage());
		}
	}
	
	/**
	 * A modify is done as a replace. The old id is first held in pendingCancelIds so polling skips
	 * it and the old order is deleted, then a new order is posted and its id replaces the old one.
	 */
	@Override
	public void modifyOrder2(MWOrder order) throws MWException {
		String identifier = order.getOrderId();
		
		// The old id is held before the DELETE so a poll running at the same time skips it. Every
		// MWException in the delete step removes it again.
		pendingCancelIds.add(identifier);
		try {
			String url = baseUrl() + "orders/" + Encoder.encode(identifier);
			HttpResponse2 resp = HttpClient2.delete(url, buildHeaders(), null, DATA_TIMEOUT);
			String result = resp.getBody();
			
			if (CollectionUtil.isEmpty(result))
				throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), order.getInstrument().getSymbol(getServiceType()));
			
			String message = "";
			try {
				JSONObject obj = new JSONObject(result);
				message = obj.str("message");
			}
			catch (Exception exc) {
				throw new MWException(ErrorCodes.E_MODIFY_ORDER, exc.getMessage());
			}
			// A non-empty message field in the delete reply means the delete failed.
			if (!CollectionUtil.isEmpty(message))
				throw new MWException(ErrorCodes.E_MODIFY_ORDER, message);

		}
		catch (MWException exc) {
			pendingCancelIds.remove(identifier);
			throw exc;
		}
		
		MWInstrument inst = order.getInstrument();
		String symbol = inst.getSymbol(getServiceType());
		
		String url = baseUrl() + "orders";
		Account account = order.getAccount();
		String payload = "";
		try {
			// The replacement payload is built the same way as in placeOrder2, from the order's
			// current values, so the edited fields are what the server receives.
			JSONObject request = new JSONObject();
			request.put("accountID", account.getAccountID());
			request.put("accountNo", account.getAccountName());
			request.put("userID", userId);
			request.put("accountType", account.getType());
			request.put("ordType", toOrderTypeCode(order.getType()));
			request.put("side", order.isBuy() ? "B" : "S");
			request.put("instrumentID", toInstrumentId(symbol));
			request.put("orderQty", ""+Math.round(order.getAdjustedQuantity()));
			request.put("comment", "");

			if (order.isLimit()) 
				request.put("limitPrice", inst.formatValue(order.getAdjustedLimitPrice()));
			if (order.isStop())
				request.put("price", inst.formatValue(order.getAdjustedAuxPrice()));

			payload = request.toString();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		String result = HttpClient2.post(url, buildHeaders(), payload, "application/json", DATA_TIMEOUT);
		// The hold on the old id is released when the POST fails. The old order has already been
		// deleted on the server by this point.
		if (CollectionUtil.isEmpty(result)) {
			pendingCancelIds.remove(identifier);
			throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol);
		}
		try {
			JSONObject obj = new JSONObject(result);
			String id = obj.str("orderID");
			if (CollectionUtil.isEmpty(id)) {
				pendingCancelIds.remove(identifier);
				throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol);
			}
			// The server id is assigned before the order is read back, so a poll in between finds
			// the order under it rather than creating a second one.
			OrderDirectory.assignNewOrderId(order, id);
			
			String lookupUrl = baseUrl() + "orders/" + Encoder.encode(id);
			result = "";
			int tries = 0;
			while(tries < 10) {
				HttpResponse2 resp = HttpClient2.getResponse(lookupUrl, buildHeaders(), null, DATA_TIMEOUT);
				if (resp.isSuccess()) {
					result = resp.getBody();
					break;
				}
				Thread.sleep(500);
				tries++;
			}
			if (CollectionUtil.isEmpty(result))
				throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), symbol);
			
			obj = new JSONObject(result);
			
		    Enums.OrderStatus t = convertOrderStatus6(obj.str("ordStatus"));

			order.setStatus(t);
			order.setTicket(obj.str("orderNo")); 
			order.setOrderDate(new Date(parseTimestamp(obj.str("createdWhen"))));
			order.setRejectReason(obj.str("ordRejReason"));
			order.setRejected(t == BUSTED);
			if (order.isRejected()) {
				order.setRejectCode("REJECTED");
				OrderDirectory.orderRejected(id);
				throw new MWException(ErrorCodes.E_PLACE_ORDER, order.getRejectReason());
			}
			
			int leavesQty = obj.getInt("leavesQty");
			int cumQty = obj.getInt("cumQty");
			long executedDate = parseTimestamp(obj.str("createdWhen"));
			if (!CollectionUtil.isEmpty(obj.str("executedWhen")))
				executedDate = parseTimestamp(obj.str("executedWhen"));
			
			double gross = obj.getDouble("grossTradeAmt");
			float avgPrice = obj.getFloat("lastPx");
			if (gross != 0 && cumQty > 0) avgPrice = (float)(gross/cumQty); 
			float lastFillPrice = obj.getFloat("lastPx");

			order.commitChanges();
			order.setTif(convertTIF2(obj.str("timeInForce")));
			double comm = obj.getDouble("commission");
			if (comm <= 0) comm = commissionRate; // case where not set 
			order.setCommission(comm);
			switch(order.getStatus()) {
			case PARTIALLY_FILLED:
				order.setLastFillPrice(lastFillPrice);
				order.setAvgFillPrice(avgPrice);
				order.setRemaining(leavesQty);
				order.setFilled(cumQty);
				order.setLastFillTime(executedDate);
				scheduleLoadOrders();
				break;
			case FILLED:
				order.setLastFillPrice(lastFillPrice);
				order.setAvgFillPrice(avgPrice);
				order.setRemaining(0);
				order.setFilled(cumQty);
				order.setLastFillTime(executedDate);
				OrderDirectory.orderFilled(order.getOrderId());
				recordTradeHistory(order, cumQty);
				scheduleLoadOrders();
				return;
				
			case CANCELED:
			case EXPIRED:
				order.discardChanges();
				OrderDirectory.cancelOrder(order.getOrderId());
				return;
			}

			OrderDirectory.orderModified(order.getOrderId());
			watchOrder(order);
		}
		catch (MWException exc) {
			throw exc;
		}
		catch (Exception exc) {
			exc.printStackTrace();
			throw new MWException(ErrorCodes.E_MODIFY_ORDER, exc.getMessage());
		}
	}
	
	@Override
	public void cancelOrder2(MWOrder order) throws MWException {
		String identifier = order.getOrderId();
		// The id is held before the DELETE so polling does not re-create or update the order while
		// it is being cancelled.
		pendingCancelIds.add(identifier);
		try {
			String url = baseUrl() + "orders/" + Encoder.encode(identifier);
			HttpResponse2 resp = HttpClient2.delete(url, buildHeaders(), null, DATA_TIMEOUT);
			String result = resp.getBody();
			
			if (CollectionUtil.isEmpty(result))
				throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), order.getInstrument().getSymbol(getServiceType()));
			
			String message = "";
			try {
				JSONObject obj = new JSONObject(result);
				message = obj.str("message");
			}
			catch (Exception exc) {
				throw new MWException(ErrorCodes.E_CANCEL_ORDER, order.getOrderId(), exc.getMessage());
			}
			if (!CollectionUtil.isEmpty(message))
				throw new MWException(ErrorCodes.E_CANCEL_ORDER, message);
			// The order is cancelled locally only after the server's reply carries no message. On
			// success the id stays in pendingCancelIds, so later polls keep skipping it.
			OrderDirectory.cancelOrder(identifier);
		}
		catch (MWException exc) {
			pendingCancelIds.remove(identifier);
			throw exc;
		}
	}
	
	Map<String,String> buildHeaders() {
		// A new map on each call. The session header comes first when present, followed by the
		// JSON content headers.
		Map<String,String> headers = new LinkedHashMap<>();
		if (!CollectionUtil.isEmpty(sessionKey))
			headers.put("x-mysolomeo-session-key", sessionKey);
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		return headers;
	}
	
	public Enums.OrderType convertOrderType5(String dwName) {
		// Server codes "1" to "4" map to MKT, LMT, STP and STPLMT; any other code is logged and
		// treated as MKT.
		if      (CollectionUtil.matches(dwName, "1")) return MKT;
		else if (CollectionUtil.matches(dwName, "2")) return LMT;
		else if (CollectionUtil.matches(dwName, "3")) return STP;
		else if (CollectionUtil.matches(dwName, "4")) return STPLMT;
		else CollectionUtil.logger.warning("DWService::convertOrderType() unknown type: " + dwName);
		return Enums.OrderType.MKT;
	}

	String toOrderTypeCode(Enums.OrderType type) {
		// Inverse of convertOrderType5; MKT and any type not listed are sent as "1".
		switch(type) {
		case LMT: return "2";
		case STP: return "3";
		case STPLMT: return "4";
		}
		return "1";
	}
	
	public Enums.OrderStatus convertOrderStatus6(String status) {
		// Several codes share a status, e.g. "3", "4" and "I" are all CANCELED. An unmapped code
		// is logged and treated as CANCELED. A null status throws from the switch, and the
		// callers' catch blocks handle that.
		switch(status) {
		case "0": return Enums.OrderStatus.SUBMITTED;
		case "1": return Enums.OrderStatus.PARTIALLY_FILLED;
		case "2": return Enums.OrderStatus.FILLED;
		case "3": return Enums.OrderStatus.CANCELED;
		case "4": return Enums.OrderStatus.CANCELED;
		case "5": return Enums.OrderStatus.SUBMITTED;
		case "6": return Enums.OrderStatus.PENDING_CANCEL;
		case "7": return Enums.OrderStatus.STOPPED;
		case "8": return Enums.OrderStatus.BUSTED;
		case "9": return Enums.OrderStatus.SUSPENDED;
		case "A": return Enums.OrderStatus.PENDING_NEW;
		case "B": return Enums.OrderStatus.CALCULATED;
		case "C": return Enums.OrderStatus.EXPIRED;
		case "D": return Enums.OrderStatus.SUBMITTED;
		case "E": return Enums.OrderStatus.PENDING_REPLACE;
		case "H": return Enums.OrderStatus.BUSTED;
		case "I": return Enums.OrderStatus.CANCELED;
		case "R": return Enums.OrderStatus.SUBMITTED;
		}

		CollectionUtil.logger.warning("DWService::convertOrderStatus() unmapped status: " + status);
		return Enums.OrderStatus.CANCELED;
	}

	public Enums.TIF convertTIF2(String dwTif) {
		// A missing or empty value means DAY; an unknown non-empty value is logged and treated as
		// GTC.
		if (CollectionUtil.isEmpty(dwTif))
			return Enums.TIF.DAY;
		
//		DAY 0
//		GTC 1
		
		switch(dwTif) {
		case "0": return Enums.TIF.DAY;
		case "1": return Enums.TIF.GTC;
		}
		CollectionUtil.logger.warning("DWService::convertTIF() unmapped tif: " + dwTif);
		return Enums.TIF.GTC;
	}
	
	String tifToDescription(Enums.TIF tif) {
		// Gives a word for each TIF; anything unlisted falls back to "Day".
		switch(tif) {
		case DAY: return "Day";
		case GTC: return "GoodTillCanceled";
		case GTD: return "GoodTillDate";
		case IOC: return "ImmediateOrCancel";
		case FOK: return "FillOrKill";
		default: return "Day";
		}
	}
	
	String toInstrumentId(String symbol) {
		// Locks on the map itself, the same lock searchLocal takes when it adds entries.
		synchronized(symbolToInstrumentId) {
			return (String) symbolToInstrumentId.get(symbol);
		}
	}

	String toSymbol(String instrumentId) {
		synchronized(instrumentIdToSymbol) {
			return (String) instrumentIdToSymbol.get(instrumentId);
		}
	}
	
	/**
	 * Shared by the order actions and the polling path; the synchronized wrapper makes each add,
	 * remove and contains call atomic.
	 */
	List pendingCancelIds = Collections.synchronizedList(new ArrayList());
	OrderPoller poller;
	/**
	 * Plain HashMaps filled at login; the lookups and searchLocal guard them by locking on the map
	 * object.
	 */
	Map symbolToInstrumentId = new HashMap();
	Map instrumentIdToSymbol = new HashMap();
	Map syncCache = Collections.synchronizedMap(new HashMap());
	String lastMessage;
	
	/**
	 * SimpleDateFormat keeps mutable state, so each static formatter is only used inside a block
	 * synchronized on it. UTC is set so the literal 'Z' in the pattern reads correctly.
	 */
	private static SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		isoDateMillisFormat.setTimeZone(CollectionUtil.UTC);
	}
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		isoDateFormat.setTimeZone(CollectionUtil.UTC);
	}

	static long parseTimestamp(String dt) {
		try {
			// The format is chosen by a '.' after the first character, e.g. "…:05.250Z" uses the
			// millisecond pattern. A parse failure, or a null input, is printed and gives 0.
			if (dt.indexOf('.') > 0) { // include milliseconds
				synchronized(isoDateMillisFormat) {
					return isoDateMillisFormat.parse(dt).getTime();
				}
			} else {
				synchronized(isoDateFormat) {
					return isoDateFormat.parse(dt).getTime();
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		return 0;
	}

	static String formatTimestamp(long time) {
		synchronized(isoDateFormat) {
			// Formats without milliseconds, so a time of 12:00:05.750 is sent as 12:00:05.
			return isoDateFormat.format(new Date(time));
		}
	}
	
	static Enums.OrderAction convertOrderAction4(String name) {
		// "B" gives BUY and "S" gives SELL; anything else is logged and treated as BUY.
		if      (CollectionUtil.matches(name, "B")) return BUY;
		else if (CollectionUtil.matches(name, "S")) return SELL;
		else CollectionUtil.logger.warning("DWService::convertOrderAction() unknown type: " + name);
		return BUY;
	}
}
