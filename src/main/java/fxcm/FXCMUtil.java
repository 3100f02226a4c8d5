/*
 * Fills $NAME$ placeholders in string templates to build XML messages for a PDAS servlet, deflates
 * and Base64-encodes each one into the PDAS_HEADER_DEFLATE header of an HTTP request, and passes
 * the reply to the poller's processResponse2. Login stores the session id and host that every
 * later request reads. attachOrderSession sets the session that the history consumer thread sends
 * through. Order calls register their request ids in pendingOrderSync and the poller's
 * pendingOrders before sending, then wait on the stored sync object until it is notified or the
 * wait times out. History requests are queued and sent together once a second; every other message
 * goes out on the caller's thread.
 */
package fxcm;

import static com.melsanex.common.CollectionUtil.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.ServiceHome;

import fxcmservice.DataRequest;
import fxcmservice.FXCMAccount;
import fxcmservice.Session2;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

import org.w3c.dom.Element;

import net.HttpClient2;
import com.melsanex.platform.common.xml.XmlUtil;

/**
 * Every member is static, so the sequence counters, the streaming session, the sync map and the
 * history queue are shared by all callers in the JVM. The static synchronized methods all lock the
 * class object, so they shut each other out.
 */
public class FXCMUtil {
  /**
   * Passed as the timeout to every executeWithTimeout call here: the logins, attachOrderSession,
   * sendRequest, requestTicks and the consumer loop. queryHosts uses plain execute and does not
   * get this limit.
   */
  public static final int HTTP_TIMEOUT_MS = 40000;
  /**
   * waitOnOrder throws the no-response error when its wait has lasted at least this long, whether
   * the wait ended by notification or by timing out.
   */
  public static final int ORDER_WAIT_TIMEOUT_MS = 30000;

  /**
   * Supplies the numeric suffix of request ids of the form sessionId-N. nextSeqA increments it,
   * and requestHistory and requestTicks increment it directly, all under the class lock, so no two
   * of those ids repeat within a run.
   */
  private static long sessionSeqA = 1;
  /**
   * Read and incremented only by buildRequestId, so its ids count up separately from the ids built
   * on sessionSeqA.
   */
  private static long sessionSeqB = 1;

  /**
   * Set only by attachOrderSession and read on each pass of the consumer loop. While it is null,
   * the queued history requests drained on a pass are dropped without being sent.
   */
  private static ConnectionInfo2 streamingSession;
  /**
   * startConsumer reads this flag. The consumer loop sets it to true on each pass and back to
   * false when it exits.
   */
  private static boolean consumerRunning = false;

  /**
   * Maps three keys per order request to the same request-id String: the MWOrder object, its order
   * id and the request id itself. waitOnOrder waits on the value it finds, so any code that wakes
   * a waiter has to notify that same String instance from this map. The OCA-linking branch of
   * submitOrders maps order id to order id instead.
   */
  public static Map pendingOrderSync = Collections.synchronizedMap(new HashMap());

  /**
   * Used by login and loginWithHost. $NEW_SESSION$ appears twice and gets the same generated id
   * both times, $PASSWORD_DIGEST$ gets the SHA-1 hex of the password, and the SID field is left
   * empty because no session exists yet.
   */
  private static String loginTemplate =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<fxmsg v=\"pdas\">" + "<m t=\"BE\" q=\"0\">" +
          "<f n=\"112\">$NEW_SESSION$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">BE</f>" +
          "<f n=\"553\">$USERNAME$</f>" + //Username
          "<f n=\"554\">$PASSWORD_DIGEST$</f>" + //Password SHA-1
          "<f n=\"625\">$SERVER$</f>" + //FXCM server ID
          "<l n=\"9016\">" +
          "<g>" + "<f n=\"9017\">aClientTransport</f>" + "<f n=\"9018\">C01.13.1411.1112</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">aRemoteAddress</f>" + "<f n=\"9018\">$REMOTE_ADDR$</f>" +
          "</g>" +
          "<g>" + "<f n=\"9017\">aRemoteAppName</f>" + "<f n=\"9018\">MelsaNex</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">aRemoteAppCode</f>" + "<f n=\"9018\">MelsaNex</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">MessageFlags</f>" + "<f n=\"9018\" t=\"l\">0</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">EXTRA</f>" + "<f n=\"9018\">3,5,139,9,138</f>" + "</g>" + "</l>" +
          "<f n=\"923\">$NEW_SESSION$</f>" +
          "<f n=\"924\" t=\"i\">1</f>" + "<f n=\"SID\"></f>" + "</m>" + "</fxmsg>";

  /**
   * Sent right after a login, and by attachOrderSession, to the secure host. $REQUEST_ID$ is the
   * new session id plus a sequence number, and $REMOTE_ADDR$ comes from localHostInfo.
   */
  private static String orderRequestTemplate =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<fxmsg v=\"pdas\">" + "<m t=\"BE\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">BE</f>" + "<f n=\"625\">$SERVER$</f>" + //FXCM server ID
          "<l n=\"9016\">" +
          "<g>" + "<f n=\"9017\">aClientTransport</f>" + "<f n=\"9018\">J7.00.1006.1610</f>" +
          "</g>" + "<g>" + "<f n=\"9017\">aRemoteAddress</f>" + "<f n=\"9018\">$REMOTE_ADDR$</f>" +
          "</g>" +
          "<g>" + "<f n=\"9017\">aRemoteAppName</f>" + "<f n=\"9018\">JAVA-API</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">aRemoteAppCode</f>" + "<f n=\"9018\">MelsaNex</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">MessageFlags</f>" + "<f n=\"9018\" t=\"l\">1022</f>" + "</g>" +
          "</l>" + "<f n=\"9089\">$SESSION_ID$</f>" + //SessionId
          "<f n=\"923\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"924\" t=\"i\">7</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" + "</fxmsg>";

  /**
   * A bare <m> element with no XML declaration or fxmsg envelope, because consumeDataRequest
   * concatenates the queued messages inside one envelope. The start date is fixed, the end date
   * and time come from requestStartTime in UTC, and $MAX_BARS$ fills two fields.
   */
  private static String historyRequestTemplate =
      "<m t=\"V\" q=\"0\">" + "<l n=\"146\"><g><f n=\"55\">$SYMBOL$</f></g></l>" + //Symbol
          "<f n=\"262\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"263\">0</f>" + "<f n=\"264\" t=\"l\">$MAX_BARS$</f>" + //Max bars
          "<l n=\"267\">" + "<g><f n=\"269\">4</f></g>" + "<g><f n=\"269\">5</f></g>" +
          "<g><f n=\"269\">D</f></g>" + "<g><f n=\"269\">E</f></g>" + "<g><f n=\"269\">B</f></g>" +
          "<g><f n=\"269\">C</f></g>" + "<g><f n=\"269\">F</f></g>" + "<g><f n=\"269\">G</f></g>" +
          "<g><f n=\"269\">H</f></g>" + "</l>" + "<f n=\"336\">FXCM</f>" + "<f n=\"35\">V</f>" +
          "<l n=\"386\"><g><f n=\"336\">FXCM</f><f n=\"625\">PriceServer</f></g></l>" +
          "<f n=\"625\">$SERVER$</f>" + "<f n=\"9011\" t=\"l\">$INTERVAL$</f>" + //Interval
          "<f n=\"9012\">19000101</f>" + //YYYYMMDD
          "<f n=\"9013\">00:00:00</f>" + "<f n=\"9014\">$END_DATE$</f>" + //YYYYMMDD
          "<f n=\"9015\">$END_TIME$</f>" + //HH:MM:SS
          "<f n=\"9021\" t=\"l\">$MAX_BARS$</f>" + //Max bars
          "<f n=\"9074\">U55</f>" + "<f n=\"9075\"></f>" + "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>";

  // Template for fetching current (most recent) bars - omits start/end date/time
  private static String historyRequestTemplateCurrent =
      "<m t=\"V\" q=\"0\">" + "<l n=\"146\"><g><f n=\"55\">$SYMBOL$</f></g></l>" + //Symbol
          "<f n=\"262\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"263\">0</f>" + "<f n=\"264\" t=\"l\">$MAX_BARS$</f>" + //Max bars
          "<l n=\"267\">" + "<g><f n=\"269\">4</f></g>" + "<g><f n=\"269\">5</f></g>" +
          "<g><f n=\"269\">D</f></g>" + "<g><f n=\"269\">E</f></g>" + "<g><f n=\"269\">B</f></g>" +
          "<g><f n=\"269\">C</f></g>" + "<g><f n=\"269\">F</f></g>" + "<g><f n=\"269\">G</f></g>" +
          "<g><f n=\"269\">H</f></g>" + "</l>" + "<f n=\"336\">FXCM</f>" + "<f n=\"35\">V</f>" +
          "<l n=\"386\"><g><f n=\"336\">FXCM</f><f n=\"625\">PriceServer</f></g></l>" +
          "<f n=\"625\">$SERVER$</f>" + "<f n=\"9011\" t=\"l\">$INTERVAL$</f>" + //Interval
          "<f n=\"9021\" t=\"l\">$MAX_BARS$</f>" + //Max bars
          "<f n=\"9074\">U55</f>" + "<f n=\"9075\"></f>" + "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>";

  // Template for fetching current (most recent) ticks - omits start/end date/time
  private static String tickRequestTemplateCurrent =
      "<fxmsg v=\"pdas\">" + "<m t=\"V\" q=\"0\">" +
          "<l n=\"146\"><g><f n=\"55\">$SYMBOL$</f></g></l>" + //Symbol
          "<f n=\"262\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"263\">0</f>" + "<f n=\"264\" t=\"l\">5000</f>" + "<l n=\"267\">" +
          "<g><f n=\"269\">0</f></g>" + "<g><f n=\"269\">1</f></g>" + "<g><f n=\"269\">H</f></g>" +
          "</l>" + "<f n=\"336\">FXCM</f>" + "<f n=\"35\">V</f>" +
          "<l n=\"386\"><g><f n=\"336\">FXCM</f><f n=\"625\">PriceServer</f></g></l>" +
          "<f n=\"625\">$SERVER$</f>" + "<f n=\"9011\" t=\"l\">0</f>" + //Interval
          "<f n=\"9021\" t=\"l\">5000</f>" + //Max bars
          "<f n=\"9074\">U55</f>" + "<f n=\"9075\"></f>" + "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" + "</fxmsg>";

  /**
   * A complete envelope, because requestTicks sends it directly instead of queuing it. The row
   * count is fixed at 5000 in two places, and the end date and time are filled from
   * requestStartTime.
   */
  private static String tickRequestTemplate =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<fxmsg v=\"pdas\">" + "<m t=\"V\" q=\"0\">" +
          "<l n=\"146\"><g><f n=\"55\">$SYMBOL$</f></g></l>" + //Symbol
          "<f n=\"262\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"263\">0</f>" + "<f n=\"264\" t=\"l\">5000</f>" + "<l n=\"267\">" +
          "<g><f n=\"269\">0</f></g>" + "<g><f n=\"269\">1</f></g>" + "<g><f n=\"269\">H</f></g>" +
          "</l>" + "<f n=\"336\">FXCM</f>" + "<f n=\"35\">V</f>" +
          "<l n=\"386\"><g><f n=\"336\">FXCM</f><f n=\"625\">PriceServer</f></g></l>" +
          "<f n=\"625\">$SERVER$</f>" + "<f n=\"9011\" t=\"l\">0</f>" + //Interval
          "<f n=\"9012\">19000101</f>" + //YYYYMMDD
          "<f n=\"9013\">00:00:00</f>" + "<f n=\"9014\">$END_DATE$</f>" + //YYYYMMDD
          "<f n=\"9015\">$END_TIME$</f>" + //HH:MM:SS
          "<f n=\"9021\" t=\"l\">5000</f>" + //Max bars
          "<f n=\"9074\">U55</f>" + "<f n=\"9075\"></f>" + "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" + "</fxmsg>";

  /**
   * Sent by sendSessionStatus. Here the request id goes in field 335 rather than 112, and it has
   * no $ACCOUNT_ID$ or $TIMESTAMP$ placeholders.
   */
  private static String sessionStatusTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"g\" q=\"0\">" + "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "<f n=\"263\">0</f>" + "<f n=\"35\">g</f>" + "<f n=\"625\">$SERVER$</f>" + //FXCM Server ID
          "<f n=\"336\">FXCM</f>" + "<f n=\"335\">$REQUEST_ID$</f>" + "</m>" + "</fxmsg>"; //Request Id

  /**
   * This and the query templates after it are all sent through sendRequest, which fills
   * $SESSION_ID$, $REQUEST_ID$, $TRADER_ID$, $SERVER$, $ACCOUNT_ID$ and $TIMESTAMP$ wherever they
   * appear. They differ mainly in the value of field 9028 and in whether they carry a TraderID or
   * a timestamp.
   */
  private static String pingTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" + "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>" +
          "</g>" + "<g>" + "<f n=\"9017\">QTXT</f>" + "<f n=\"9018\">FXTC</f>" + "</g>" + "</l>" +
          "<f n=\"9028\">3</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * Sent by sendTraderQuery. The trader id comes from the connection info, and the timestamp is
   * the current service time formatted in UTC.
   */
  private static String traderQueryTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" + "<l n=\"9016\">" + "<g>" +
          "<f n=\"9017\">TraderID</f>" + "<f n=\"9018\">$TRADER_ID$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">QTXT</f>" + "<f n=\"9018\">FXTC</f>" + "</g>" + "</l>" +
          "<f n=\"9028\">5</f>" + "<f n=\"SID\">$SESSION_ID$</f>" +
          "</m>" + "</fxmsg>";

  /**
   * Sent by sendOfferStatus. It is the one query here sent with secondary set to true, so it goes
   * to the secure host and base URL.
   */
  private static String offerQueryTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" +
          "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">QTXT</f>" + "<f n=\"9018\">FXTC</f>" +
          "</g>" + "</l>" +
          "<f n=\"9028\">9</f>" + "<f n=\"SID\">$SESSION_ID$</f>" +
          "</m>" + "</fxmsg>";

  /**
   * Sent by sendBalanceQuery, with the trader id filled from the connection info.
   */
  private static String traderBalanceTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" + "<f n=\"9017\">TraderID</f>" +
          "<f n=\"9018\">$TRADER_ID$</f>" + "</g>" + "<g>" + "<f n=\"9017\">QID</f>" +
          "<f n=\"9018\">$REQUEST_ID$</f>" + "</g>" + "<g>" + "<f n=\"9017\">QTXT</f>" +
          "<f n=\"9018\">FXTC</f>" + "</g>" + "</l>" + "<f n=\"9028\">23</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * Sent by sendTimestampStatus. Apart from its 9028 value, it differs from the ping only by the
   * timestamp field.
   */
  private static String timestampQueryTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" + "<l n=\"9016\">" + "<g>" +
          "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">QTXT</f>" + "<f n=\"9018\">FXTC</f>" + "</g>" + "</l>" +
          "<f n=\"9028\">138</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * sendAccountQuery sends this and then the sized variant below, each as its own blocking HTTP
   * round trip.
   */
  private static String accountQueryTemplate =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
          "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" + "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" + //FXCM server ID
          "<l n=\"9016\">" + "<g>" +
          "<f n=\"9017\">TraderID</f>" + "<f n=\"9018\">$TRADER_ID$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">QID</f>" +
          "<f n=\"9018\">$REQUEST_ID$</f>" + //Request Id
          "</g>" + "<g>" + "<f n=\"9017\">QTXT</f>" +
          "<f n=\"9018\">FXTC</f>" + "</g>" + "</l>" + "<f n=\"9028\">10</f>" + //PDAS Message Type
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" + "</fxmsg>";

  // same as above with a "size" entry of 30
  private static String accountQueryTemplateSized =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
          "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" + "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" + //FXCM server ID
          "<l n=\"9016\">" + "<g>" +
          "<f n=\"9017\">TraderID</f>" + "<f n=\"9018\">$TRADER_ID$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">size</f><f n=\"9018\">30</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">QID</f>" +
          "<f n=\"9018\">$REQUEST_ID$</f>" + //Request Id
          "</g>" + "<g>" + "<f n=\"9017\">QTXT</f>" +
          "<f n=\"9018\">FXTC</f>" + "</g>" + "</l>" + "<f n=\"9028\">67</f>" + //PDAS Message Type
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" + "</fxmsg>";

  /**
   * The default body in sendOrder. It stays in use for orders that are not market orders, net
   * closes, hedging closes with a trade id, or netting attached orders. $TRAIL_POINTS$ is filled
   * at the end of sendOrder, from the adjusted trail points for fixed trailing orders, 1 for other
   * trailing orders and 0 otherwise.
   */
  private static String marketOrderTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" + "<l n=\"9016\">" + "<g>" +
          "<f n=\"9017\">AcctID</f>" + "<f n=\"9018\">$ACCOUNT_ID$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">Stage</f>" + "<f n=\"9018\">O</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">OfferID</f>" + "<f n=\"9018\">$INSTRUMENT_ID$</f>" + "</g>" +
          //Symbol Id
          "<g>" + "<f n=\"9017\">TradeID</f>" + "<f n=\"9018\"></f>" + "</g>" + "<g>" +
          "<f n=\"9017\">BuySell</f>" + "<f n=\"9018\">$ORDER_ACTION$</f>" + "</g>" + //B/S
          "<g>" + "<f n=\"9017\">Quantity</f>" + "<f n=\"9018\">$QUANTITY$</f>" + "</g>" +
          //Quantity
          "<g>" + "<f n=\"9017\">Rate</f>" + "<f n=\"9018\">$RATE$</f>" +
          "</g>" +
          "<g>" + "<f n=\"9017\">Side</f>" + "<f n=\"9018\">$SIDE$</f>" + "</g>" + //1/-1
          "<g>" + "<f n=\"9017\">TrailUpdatePips</f>" + "<f n=\"9018\">$TRAIL_POINTS$</f>" + "</g>" + //trailing pips
          "<g>" + "<f n=\"9017\">RateS</f>" + "<f n=\"9018\"></f>" + "</g>" + "<g>" +
          "<f n=\"9017\">RateL</f>" + "<f n=\"9018\"></f>" + "</g>" + "<g>" +
          "<f n=\"9017\">GTC</f>" + "<f n=\"9018\">$TIF$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">RateId</f>" + "<f n=\"9018\"></f>" + "</g>" + "<g>" +
          "<f n=\"9017\">QID</f>" +
          "<f n=\"9018\">$REQUEST_ID$</f>" + //Request Id
          "</g>" + "<g>" + "<f n=\"9017\">QTXT</f>" +
          "<f n=\"9018\">FXTC</f>" + "</g>" + "<g>" + "<f n=\"9017\">Parties</f>" +
          "<f n=\"9018\">[FXCM ID,D,3,]</f>" + "</g>" + "</l>" + "<f n=\"9028\">34</f>" + //PDAS Message Type
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" + "</fxmsg>";

  /**
   * Sent by sendBatchOrders through sendRequest. The outer message uses $REQUEST_ID$ and the
   * single inner item uses $REQUEST_ID2$, the second id sendRequest generates, and the account
   * comes from the poller's active account.
   */
  private static String batchCloseTemplate =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54.Batch.Req\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"262\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54.Batch.Req</f>" +
          "<f n=\"372\">U54</f>" +
          "<f n=\"60\">$TIMESTAMP$</f>" +
          "<f n=\"625\">$SERVER$</f>" +
          "<f n=\"9028\">46</f>" +
          "<l n=\"9036\">" +
          "<g>" +
          "<f n=\"112\">$REQUEST_ID2$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" +
          "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" +
          "<g>" +
          "<f n=\"9017\">AcctID</f>" +
          "<f n=\"9018\">$ACCOUNT_ID$</f>" +
          "</g>" +
          "<g>" +
          "<f n=\"9017\">QID</f>" +
          "<f n=\"9018\">$REQUEST_ID2$</f>" +
          "</g>" +
          "<g>" +
          "<f n=\"9017\">QTXT</f>" +
          "<f n=\"9018\">FXTC</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9020\" t=\"i\">2</f>" +
          "<f n=\"9028\">46</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9073\" t=\"i\">1</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" +
          "</m>" +
      "</fxmsg>";

  /**
   * Opens list 9036. sendBatchMarketOrders appends one item per order and then
   * batchFooterTemplate, which closes the list and the envelope.
   */
  private static String batchHeaderTemplate = "" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54.Batch.Req\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"262\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54.Batch.Req</f>" +
          "<f n=\"372\">U54</f>" +
          "<f n=\"625\">$SERVER$</f>" +
          "<f n=\"9028\">34</f>" +
          "<l n=\"9036\">";
  // Batch items repeat here

  private static String batchFooterTemplate = "" +
          "</l>" +
          "<f n=\"9073\" t=\"i\">0</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" +
      "</m>" +
      "</fxmsg>";

  /**
   * Chosen in sendBatchMarketOrders when the account reports hedging. $COUNT$ numbers the items
   * from 1. This item has no Quantity entry, so the $QUANTITY$ replacement finds nothing in it.
   */
  private static String batchItemTemplateHedging = "" +
          "<g>" +
            "<f n=\"112\">$REQUEST_ID$</f>" +
            "<f n=\"336\">FXCM</f>" +
            "<f n=\"35\">U54</f>" +
            "<f n=\"625\">$SERVER$</f>" +
            "<l n=\"9016\">" +
              "<g>" +
                "<f n=\"9017\">AcctID</f>" +
                "<f n=\"9018\">$ACCOUNT_ID$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">Stage</f>" +
                "<f n=\"9018\">O</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">OfferID</f>" +
                  "<f n=\"9018\">$INSTRUMENT_ID$</f>" +    //symbol ID
              "</g>" +
              "<g>" +
                "<f n=\"9017\">TradeID</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">BuySell</f>" +
                "<f n=\"9018\">$ORDER_ACTION$</f>" +    // B/S
              "</g>" +
              "<g>" +
                "<f n=\"9017\">Side</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">AtMarket</f>" +
                "<f n=\"9018\">0</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">RateS</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">RateL</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">TrailStep</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">GTC</f>" +
                "<f n=\"9018\">$TIF$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">NET_QTY_FLG</f>" +
                "<f n=\"9018\">Y</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">QID</f>" +
                "<f n=\"9018\">$REQUEST_ID$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">QTXT</f>" +
                "<f n=\"9018\">FXTC</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">Parties</f>" +
                "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
              "</g>" +
            "</l>" +
            "<f n=\"9020\" t=\"i\">$COUNT$</f>" + //sequential number
            "<f n=\"9028\">34</f>" +
            "<f n=\"SID\">$SESSION_ID$</f>" +
          "</g>";  // Next batch item here

  /**
   * Chosen when the account is not hedging. It carries the rounded absolute quantity and no
   * NET_QTY_FLG entry.
   */
  private static String batchItemTemplateNetting = "" +
            "<g>" +
            "<f n=\"112\">$REQUEST_ID$</f>" +
            "<f n=\"336\">FXCM</f>" +
            "<f n=\"35\">U54</f>" +
            "<f n=\"625\">$SERVER$</f>" +
            "<l n=\"9016\">" +
              "<g>" +
                "<f n=\"9017\">AcctID</f>" +
                "<f n=\"9018\">$ACCOUNT_ID$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">Stage</f>" +
                "<f n=\"9018\">O</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">OfferID</f>" +
                "<f n=\"9018\">$INSTRUMENT_ID$</f>" +   //symbol ID
              "</g>" +
              "<g>" +
                "<f n=\"9017\">TradeID</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">BuySell</f>" +
                "<f n=\"9018\">$ORDER_ACTION$</f>" + //B/S
              "</g>" +
              "<g>" +
                "<f n=\"9017\">Quantity</f>" +
                "<f n=\"9018\">$QUANTITY$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">GTC</f>" +
                "<f n=\"9018\">$TIF$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">Side</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">AtMarket</f>" +
                "<f n=\"9018\">0</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">RateS</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">RateL</f>" +
                "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">QID</f>" +
                "<f n=\"9018\">$REQUEST_ID$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">QTXT</f>" +
                "<f n=\"9018\">FXTC</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">Parties</f>" +
                "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
              "</g>" +
            "</l>" +
            "<f n=\"9020\" t=\"i\">$COUNT$</f>" + //sequential number
            "<f n=\"9028\">34</f>" +
            "<f n=\"SID\">$SESSION_ID$</f>" +
          "</g>";  // Next batch item here

  /**
   * Used by sendOrder for hedging closes with a trade id that are neither trailing nor pip-based.
   * $TRADE_ID$ is the parent's trade id for attached orders, and $ORDER_TYPE$ is 12, or 34 on
   * servers that isMt4Service matches.
   */
  private static String limitOrderTemplate = "" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" +
          "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" +
            "<f n=\"9017\">OfferID</f>" +
            "<f n=\"9018\">$INSTRUMENT_ID$</f>" + //Symbol Id
          "</g>" +
          "<g>" +
          "<f n=\"9017\">AcctID</f>" +
          "<f n=\"9018\">$ACCOUNT_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TradeID</f>" +
            "<f n=\"9018\">$TRADE_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Stage</f>" +
            "<f n=\"9018\">C</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">BuySell</f>" +
            "<f n=\"9018\">$ORDER_ACTION$</f>" +    // B/S
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Quantity</f>" +
            "<f n=\"9018\">$QUANTITY$</f>" +  //order quantity
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Rate</f>" +
            "<f n=\"9018\">$RATE$</f>" +    //order price
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Side</f>" +
            "<f n=\"9018\">$SIDE$</f>" +    //1 / -1
          "</g>" +
          "<g>" +
            "<f n=\"9017\">GTC</f>" +
            "<f n=\"9018\">$TIF$</f>" +
           "</g>" +
           "<g>" +
            "<f n=\"9017\">QID</f>" +
            "<f n=\"9018\">$REQUEST_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">QTXT</f>" +
            "<f n=\"9018\">FXTC</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Parties</f>" +
            "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9028\">$ORDER_TYPE$</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" +
          "</fxmsg>";

  //same as above, plus the TrailUpdatePips entry
  private static String trailOrderTemplate = "" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" +
          "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" +
            "<f n=\"9017\">OfferID</f>" +
            "<f n=\"9018\">$INSTRUMENT_ID$</f>" + //Symbol Id
          "</g>" +
          "<g>" +
          "<f n=\"9017\">AcctID</f>" +
          "<f n=\"9018\">$ACCOUNT_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TradeID</f>" +
            "<f n=\"9018\">$TRADE_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Stage</f>" +
            "<f n=\"9018\">C</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">BuySell</f>" +
            "<f n=\"9018\">$ORDER_ACTION$</f>" +    // B/S
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Quantity</f>" +
            "<f n=\"9018\">$QUANTITY$</f>" +  //order quantity
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Rate</f>" +
            "<f n=\"9018\">$RATE$</f>" +    //order price
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Side</f>" +
            "<f n=\"9018\">$SIDE$</f>" +    //1 / -1
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TrailUpdatePips</f>" + //trailing pips
            "<f n=\"9018\">$TRAIL_POINTS$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">GTC</f>" +
            "<f n=\"9018\">$TIF$</f>" +
           "</g>" +
          "<g>" +
            "<f n=\"9017\">QID</f>" +
            "<f n=\"9018\">$REQUEST_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">QTXT</f>" +
            "<f n=\"9018\">FXTC</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Parties</f>" +
            "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9028\">$ORDER_TYPE$</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" +
          "</fxmsg>";

  /**
   * The pip-offset form of the hedging close. $PEG_TYPE$ is 0 for limits and 1 otherwise, and
   * $PIPS$ gets the signed price as a plain float string.
   */
  private static String pegOrderTemplate = "" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" +
          "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" +
            "<f n=\"9017\">OfferID</f>" +
            "<f n=\"9018\">$INSTRUMENT_ID$</f>" + //Symbol Id
          "</g>" +
          "<g>" +
          "<f n=\"9017\">AcctID</f>" +
          "<f n=\"9018\">$ACCOUNT_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TradeID</f>" +
            "<f n=\"9018\">$TRADE_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Stage</f>" +
            "<f n=\"9018\">C</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">BuySell</f>" +
            "<f n=\"9018\">$ORDER_ACTION$</f>" +    // B/S
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Quantity</f>" +
            "<f n=\"9018\">$QUANTITY$</f>" +  //order quantity
          "</g>" +
          "<g>" +
            "<f n=\"9017\">PRICE_OFFSET_PIPS</f>" +    // pegged pips
            "<f n=\"9018\">$PIPS$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">PEG_TYPE</f>" +
            "<f n=\"9018\">$PEG_TYPE$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Side</f>" +
            "<f n=\"9018\">$SIDE$</f>" +    //1 / -1
          "</g>" +
          "<g>" +
            "<f n=\"9017\">GTC</f>" +
            "<f n=\"9018\">$TIF$</f>" +
           "</g>" +
          "<g>" +
            "<f n=\"9017\">QID</f>" +
            "<f n=\"9018\">$REQUEST_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">QTXT</f>" +
            "<f n=\"9018\">FXTC</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Parties</f>" +
            "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9028\">$ORDER_TYPE$</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" +
          "</fxmsg>";

  //same as above with PEG_TYPE 1, plus the TrailUpdatePips entry
  private static String pegTrailOrderTemplate = "" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" +
          "<f n=\"60\">$TIMESTAMP$</f>" + //YYYYMMDD-HH:MM:SS.sss
          "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" +
            "<f n=\"9017\">OfferID</f>" +
            "<f n=\"9018\">$INSTRUMENT_ID$</f>" + //Symbol Id
          "</g>" +
          "<g>" +
          "<f n=\"9017\">AcctID</f>" +
          "<f n=\"9018\">$ACCOUNT_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TradeID</f>" +
            "<f n=\"9018\">$TRADE_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Stage</f>" +
            "<f n=\"9018\">C</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">BuySell</f>" +
            "<f n=\"9018\">$ORDER_ACTION$</f>" +    // B/S
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Quantity</f>" +
            "<f n=\"9018\">$QUANTITY$</f>" +  //order quantity
          "</g>" +
          "<g>" +
            "<f n=\"9017\">PRICE_OFFSET_PIPS</f>" +    // pegged pips
            "<f n=\"9018\">$PIPS$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">PEG_TYPE</f>" +
            "<f n=\"9018\">1</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Side</f>" +
            "<f n=\"9018\">$SIDE$</f>" +    //1 / -1
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TrailUpdatePips</f>" + //trailing pips
            "<f n=\"9018\">$TRAIL_POINTS$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">GTC</f>" +
            "<f n=\"9018\">$TIF$</f>" +
           "</g>" +
          "<g>" +
            "<f n=\"9017\">QID</f>" +
            "<f n=\"9018\">$REQUEST_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">QTXT</f>" +
            "<f n=\"9018\">FXTC</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Parties</f>" +
            "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9028\">$ORDER_TYPE$</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" +
          "</fxmsg>";

  /**
   * A one-item batch used for net closes that are not trailing. sendOrder tracks the inner item's
   * id ($REQUEST_ID2$) as the pending key, not the outer batch id.
   */
  private static String netCloseTemplate =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54.Batch.Req\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"262\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54.Batch.Req</f>" +
          "<f n=\"372\">U54</f>" +
          "<f n=\"625\">$SERVER$</f>" +
          "<f n=\"9028\">34</f>" +
          "<l n=\"9036\">" + "<g>" +
            "<f n=\"112\">$REQUEST_ID2$</f>" +
            "<f n=\"336\">FXCM</f>" +
            "<f n=\"35\">U54</f>" +
            "<f n=\"625\">$SERVER$</f>" +
            "<l n=\"9016\">" + "<g>" +
              "<f n=\"9017\">AcctID</f>" +
              "<f n=\"9018\">$ACCOUNT_ID$</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">Stage</f>" +
              "<f n=\"9018\">O</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">OfferID</f>" +
              "<f n=\"9018\">$INSTRUMENT_ID$</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">TradeID</f>" +
              "<f n=\"9018\"></f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">BuySell</f>" +
              "<f n=\"9018\">$ORDER_ACTION$</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">Rate</f>" +
              "<f n=\"9018\">$RATE$</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">Side</f>" +
              "<f n=\"9018\">$SIDE$</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">GTC</f>" +
              "<f n=\"9018\">$TIF$</f>" +
            "</g>" +
           "<g>" +
              "<f n=\"9017\">RateId</f>" +
              "<f n=\"9018\"></f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">NET_QTY_FLG</f>" +
              "<f n=\"9018\">Y</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">RateS</f>" +  //stop rate
              "<f n=\"9018\"></f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">RateL</f>" + //limit rate
              "<f n=\"9018\"></f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">QID</f>" +
              "<f n=\"9018\">$REQUEST_ID2$</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">QTXT</f>" +
              "<f n=\"9018\">FXTC</f>" +
            "</g>" +
            "<g>" +
              "<f n=\"9017\">Parties</f>" +
              "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
            "</g>" +
        "</l>" +
        "<f n=\"9020\" t=\"i\">2</f>" +
        "<f n=\"9028\">34</f>" +
        "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
        "</g>" +
        "</l>" +
        "<f n=\"9073\" t=\"i\">0</f>" +
        "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
        "</m>" +
        "</fxmsg>";

    //same as above, plus the TrailUpdatePips entry
    private static String netCloseTrailTemplate =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<fxmsg v=\"pdas\">" +
            "<m t=\"U54.Batch.Req\" q=\"0\">" +
            "<f n=\"112\">$REQUEST_ID$</f>" +
            "<f n=\"262\">$REQUEST_ID$</f>" +
            "<f n=\"336\">FXCM</f>" +
            "<f n=\"35\">U54.Batch.Req</f>" +
            "<f n=\"372\">U54</f>" +
            "<f n=\"625\">$SERVER$</f>" +
            "<f n=\"9028\">34</f>" +
            "<l n=\"9036\">" + "<g>" +
              "<f n=\"112\">$REQUEST_ID2$</f>" +
              "<f n=\"336\">FXCM</f>" +
              "<f n=\"35\">U54</f>" +
              "<f n=\"625\">$SERVER$</f>" +
              "<l n=\"9016\">" + "<g>" +
                "<f n=\"9017\">AcctID</f>" +
                "<f n=\"9018\">$ACCOUNT_ID$</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">Stage</f>" +
                  "<f n=\"9018\">O</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">OfferID</f>" +
                  "<f n=\"9018\">$INSTRUMENT_ID$</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">TradeID</f>" +
                  "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">BuySell</f>" +
                  "<f n=\"9018\">$ORDER_ACTION$</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">Rate</f>" +
                  "<f n=\"9018\">$RATE$</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">Side</f>" +
                  "<f n=\"9018\">$SIDE$</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">TrailUpdatePips</f>" + //trailing pips
                  "<f n=\"9018\">$TRAIL_POINTS$</f>" +
              "</g>" +

              "<g>" +
                  "<f n=\"9017\">GTC</f>" +
                  "<f n=\"9018\">$TIF$</f>" +
              "</g>" +
             "<g>" +
                  "<f n=\"9017\">RateId</f>" +
                  "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">NET_QTY_FLG</f>" +
                  "<f n=\"9018\">Y</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">RateS</f>" +  //stop rate
                  "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">RateL</f>" + //limit rate
                  "<f n=\"9018\"></f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">QID</f>" +
                  "<f n=\"9018\">$REQUEST_ID2$</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">QTXT</f>" +
                  "<f n=\"9018\">FXTC</f>" +
              "</g>" +
              "<g>" +
                  "<f n=\"9017\">Parties</f>" +
                  "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
              "</g>" +
          "</l>" +
          "<f n=\"9020\" t=\"i\">2</f>" +
          "<f n=\"9028\">34</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</g>" +
          "</l>" +
          "<f n=\"9073\" t=\"i\">0</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + //SessionId
          "</m>" +
          "</fxmsg>";

  // order cancel request
  private static String orderIdQueryTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" +
            "<g>" + "<f n=\"9017\">AcctID</f>" +
                "<f n=\"9018\">$ACCOUNT_ID$</f>" +
            "</g>" +
            "<g>" + "<f n=\"9017\">OrderID</f>" + "<f n=\"9018\">$ORDER_ID$</f>" +
           "</g>" +
            "<g>" + "<f n=\"9017\">QID</f>" +
                "<f n=\"9018\">$REQUEST_ID$</f>" + //same as the request id
            "</g>" +
            "<g>" + "<f n=\"9017\">QTXT</f>" + "<f n=\"9018\">FXTC</f>" +
            "</g>" +
            "<g>" + "<f n=\"9017\">Parties</f>" + "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
            "</g>" + "</l>" + "<f n=\"9020\" t=\"i\">2</f>" +
            "<f n=\"9028\">19</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * The default body in sendAdjustedOrder for orders that are neither pip-based nor trailing. The
   * trail fields are literal zeros, and $RATE$ gets the raw float string of the price, not the
   * instrument-formatted value.
   */
  private static String orderModifyTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" + "<f n=\"9017\">OrderID</f>" + "<f n=\"9018\">$ORDER_ID$</f>" +
          "</g>" + "<g>" + "<f n=\"9017\">Rate</f>" + "<f n=\"9018\">$RATE$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">TrailUpdatePips</f>" + "<f n=\"9018\">0</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">TrailUpdatePipsS</f>" + "<f n=\"9018\">0</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">TrailUpdatePipsL</f>" + "<f n=\"9018\">0</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">AcctID</f>" + "<f n=\"9018\">$ACCOUNT_ID$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">Quantity</f>" + "<f n=\"9018\">$QUANTITY$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">GTC</f>" + "<f n=\"9018\">$TIF$</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>" + "</g>" + "</l>" +
          "<f n=\"9028\">20</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * Used by sendAdjustedOrder for pip-based orders that are not trailing. PEG_TYPE is 0 for limits
   * and 1 otherwise, and PRICE_OFFSET_PIPS is the signed offset.
   */
  private static String orderModifyPegTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" + "<f n=\"9017\">OrderID</f>" + "<f n=\"9018\">$ORDER_ID$</f>" +
          "</g>" + "<g>" + "<f n=\"9017\">PRICE_OFFSET_PIPS</f>" + "<f n=\"9018\">$PIPS$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">PEG_TYPE</f>" + "<f n=\"9018\">$PEG_TYPE$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">TrailUpdatePips</f>" + "<f n=\"9018\">0</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">TrailUpdatePipsS</f>" + "<f n=\"9018\">0</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">TrailUpdatePipsL</f>" + "<f n=\"9018\">0</f>" + "</g>" + "<g>" +
          "<f n=\"9017\">AcctID</f>" + "<f n=\"9018\">$ACCOUNT_ID$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">GTC</f>" + "<f n=\"9018\">$TIF$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>" + "</g>" +
          "<g>" + "<f n=\"9017\">Parties</f>" + "<f n=\"9018\">[FXCM ID,D,3,]</f>" + "</g>" +
          "</l>" + "<f n=\"9028\">20</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * Used by sendAdjustedOrder for pip-based trailing orders. $TRAIL_POINTS$ is already replaced
   * with the fixed trail points, or 1, before the common placeholders are filled.
   */
  private static String orderModifyTrailTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" + //FXCM server ID
          "<l n=\"9016\">" +
          "<g>" +
            "<f n=\"9017\">OrderID</f>" +
            "<f n=\"9018\">$ORDER_ID$</f>" + //Order Id
          "</g>" +
          "<g>" +
            "<f n=\"9017\">PRICE_OFFSET_PIPS</f>" +
            "<f n=\"9018\">$PIPS$</f>" + //pegged pips
          "</g>" +
          "<g>" + "<f n=\"9017\">PEG_TYPE</f>" +
            "<f n=\"9018\">1</f>" +
          "</g>" +
          "<g>" + "<f n=\"9017\">TrailUpdatePips</f>" +
            "<f n=\"9018\">$TRAIL_POINTS$</f>" +  //trailing pips
          "</g>" +
          "<g>" + "<f n=\"9017\">TrailUpdatePipsS</f>" +
            "<f n=\"9018\">0</f>" +
          "</g>" +
          "<g>" + "<f n=\"9017\">TrailUpdatePipsL</f>" +
            "<f n=\"9018\">0</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">AcctID</f>" +
            "<f n=\"9018\">$ACCOUNT_ID$</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">GTC</f>" +
            "<f n=\"9018\">$TIF$</f>" +
          "</g>" + "<g>" +
              "<f n=\"9017\">QID</f>" +
              "<f n=\"9018\">$REQUEST_ID$</f>" +
          "</g>" +
           "<g>" +
              "<f n=\"9017\">Parties</f>" +
              "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9028\">20</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * Used by sendAdjustedOrder for trailing orders given as a rate rather than pips. Its only trail
   * placeholder is filled before the general replacement to 0 runs.
   */
  private static String orderModifyRateTemplate =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
          "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" + //Request Id
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" + //FXCM server ID
          "<l n=\"9016\">" +
          "<g>" +
            "<f n=\"9017\">OrderID</f>" +
            "<f n=\"9018\">$ORDER_ID$</f>" + //Order Id
          "</g>" +
          "<g>" +
            "<f n=\"9017\">Rate</f>" +
            "<f n=\"9018\">$RATE$</f>" +
          "</g>" +
          "<g>" + "<f n=\"9017\">TrailUpdatePips</f>" +
            "<f n=\"9018\">$TRAIL_POINTS$</f>" +  //trailing pips
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TrailUpdatePipsS</f>" +
            "<f n=\"9018\">0</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">TrailUpdatePipsL</f>" +
            "<f n=\"9018\">0</f>" +
          "</g>" +
          "<g>" +
            "<f n=\"9017\">AcctID</f>" +
            "<f n=\"9018\">$ACCOUNT_ID$</f>" +
          "</g>" +
          "<g>" +
              "<f n=\"9017\">QID</f>" +
              "<f n=\"9018\">$REQUEST_ID$</f>" +
          "</g>" +
           "<g>" +
              "<f n=\"9017\">Parties</f>" +
              "<f n=\"9018\">[FXCM ID,D,3,]</f>" +
          "</g>" +
          "</l>" +
          "<f n=\"9028\">20</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  /**
   * Used by submitOrders when none of the orders carries an OCA id. Items from
   * ocaBatchItemTemplate follow, with $SEQ$ set to 1 for every item except the last, which gets 2.
   */
  private static String ocaBatchHeaderTemplate = "" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54.Batch.Req\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"1385\" t=\"i\">1</f>" +
          "<f n=\"262\">$REQUEST_ID$</f>" +  // same as previous
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54.Batch.Req</f>" +
          "<f n=\"372\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<f n=\"9028\">131</f>" + "<l n=\"9036\">";
  // Batch items repeat here

  private static String ocaBatchItemTemplate =
          "<g>" + "<f n=\"112\">$REQUEST_ID$</f>" +
            "<f n=\"336\">FXCM</f>" +
            "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" + "<l n=\"9016\">" +
              "<g>" +
                "<f n=\"9017\">OrderID</f>" + "<f n=\"9018\">$ORDER_ID$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">AcctID</f>" + "<f n=\"9018\">$ACCOUNT_ID$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">CONTINGENCY_TYPE</f>" +
                "<f n=\"9018\">1</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>" +
              "</g>" +
              "<g>" +
                "<f n=\"9017\">QTXT</f>" + "<f n=\"9018\">FXTC</f>" +
              "</g>" +
            "</l>" +
            "<f n=\"9020\" t=\"i\">$SEQ$</f>" +  //'1' if not last, '2' if last
            "<f n=\"9028\">131</f>" + "<f n=\"SID\">$SESSION_ID$</f>" +
        "</g>";

  /**
   * Closes the list that ocaBatchHeaderTemplate opened. Its $SESSION_ID$ is filled after it is
   * appended to the body.
   */
  private static String batchFooterOcaTemplate =
      "</l>" + "<f n=\"9073\" t=\"i\">0</f>" + "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  //alternate format that links the orders through a shared contingency (OCA) id
  private static String ocaBatchHeaderAltTemplate = "" +
      "<fxmsg v=\"pdas\">" +
          "<m t=\"U54.Batch.Req\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"262\">$REQUEST_ID$</f>" +  // same as previous
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54.Batch.Req</f>" +
          "<f n=\"372\">U54</f>" +
          "<f n=\"625\">$SERVER$</f>" +
          "<f n=\"9028\">131</f>" + "<l n=\"9036\">";
  // Batch items OcaItems repeat here
  private static String ocaBatchItemAltTemplate =
      "<g>"
           + "<f n=\"112\">$REQUEST_ID$</f>"
           + "<f n=\"336\">FXCM</f>"
           + "<f n=\"35\">U54</f>"
           + "<f n=\"625\">$SERVER$</f>"
           + "<l n=\"9016\">"
           + "<g>"
           + "<f n=\"9017\">OrderID</f>"
             + "<f n=\"9018\">$ORDER_ID$</f>"
           + "</g>"
           + "<g>"
           + "<f n=\"9017\">AcctID</f>" + "<f n=\"9018\">$ACCOUNT_ID$</f>"
           + "</g>"
           + "<g>"
           + "<f n=\"9017\">CONTINGENCY_ID</f>" + "<f n=\"9018\">$OCA_ID$</f>"
           + "</g>"
           + "<g>"
           + "<f n=\"9017\">CONTINGENCY_TYPE</f>" + "<f n=\"9018\">1</f>"
           + "</g>"
           +  "<g>"
           + "<f n=\"9017\">QID</f>" + "<f n=\"9018\">$REQUEST_ID$</f>"
           + "</g>"
           + "<g>"
           + "<f n=\"9017\">QTXT</f>" + "<f n=\"9018\">FXTC</f>"
           + "</g>"
           + "</l>"
           + "<f n=\"9020\" t=\"i\">2</f>"
           + "<f n=\"9028\">131</f>"
           + "<f n=\"SID\">$SESSION_ID$</f>"
      + "</g>";

  /**
   * Same text as batchFooterOcaTemplate; it closes the alternate OCA batch.
   */
  private static String ocaBatchFooterAltTemplate =
      "</l>"
      + "<f n=\"9073\" t=\"i\">0</f>"
      + "<f n=\"SID\">$SESSION_ID$</f>"
    + "</m>"
    + "</fxmsg>";

  /**
   * Sent by sendAccountStatus. Only the request id, server and session placeholders appear in it.
   */
  private static String accountStatusTemplate =
      "<fxmsg v=\"pdas\">" + "<m t=\"U54\" q=\"0\">" + "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" + "<f n=\"35\">U54</f>" + "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" + "<g>" + "<f n=\"9017\">QID</f>" +
          "<f n=\"9018\">$REQUEST_ID$</f>" + "</g>" + "<g>" + "<f n=\"9017\">QTXT</f>" +
          "<f n=\"9018\">FXTC</f>" + "</g>" + "</l>" + "<f n=\"9028\">2</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" + "</m>" + "</fxmsg>";

  //history requests are queued here and sent by the consumer thread
  private static BlockingQueue pendingRequests = new LinkedBlockingQueue(5000);
  /**
   * SimpleDateFormat keeps mutable state, so every format call in this class synchronizes on this
   * instance. The static block sets it to UTC, so epoch 0 formats as 19700101-00:00:00.000.
   */
  private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");

  /**
   * The consumer loop reads this on each send and passes the response to its poller. When it is
   * null, the batched history request is still sent but its reply is discarded.
   */
  public static Session2 currentAccountCallback;

  static {
    //FXCM timestamps are in UTC
    timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Returns at once while the consumer loop is running. Otherwise it starts a new thread for
   * ConsumerTask and returns without waiting for it.
   */
  public static void startConsumer() {
    if (consumerRunning)
      return;
    new Thread(new ConsumerTask()).start();
  }

  /**
   * Returns the current value and then increments it, so the first call returns 1. The class lock
   * keeps concurrent callers from getting the same number.
   */
  private static synchronized long nextSeqA() {
    return sessionSeqA++;
  }

  /**
   * With no prefix, builds a fresh id from the time in ten-second units plus two random numbers
   * drawn with bounds 10000 to 99999 and 1000 to 9999. At 1,700,000,000,000 ms the first part is
   * NewSession-170000000. With a prefix such as S it returns S-1, then S-2, and so on.
   */
  public static String buildSessionId(String prefix) {
    if (isEmpty(prefix))
      return "NewSession-" + (System.currentTimeMillis() / 10000)
          + "-" + randomInt(10000, 99999) + "-" + randomInt(1000, 9999);
    else
      return prefix + "-" + nextSeqA();
  }

  /**
   * Same pattern as buildSessionId, but it takes its suffix from sessionSeqB, so the numbers run
   * separately from the ones nextSeqA hands out.
   */
  public static String buildRequestId(String prefix) {
    if (isEmpty(prefix))
      return "NewSession-" + (System.currentTimeMillis() / 10000)
          + "-" + randomInt(10000, 99999) + "-" + randomInt(1000, 9999);
    else
      return prefix + "-" + (sessionSeqB++);
  }

  public static String sessionIdFor(FXCMPoller poller) {
    return buildSessionId(poller.getConnectionInfo().getSessionId());
  }

  /**
   * Hashes the default-charset bytes of text and turns each of the 20 digest bytes into two
   * lowercase hex digits, giving 40 characters. The shift sign-extends negative bytes, and the
   * 0x0F mask drops those bits, so 0xAF still yields a then f. If the digest fails, the input text
   * is returned unchanged.
   */
  public static String sha1Hex(String text) {
    String hashCode = "";
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] tmpCode = md.digest(text.getBytes());
      for (int i = 0; i < tmpCode.length; i++) {
        hashCode += hexDigit((tmpCode[i] >> 4) & 0x000F);
        hashCode += hexDigit(tmpCode[i] & 0x000F);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      hashCode = text;
    }
    return hashCode;
  }

  /**
   * Maps 0 to 9 onto the characters 0 to 9 by adding 48, and 10 to 15 onto a to f by adding 87.
   */
  private static String hexDigit(int i) {
    char[] c = new char[1];
    if (i < 10)
      c[0] = (char)(i + 48);
    else
      c[0] = (char)(i + (97 - 10));
    return new String(c);
  }

  /**
   * Fetches the host list XML from the master URL and returns one Host per matching host element.
   * The list is empty when the reply has no host elements, and an empty reply throws the
   * service-unavailable error.
   */
  private static List queryHosts(String baseUrl, String productName, String hostType, String username) throws MWException {
    List hostList = new ArrayList();
    // ID is the trimmed millisecond suffix from timestampSuffix. LN is added only when a username
    // is given.
    String url = baseUrl + "/Hosts.jsp?ID=" + timestampSuffix() + "&PN=" + productName +
        "&SN=FXTS2&MV=5";
    if (!isEmpty(username))
      url += "&LN=" + username;
    url += "&AT=PLAIN";
    String xml = trim(HttpClient2.execute(Session2.httpClient, url, null, null));
    if (isEmpty(xml))
      throw new MWException(ErrorCodes.E_FXCM_SERVICE_UNAVAILABLE);
    List nodes = XmlUtil.getChildren("host", XmlUtil.parse(xml).getDocumentElement());
    if (isEmptyCollection(nodes))
      return hostList;
    String host = "";
    String urlString = "";
    for (Element element : (List<Element>)nodes) {
      // When hostType is given, a host element is kept only if its type or name attribute equals
      // hostType, ignoring case. When hostType is empty, every host is kept.
      if ((!isEmpty(hostType)) &&
          (!isEqualIgnoreCase(element.getAttribute("type"), hostType)) &&
          (!isEqualIgnoreCase(element.getAttribute("name"), hostType)))
        continue;
      host = element.getAttribute("name");
      urlString = "";
      Element urlsNode = XmlUtil.getChild("urls", element);
      // Defaults to true. Inside the loop the last url element supplies urlString, and the last
      // non-empty secure attribute supplies the flag.
      boolean bSecure = true;
      if (urlsNode != null) {
        List urlNodes = XmlUtil.getChildren("url", urlsNode);
        for (Element urlNode : (List<Element>)urlNodes) {
          urlString = urlNode.getAttribute("urlString");
          String secure = urlNode.getAttribute("secure");
          if (!isEmpty(secure))
            bSecure = toBoolean(secure);
        }
      }

      // Keeps only the text after the last slash and strips ":80". A url ending in /somehost:80
      // becomes somehost. If there are no url elements, urlString stays empty.
      urlString = urlString.substring(urlString.lastIndexOf('/') + 1);
      hostList.add(new Host(host, replace(urlString, ":80", ""), bSecure, element.getAttribute("description")));
    }
    return hostList;
  }

  public static String timestampSuffix() {
    return ("" + System.currentTimeMillis()).substring(5);
  }

  /**
   * Runs two exchanges. The login message goes to the session's base URL, and its reply gives the
   * session id and host. Then the order-session message goes to the secure host. An error field
   * with text in either reply throws, so a caller gets either a usable session or an exception.
   */
  public static void login(Session2 service, ConnectionInfo2 session,
      String username, String password) throws MWException {
    // A temporary id used only as the new-session value in the login message. The real session id
    // is read back from the reply.
    String sessionId = "NewSession-" + (System.currentTimeMillis() / 10000)
        + "-" + randomInt(10000, 99999) + "-" + randomInt(1000, 9999);
    // The plain password is replaced by its SHA-1 hex, and only the digest goes into the message.
    password = sha1Hex(password);
    String content = loginTemplate;
    content = replace(content, "$NEW_SESSION$", sessionId);
    content = replace(content, "$USERNAME$", username);
    content = replace(content, "$PASSWORD_DIGEST$", password);
    content = replace(content, "$SERVER$", session.getServer());
    content = replace(content, "$REMOTE_ADDR$", localHostInfo());
    // The whole XML message travels deflated and Base64-encoded in a header. The request passes
    // null for the remaining argument of executeWithTimeout.
    byte[] out = Base64Codec.encode(deflate(content.getBytes()));
    Map<String,String> headers = new LinkedHashMap<String, String>();
    headers.put("Accept", "*/*");
    headers.put("PDAS_HEADER_DEFLATE", new String(out));
    headers.put("sdas_response-format", "1");
    headers.put("sdas_serialization", "x");
    headers.put("User-Agent", "PDas");
    headers.put("Host", session.getHost());
    headers.put("Cache-Control", "no-cache");
    headers.put("Pragma", "no-cache");
    String url = session.getBaseUrl() + "/pdas/servlet?rnd=" + timestampSuffix();
    String result = HttpClient2.executeWithTimeout(Session2.httpClient, url, headers, null, HTTP_TIMEOUT_MS);
    Element rootNode = XmlUtil.parse(result).getDocumentElement();
    Element node = null;
    node = XmlUtil.findByAttribute("n", "9029", rootNode);
    // Any non-empty text in field 9029 aborts the login. Text that contains the database error
    // marker or "INCORRECT USER NAME", compared in upper case, gives the incorrect-login error.
    // Any other text is logged and raised as an unknown error carrying the text.
    if (node != null) {
      String text = XmlUtil.getText(node);
      if (!isEmpty(text)) {
        if (isEmpty(text))
          throw new MWException(ErrorCodes.E_FXCM_UNKNOWN_ERROR, text);
        else {
          String tmp = text.toUpperCase();
          if (tmp.indexOf("ORA-20101") >= 0 || tmp.indexOf("INCORRECT USER NAME") >= 0)
            throw new MWException(ErrorCodes.E_FXCM_INCORRECT_LOGIN);
          else {
            log.warning(tmp);
            throw new MWException(ErrorCodes.E_FXCM_UNKNOWN_ERROR, tmp);
          }
        }
      }
    }
    // Field 927 holds the session data. The first character is dropped, the rest is trimmed and
    // split on semicolons, part 0 becomes the session id and part 2 the host. For ";S1;x;h2" that
    // gives session S1 and host h2. Fewer than three parts makes get(2) throw.
    node = XmlUtil.findByAttribute("n", "927", rootNode);
    if (node != null) {
      String tmp1 = XmlUtil.getText(node);
      String tmp2 = tmp1.substring(1).trim();
      List<String> tmp3 = split(tmp2, ';');
      session.setSessionId(tmp3.get(0));
      session.setHost(tmp3.get(2));
    }

    // The login reply is handed to the poller, when one exists, before the order-session request
    // goes out.
    if (!isEmpty(result)) {
      FXCMPoller poller = service.getPoller();
      if (poller != null)
        poller.processResponse2(result);
    }

    // Built after the reply has set the session id, so the request id is that id plus the next
    // sequence number.
    sessionId = session.getSessionId() + "-" + nextSeqA();
    out = Base64Codec.encode(deflate(replace(replace(replace(replace(orderRequestTemplate,
          "$REQUEST_ID$", sessionId),
          "$SESSION_ID$", session.getSessionId()),
          "$SERVER$", session.getServer()),
          "$REMOTE_ADDR$", localHostInfo())
          .getBytes()));

    headers = new LinkedHashMap<String, String>();
    headers.put("Accept", "*/*");
    headers.put("PDAS_HEADER_DEFLATE", new String(out));
    headers.put("sdas_response-format", "1");
    headers.put("sdas_serialization", "x");
    headers.put("User-Agent", "PDas");
    // The order-session request goes to the secure host and base URL, unlike the login itself.
    headers.put("Host", session.getSecureHost());
    headers.put("Cache-Control", "no-cache");
    headers.put("Pragma", "no-cache");
    url = session.getSecureBaseUrl() + "/pdas/servlet?rnd=" + timestampSuffix();
    String result2 = HttpClient2.executeWithTimeout(Session2.httpClient, url, headers, null, HTTP_TIMEOUT_MS);
    Element node2 = XmlUtil.findByAttribute("n", "9029", XmlUtil.parse(result2).getDocumentElement());
    // Any non-empty error text in this reply throws. Without the database error marker it is an
    // unknown error carrying the text; with the marker it is the invalid username/password error.
    if (node2 != null) {
      String text2 = XmlUtil.getText(node2);
      if (!isEmpty(text2)) {
        if (isEmpty(text2) || text2.toUpperCase().indexOf("ORA-20101") < 0)
          throw new MWException(ErrorCodes.E_FXCM_UNKNOWN_ERROR, text2);
        throw new MWException(ErrorCodes.E_FXCM_INVALID_USERNAME_PASSWORD);
      }
    }
  }

  /**
   * Unlike login, it finds its host through queryHosts with host type "trading". It sends only the
   * login message, with no order-session request, and it records the chosen host and any price
   * terminal on the connection info.
   */
  public static void loginWithHost(Session2 service, ConnectionInfo2 session, String masterUrl, String productName, String username,
      String password) throws MWException {
    List hostList = queryHosts(masterUrl, productName, "trading", username);
    if (isEmptyCollection(hostList)) {
      // When no host is found on a Saturday or Sunday, the Saturday-unavailable error is raised.
      // On other days the incorrect-login error is raised.
      int dow = getDayOfWeek(System.currentTimeMillis());
      if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY)
        throw new MWException(ErrorCodes.E_FXCM_UNAVAILABLE_SATURDAY);
      else
        throw new MWException(ErrorCodes.E_FXCM_INCORRECT_LOGIN);
    }
    Host host = (Host)hostList.get(0);
    if (hostList.size() > 1)
      host = (Host)hostList.get(0);

    String sessionId = "NewSession-" + (System.currentTimeMillis() / 10000)
        + "-" + randomInt(10000, 99999) + "-" + randomInt(1000, 9999);
    password = sha1Hex(password);
    String content = loginTemplate;
    content = replace(content, "$NEW_SESSION$", sessionId);
    content = replace(content, "$USERNAME$", username);
    content = replace(content, "$PASSWORD_DIGEST$", password);
    // The host's name goes into $SERVER$, while host.host is used for the HTTP Host header and the
    // URL.
    content = replace(content, "$SERVER$", host.name);
    content = replace(content, "$REMOTE_ADDR$", localHostInfo());
    byte[] out = Base64Codec.encode(deflate(content.getBytes()));
    Map<String,String> headers = new LinkedHashMap<String, String>();
    headers.put("Accept", "*/*");
    headers.put("PDAS_HEADER_DEFLATE", new String(out));
    headers.put("sdas_response-format", "1");
    headers.put("sdas_serialization", "x");
    headers.put("User-Agent", "PDas");
    headers.put("Host", host.host);
    headers.put("Cache-Control", "no-cache");
    headers.put("Pragma", "no-cache");
    // The scheme follows the host's secure flag from queryHosts, which defaults to true when no
    // url element sets it.
    String url = (host.secure ? "https://" : "http://") + host.host + "/pdas/servlet?rnd="
        + timestampSuffix();
    String result = HttpClient2.executeWithTimeout(Session2.httpClient, url, headers, null, HTTP_TIMEOUT_MS);
    Element rootNode = XmlUtil.parse(result).getDocumentElement();
    Element node = null;
    node = XmlUtil.findByAttribute("n", "9029", rootNode);
    if (node != null) {
      String text = XmlUtil.getText(node);
      if (!isEmpty(text)) {
        if (isEmpty(text))
          throw new MWException(ErrorCodes.E_FXCM_UNKNOWN_ERROR, text);
        else {
          String tmp = text.toUpperCase();
          if (tmp.indexOf("ORA-20101") >= 0 || tmp.indexOf("INCORRECT USER NAME") >= 0)
            throw new MWException(ErrorCodes.E_FXCM_INCORRECT_LOGIN);
          else {
            log.warning(tmp);
            throw new MWException(ErrorCodes.E_FXCM_UNKNOWN_ERROR, tmp);
          }
        }
      }
    }
    node = XmlUtil.findByAttribute("n", "927", rootNode);
    if (node != null) {
      String tmp1 = XmlUtil.getText(node);
      String tmp2 = tmp1.substring(1).trim();
      List<String> tmp3 = split(tmp2, ';');
      session.setSessionId(tmp3.get(0));
      session.setHost(tmp3.get(2));
    }

    // Set only after the error check has passed and the session id and host have been read, so a
    // failed login leaves the endpoint as it was.
    session.setEndpoint(host);

    // Takes the text between the first and second semicolons after the marker. For
    // "EXT_PRICE_TERMINAL;pt1;..." the price terminal is pt1.
    int pos = result.indexOf("EXT_PRICE_TERMINAL");
    if (pos >= 0) {
      int pos2 = result.indexOf(';', pos);
      int pos3 = result.indexOf(';', pos2 + 1);
      String t = result.substring(pos2 + 1, pos3);
      session.setPriceTerminal(t);
    }

    if (!isEmpty(result)) {
      FXCMPoller poller = service.getPoller();
      if (poller != null)
        poller.processResponse2(result);
    }
  }

  /**
   * Returns ";hostname;address", with a leading semicolon that the templates rely on. If the local
   * host cannot be resolved, it returns fixed loopback values in the same form.
   */
  private static String localHostInfo() {
    String s = "";
    try {
      InetAddress addr = InetAddress.getLocalHost();
      s = ";" + addr.getHostName() + ";" + addr.getHostAddress();
    }
    catch(Exception e) {
      e.printStackTrace();
      s = ";localhost;127.0.0.1";
    }
    return s;
  }

  //get order session info (host, id)
  public static void attachOrderSession(ConnectionInfo2 session, String masterUrl) throws MWException {
    // Searches first with the product name as host type. If that finds nothing, it searches with
    // no type, and if that is empty too it returns quietly, leaving the order endpoint and
    // streamingSession unset.
    List hostList = queryHosts(masterUrl, session.getProductName(), session.getProductName(), null);
    if (isEmptyCollection(hostList)) {
      //try again with no host type
      hostList = queryHosts(masterUrl, session.getProductName(), null, null);
      if (isEmptyCollection(hostList))
        return;
    }

    // Setting streamingSession here lets the consumer loop start sending queued history requests
    // through this session.
    session.setOrderEndpoint((Host)hostList.get(0));
    streamingSession = session;
    String sessionId = session.getSessionId() + "-" + nextSeqA();
    byte[] out = Base64Codec.encode(deflate(replace(replace(replace(replace(
        orderRequestTemplate, "$REQUEST_ID$", sessionId),
        "$SESSION_ID$", session.getSessionId()),
        "$SERVER$", session.getServer()),
        "$REMOTE_ADDR$", localHostInfo())
        .getBytes()));
    Map<String,String> headers = new LinkedHashMap<String, String>();
    headers.put("Accept", "*/*");
    headers.put("PDAS_HEADER_DEFLATE", new String(out));
    headers.put("sdas_response-format", "1");
    headers.put("sdas_serialization", "x");
    headers.put("User-Agent", "PDas");
    headers.put("Host", session.getSecureHost());
    headers.put("Cache-Control", "no-cache");
    headers.put("Pragma", "no-cache");
    String url = session.getSecureBaseUrl() + "/pdas/servlet?rnd=" + timestampSuffix();
    String result = HttpClient2.executeWithTimeout(Session2.httpClient, url, headers, null, HTTP_TIMEOUT_MS);
    Element node = XmlUtil.findByAttribute("n", "9029", XmlUtil.parse(result).getDocumentElement());
    if (node != null) {
      String text = XmlUtil.getText(node);
      if (!isEmpty(text)) {
        // Non-empty error text without the database error marker is an unknown error carrying the
        // text. With the marker it is the incorrect-login error.
        if (isEmpty(text) || text.toUpperCase().indexOf("ORA-20101") < 0)
          throw new MWException(ErrorCodes.E_FXCM_UNKNOWN_ERROR, text);
        throw new MWException(ErrorCodes.E_FXCM_INCORRECT_LOGIN);
      }
    }
  }

  /**
   * Like the other one-line senders below, it blocks for the HTTP round trip, and the poller
   * processes the reply before it returns.
   */
  public static void sendHeartbeat(FXCMPoller poller) {
    sendRequest(pingTemplate, poller, false);
  }

  public static void sendAccountStatus(FXCMPoller poller) {
    sendRequest(accountStatusTemplate, poller, false);
  }

  public static void sendTimestampStatus(FXCMPoller poller) {
    sendRequest(timestampQueryTemplate, poller, false);
  }

  public static void sendOfferStatus(FXCMPoller poller) {
    // secondary is true, so this query goes to the secure host instead of the main one.
    sendRequest(offerQueryTemplate, poller, true);
  }

  public static void sendTraderQuery(FXCMPoller poller) {
    sendRequest(traderQueryTemplate, poller, false);
  }

  public static void sendSessionStatus(FXCMPoller poller) {
    sendRequest(sessionStatusTemplate, poller, false);
  }

  public static void sendBalanceQuery(FXCMPoller poller) {
    sendRequest(traderBalanceTemplate, poller, false);
  }

  /**
   * Maps the platform time-in-force to the string the messages carry. null, GTC and any unlisted
   * value give GTC, and FOC is sent as FOK.
   */
  private static String tifToString(Enums.TIF tif) {
    if (tif == null)
      return "GTC";
    switch (tif) {
      case DAY:
        return "DAY";
      case GTC:
        return "GTC";
      case FOC:
        return "FOK";
      case IOC:
        return "IOC";
      case GTD:
        return "GTD";
    }
    return "GTC";
  }

  /**
   * The two queries are sent one after the other, and the second starts only after the first reply
   * has been processed.
   */
  public static void sendAccountQuery(FXCMPoller poller) {
    sendRequest(accountQueryTemplate, poller, false);
    sendRequest(accountQueryTemplateSized, poller, false);
  }

  public static void sendBatchOrders(FXCMPoller poller) {
    sendRequest(batchCloseTemplate, poller, false);
  }

  /**
   * Decided by the server name's prefix alone. sendOrder uses it to choose code 34 instead of 12
   * for hedging closes.
   */
  private static boolean isMt4Service(FXCMPoller poller) {
    return poller.getConnectionInfo().getServer().startsWith("MT4");
  }

  //new orders are submitted, existing ones modified, then all are linked in one batch
  public static void submitOrders(FXCMPoller poller, List orders) throws MWException {
    // Keeps the last non-empty OCA id found among orders that already exist. Whether it stays
    // empty decides which batch format links the orders.
    String ocaId = "";
    for (Iterator it = orders.iterator(); it.hasNext();) {
      MWOrder order = (MWOrder)it.next();
      // New orders go through submitOrder and existing ones through modifyOrder before linking, so
      // each order has an order id for its batch item.
      if (order.isNew())
        submitOrder(poller, order);
      else {
        if (!isEmpty(order.getOCAId()))
          ocaId = order.getOCAId();
        modifyOrder(poller, order);
      }
    }

    ConnectionInfo2 session = poller.getConnectionInfo();
    String sessionId = session.getSessionId() + "-" + nextSeqA();
    List orderSet = new ArrayList();
    String id;
    FXCMAccount account = poller.getAccount();
    // The account comes from the first order's account id when it has one, or from the poller's
    // active account, and every batch item uses it.
    if (!isEmpty(((MWOrder)orders.get(0)).getAccountID()))
      account = (FXCMAccount)poller.accountsByNumber.get(((MWOrder)orders.get(0)).getAccountID());
    // No shared OCA id yet: all orders are linked in one batch. Each gets a new request id
    // registered in pendingOrders and pendingOrderSync, and the last item is found by identity and
    // gets sequence 2. For three orders the sequences are 1, 1, 2.
    if (isEmpty(ocaId)) {
      String body = replace(ocaBatchHeaderTemplate, "$REQUEST_ID$", sessionId);
      for (MWOrder order : (List<MWOrder>)orders) {
        String poId = session.getSessionId() + "-" + nextSeqA();
        orderSet.add(poId);
        String item = ocaBatchItemTemplate;
        poller.pendingOrders.put(poId, order);
        item = replace(replace(item, "$REQUEST_ID$", poId), "$ORDER_ID$", order.getOrderId());
        if (order == orders.get(orders.size() - 1))
          item = replace(item, "$SEQ$", "2");
        else
          item = replace(item, "$SEQ$", "1");
        body += item;
        pendingOrderSync.put(order, poId);
        pendingOrderSync.put(order.getOrderId(), poId);
        pendingOrderSync.put(poId, poId);
      }
      body += batchFooterOcaTemplate;
      body = replace(body, "$SESSION_ID$", session.getSessionId());
      body = replace(body, "$SERVER$", session.getServer());
      body = replace(body, "$ACCOUNT_ID$", account.getAccountId());
      sendRequest(body, poller, false);

      // Runs right after sendRequest has returned and the poller has processed the reply. If any
      // request id is no longer in pendingOrders, the method returns without waiting.
      for (Iterator it = orderSet.iterator(); it.hasNext();) {
        id = (String)it.next();
        if (!poller.pendingOrders.containsKey(id))
          return; //rejected
      }
    }
    else {
      // An OCA id already exists: only orders not yet carrying it are added, each joined to that
      // id through CONTINGENCY_ID.
      String body = replace(ocaBatchHeaderAltTemplate, "$REQUEST_ID$", sessionId);
      orders = new ArrayList(orders);
      // Iterates over a separate copy so orders can be removed from the working list during the
      // loop; the list itself was already copied from the caller's.
      for (Iterator it = new ArrayList(orders).iterator(); it.hasNext();) {
        MWOrder order = (MWOrder)it.next();
        if (isEqual(order.getOCAId(), ocaId))
          orders.remove(order);
      }
      if (orders.isEmpty())
        return; //all already linked
      for (MWOrder order : (List<MWOrder>)orders) {
        String poId = session.getSessionId() + "-" + nextSeqA();
        orderSet.add(poId);
        String item = ocaBatchItemAltTemplate;
        poller.pendingOrders.put(poId, order);
        body += replace(replace(replace(replace(item, "$REQUEST_ID$", poId),
            "$ORDER_ID$", order.getOrderId()), "$OCA_ID$", ocaId), "$SEQ$", "2");
        // In this branch the sync entry maps the order id to itself, and no entry is keyed by the
        // order object or the request id.
        pendingOrderSync.put(order.getOrderId(), order.getOrderId());
      }

      body += ocaBatchFooterAltTemplate;
      body = replace(body, "$SESSION_ID$", session.getSessionId());
      body = replace(body, "$SERVER$", session.getServer());
      body = replace(body, "$ACCOUNT_ID$", account.getAccountId());
      sendRequest(body, poller, false);

      for (Iterator it = orderSet.iterator(); it.hasNext();) {
        id = (String)it.next();
        if (!poller.pendingOrders.containsKey(id))
          return; //rejected
      }
    }

    // Passes no request id, so waitOnOrder finds its sync object by the order object or its order
    // id. In the OCA-id branch, orders is the reduced list here.
    waitOnOrder((MWOrder)orders.get(orders.size() - 1), null);
  }

  /**
   * Returns "1" or "-1" for the Side field. For a netting account with a parent that is not
   * client-attached, sell gives -1 and buy 1. Otherwise a buy limit or a sell stop or trail gives
   * -1 and everything else 1, so a buy stop is 1.
   */
  private static String sideOf(MWOrder order) {
    int side = 1;

    if (order.getAccount().isNetOrders() && order.getParentOrder() != null && !order.getParentOrder().isForceClientAttached()) {
        if (order.isSell())
          side = -1;
        else
          side = 1;
    }
    else {
      if (order.isBuy() && order.isLimit())
        side = -1;
      else if (order.isSell() && (order.isStop() || order.isTrail()))
        side = -1;
    }

    return side + "";
  }

  //if order has parent, parent should already have orderId set
  public static void submitOrder(FXCMPoller poller, MWOrder order) throws MWException {
    // A symbol-close order is sent as a one-order market batch, and no exit orders are handled.
    if (order.getType() == Enums.OrderType.CLOSE_SYMBOL) {
      List list = new ArrayList();
      list.add(order);
      sendBatchMarketOrders(poller, list);
      return;
    }

    // The parent is sent and waited on before its exits go out, so the exits can refer to the
    // parent's ids.
    String reqId = sendOrder(poller, order);  //submit parent order
    retryIfRejected(poller, order, reqId);
    MWOrder stopTrailOrder = (order.isForceClientAttached() ? null : order.getStopTrailOrder());
    String stopTrailReqId = null;
    // Exits are sent as separate orders only for non-market parents. sendOrder writes a market
    // parent's exits into the parent's own message.
    if (stopTrailOrder != null && !order.isMarket() && !order.isForceClientAttached())
      stopTrailReqId = sendOrder(poller, stopTrailOrder);
    MWOrder limitOrder = (order.isForceClientAttached() ? null : order.getLimitOrder());
    String limitReqId = null;
    if (limitOrder != null && !order.isMarket() )
      limitReqId = sendOrder(poller, limitOrder);

    // Both exits are sent before either is waited on. retryIfRejected skips an exit that was not
    // sent, because its request id is null.
    retryIfRejected(poller, stopTrailOrder, stopTrailReqId);
    retryIfRejected(poller, limitOrder, limitReqId);
    // The parent takes its sent values. Each exit takes them only if it was actually sent.
    order.commitChanges();
    commitSent(stopTrailOrder, stopTrailReqId);
    commitSent(limitOrder, limitReqId);
  }

  /** An exit sent takes the values it was sent with (else the Orders page offers to transmit it again). */
  private static void commitSent(MWOrder exit, String reqId) {
    // A null reqId means the exit was not sent, which covers a null exit too, so it is never
    // dereferenced.
    if (reqId != null) exit.commitChanges();
  }

  public static void closeOrders(FXCMPoller poller, List orders) throws MWException {
    //market close orders are sent together in a batch
    List reqIds = new ArrayList();
    // The batch path is taken only when every order is a symbol close. One order of another type
    // sends them all one by one.
    boolean allClose = true;
    for (MWOrder order : (List<MWOrder>)orders) {
       if (order.getType() != Enums.OrderType.CLOSE_SYMBOL)
         allClose = false;
    }

    if (allClose) {
      sendBatchMarketOrders(poller, orders);
      return;
    }

    // Each order is sent without waiting, and only the last request is waited on after the loop.
    for (MWOrder order : (List<MWOrder>)orders) {
      String reqId = sendOrder(poller, order);  //submit closing order
      reqIds.add(reqId);
    }
    if (isEmptyCollection(reqIds))
      return;
    String reqId = (String)reqIds.get(reqIds.size() - 1);
    retryIfRejected(poller, (MWOrder)orders.get(orders.size() - 1), reqId);
    return;
  }

  public static String sendOrder(FXCMPoller poller, MWOrder order) {
    // Can throw the too-close error even though the method declares no exception, because
    // validateOrderDistance is annotated with SneakyThrows.
    validateOrderDistance(order);
    // Clears the reject state left by an earlier attempt, so a later reject code belongs to this
    // send.
    order.setRejectCode(null);
    order.setRejectReason(null);
    order.setRejected(false);
    ConnectionInfo2 session = poller.getConnectionInfo();
    // Two fresh ids: the first is the request id, and the second fills $REQUEST_ID2$ for
    // batch-style net closes, whose pending key it becomes.
    String sessionId = session.getSessionId() + "-" + nextSeqA();
    String sessionId2 = session.getSessionId() + "-" + nextSeqA();
    String body = marketOrderTemplate;
    String key = sessionId;
    FXCMAccount account = poller.getAccount();
    if (!isEmpty(order.getAccountID()))
      account = (FXCMAccount)poller.accountsByNumber.get(order.getAccountID());
    // The symbol id is looked up exactly as given and then in upper case. For "eur/usd" the
    // upper-case lookup uses "EUR/USD".
    String symbol = order.getInstrument().getSymbol(Enums.ServiceType.FXCM);
    String symbolId = (String)poller.idsBySymbol.get(symbol);
    if (symbolId == null)
      symbolId = (String)poller.idsBySymbol.get(symbol.toUpperCase());
    String orderType = order.getAction() == Enums.OrderAction.BUY ? "B" : "S";
    // Limit orders use the adjusted limit price, and stop and trailing orders the adjusted aux
    // price. The net-close and hedging branches may flip its sign.
    float price = order.getAdjustedLimitPrice();
    if (order.isStop() || order.isTrail())
      price = order.getAdjustedAuxPrice();
    boolean netting = order.getAccount().isNetOrders();
    boolean mt4 = isMt4Service(poller);

    // Market orders are built inline so that exit legs, market range and client rate can be added
    // to the same message.
    if (order.isMarket()) {
      String stage = "C";
      // Stage stays C only for a market order that is not an entry on a hedging account.
      if (order.isEntryOrder() || netting)   //main orders for netting are always opens
        stage = "O";
      body = "<fxmsg v=\"pdas\">" +
          "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" +
          "<f n=\"60\">$TIMESTAMP$</f>" +
          "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" +
          "<g><f n=\"9017\">AcctID</f><f n=\"9018\">$ACCOUNT_ID$</f></g>" +
          "<g><f n=\"9017\">Stage</f><f n=\"9018\">$OPEN$</f></g>" +
          "<g><f n=\"9017\">OfferID</f><f n=\"9018\">$INSTRUMENT_ID$</f></g>" +
          "<g><f n=\"9017\">TradeID</f><f n=\"9018\">$TRADE_ID$</f></g>" +
          "<g><f n=\"9017\">BuySell</f><f n=\"9018\">$ORDER_ACTION$</f></g>" +
          "<g><f n=\"9017\">Quantity</f><f n=\"9018\">$QUANTITY$</f></g>";

      // With a market range, the order carries the client's rate, rate id and an AtMarket value of
      // ten times the range rounded to an integer, with IOC time in force. A range of 0.5 gives 5.
      if (order.isUseMarketRange()) {
        body += "<g><f n=\"9017\">Rate</f><f n=\"9018\">$RATE$</f></g>" +
            "<g><f n=\"9017\">AtMarket</f><f n=\"9018\">$MARKET_RANGE$</f></g>" +
            "<g><f n=\"9017\">GTC</f><f n=\"9018\">IOC</f></g>" +
            "<g><f n=\"9017\">RateId</f><f n=\"9018\">$RATE_ID$</f></g>";
        body = replace(body, "$RATE_ID$", order.getRateId());
        body = replace(body, "$RATE$", "" + order.getInstrument().formatValue(order.getRate()));
        body = replace(body, "$MARKET_RANGE$", "" + roundToInt(order.getMarketRange() * 10.0F));
      }
      else {
        body += "<g>" + "<f n=\"9017\">GTC</f>" + "<f n=\"9018\">GTC</f>" + "</g>";
      }

      //stops are attached as order legs to market order
      if (order.getLimitOrder() != null && !order.isForceClientAttached()) {
        if (order.getLimitOrder().isAdjustedUsePips()) {
          double pips = Math.abs(order.getLimitOrder().getAdjustedLimitPrice());
          if (order.isSell())
            pips *= -1;
          body += "<g>" + "<f n=\"9017\">PRICE_OFFSET_PIPS_L</f>"
             + "<f n=\"9018\">" + format(pips, 1) + "</f>" + "</g>";
          body += "<g>" + "<f n=\"9017\">PEG_TYPEL</f>"
              + "<f n=\"9018\">0</f>" + "</g>";
        }
        else {
          String rateL = order.getInstrument().formatValue(order.getLimitOrder().getAdjustedLimitPrice());
          body += "<g>" + "<f n=\"9017\">RateL</f>" + "<f n=\"9018\">" + rateL + "</f>" + "</g>";
        }

        // On hedging accounts the standalone limit order is cancelled in OrderDirectory, because
        // its price now goes out as a leg of this message.
        if (!netting)
          OrderDirectory.cancelOrder(order.getLimitOrder().getOrderId());
      }

      if (order.getStopTrailOrder() != null && !order.isForceClientAttached()) {
        MWOrder so = order.getStopTrailOrder();
        if (so.isAdjustedUsePips()) {
          // The stop offset is negated for a buy parent, the opposite of the limit leg: 15 pips on
          // a buy becomes -15.
          double pips = Math.abs(so.getAdjustedAuxPrice());
          if (order.isBuy())
            pips *= -1;
          body += "<g>" + "<f n=\"9017\">PRICE_OFFSET_PIPS_S</f>"
             + "<f n=\"9018\">" + format(pips, 1) + "</f>" + "</g>";
          body += "<g>" + "<f n=\"9017\">PEG_TYPES</f>"
              + "<f n=\"9018\">1</f>" + "</g>";
        }
        else {
          String rateS = order.getInstrument().formatValue(so.getAdjustedAuxPrice());
          body += "<g>" + "<f n=\"9017\">RateS</f>"
             + "<f n=\"9018\">" + rateS + "</f>" + "</g>";
        }

        // A trailing stop leg adds TrailUpdatePipsS, with the fixed trail points when the trail is
        // fixed and 1 otherwise.
        if (so.isTrail()) {
          if (so.isAdjustedTrailFixed()) {
            body += "<g>" + "<f n=\"9017\">TrailUpdatePipsS</f>"
               + "<f n=\"9018\">" + so.getAdjustedTrailPoints() + "</f>" + "</g>";
          }
          else {
            body += "<g>" + "<f n=\"9017\">TrailUpdatePipsS</f>"
               + "<f n=\"9018\">1</f>" + "</g>";
          }
        }

        // On hedging accounts the standalone stop or trail order is cancelled, as with the limit
        // leg.
        if(!netting)
          OrderDirectory.cancelOrder(order.getStopTrailOrder().getOrderId());
      }
      // CLIENTRATE is filled at the end of the method, empty when the order's rate is not
      // positive.
      body += "<g><f n=\"9017\">CLIENTRATE</f><f n=\"9018\">$CLIENT_RATE$</f></g>" +
          "<g><f n=\"9017\">QID</f><f n=\"9018\">$REQUEST_ID$</f></g>" +
          "<g><f n=\"9017\">QTXT</f><f n=\"9018\">FXTC</f></g>" +
          "<g><f n=\"9017\">Parties</f><f n=\"9018\">[FXCM ID,D,3,]</f></g>" +
          "</l>" +
          "<f n=\"9028\">34</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" +
          "</m>" +
          "</fxmsg>";
      body = replace(body, "$OPEN$", stage);
      body = replace(body, "$TRADE_ID$", order.getTradeId());
    }

    else if (order.isNetClose()) {
      //netting close order
      key = sessionId2;
      // For pip net closes the price sign is forced: a buy limit and a sell stop or trail become
      // negative, and a sell limit and a buy stop or trail become positive. A buy limit of 12
      // gives -12, and a buy stop of -8 gives 8. The net-close templates take it through $RATE$.
      if (order.isAdjustedUsePips()) {
        if (order.isTrail()) {
          body = netCloseTrailTemplate;
          if (order.isAdjustedTrailFixed())
            body = replace(body, "$TRAIL_POINTS$", "" + order.getAdjustedTrailPoints());
          else
            body = replace(body, "$TRAIL_POINTS$", "1");
        }
        else
          body = netCloseTemplate;
        if (order.isLimit()) {
          if (order.isBuy()) {
            if (price > 0)
              price *= -1;
          }
          if (order.isSell()) {
            if (price < 0)
              price *= -1;
          }
        }
        else if (order.isStop() || order.isTrail()) {
          if (order.isBuy()) {
            if (price < 0)
              price *= -1;
          }
          if (order.isSell()) {
            if (price > 0)
              price *= -1;
          }
        }
      }
      else {
        // Rate-based net closes keep the price's sign. Only a trailing order switches to the trail
        // template.
        if (order.isTrail()) {
          body = netCloseTrailTemplate;
          if (order.isAdjustedTrailFixed())
            body = replace(body, "$TRAIL_POINTS$", "" + order.getAdjustedTrailPoints());
          else
            body = replace(body, "$TRAIL_POINTS$", "1");
        }
        else {
          body = netCloseTemplate;
        }
      }
    }
    else if (!isEmpty(order.getTradeId()) && !netting) {
      //hedging close orders
      if (order.isAdjustedUsePips()) {
        if (order.isTrail()) {
          body = pegTrailOrderTemplate;
          if (order.isAdjustedTrailFixed())
            body = replace(body, "$TRAIL_POINTS$", "" + order.getAdjustedTrailPoints());
          else
            body = replace(body, "$TRAIL_POINTS$", "1");
        }
        else {
          body = pegOrderTemplate;
          body = replace(body, "$PEG_TYPE$", order.isLimit() ? "0" : "1");
        }
        if (order.isLimit()) {
          if (order.isBuy()) {
            if (price > 0)
              price *= -1;
          }
          if (order.isSell()) {
            if (price < 0)
              price *= -1;
          }
        }
        else if (order.isStop() || order.isTrail()) {
          if (order.isBuy()) {
            if (price < 0)
              price *= -1;
          }
          if (order.isSell()) {
            if (price > 0)
              price *= -1;
          }
        }
      }
      else {
        if (order.isTrail()) {
          body = trailOrderTemplate;
          if (order.isAdjustedTrailFixed())
            body = replace(body, "$TRAIL_POINTS$", "" + order.getAdjustedTrailPoints());
          else
            body = replace(body, "$TRAIL_POINTS$", "1");
        }
        else
          body = limitOrderTemplate;
      }
      // An attached order that is not client-attached closes the parent's trade, so the parent's
      // trade id replaces its own.
      String tid = order.getTradeId();
      if (order.getParentOrder() != null && !order.isForceClientAttached())
        tid = order.getParentOrder().getTradeId();
      body = replace(body, "$TRADE_ID$", tid);
      String attachCode = "12";
      if (mt4)
        attachCode = "34";
      body = replace(body, "$ORDER_TYPE$", attachCode);
    }
    else if (order.getParentOrder() != null && netting && !order.isForceClientAttached()) {
      //this is a netting attached order
      body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fxmsg v=\"pdas\">" +
          "<m t=\"U54\" q=\"0\">" +
          "<f n=\"112\">$REQUEST_ID$</f>" +
          "<f n=\"336\">FXCM</f>" +
          "<f n=\"35\">U54</f>" +
          "<f n=\"625\">$SERVER$</f>" +
          "<l n=\"9016\">" +
          "<g><f n=\"9017\">AcctID</f><f n=\"9018\">$ACCOUNT_ID$</f></g>" +
          "<g><f n=\"9017\">Stage</f><f n=\"9018\">O</f></g>" +
          "<g><f n=\"9017\">OfferID</f><f n=\"9018\">$OFFER_ID$</f></g>" +
          "<g><f n=\"9017\">TradeID</f><f n=\"9018\"></f></g>" +
          "<g><f n=\"9017\">BuySell</f><f n=\"9018\">$ORDER_ACTION$</f></g>" +
          "<g><f n=\"9017\">Quantity</f><f n=\"9018\">$QUANTITY$</f></g>";
      // Netting attached orders carry either a signed pip offset with PEG_TYPE, 0 for limits and 1
      // otherwise, or a plain rate. The sign rule matches the net-close branch.
      if (order.isAdjustedUsePips()) {
        body += "<g><f n=\"9017\">PRICE_OFFSET_PIPS</f><f n=\"9018\">$PIPS$</f></g>" +
            "<g><f n=\"9017\">PEG_TYPE</f><f n=\"9018\">$PEG_TYPE$</f></g>";

        if (order.isLimit()) {
          if (order.isBuy()) {
            if (price > 0)
              price *= -1;
          }
          if (order.isSell()) {
            if (price < 0)
              price *= -1;
          }
        }
        else if (order.isStop() || order.isTrail()) {
          if (order.isBuy()) {
            if (price < 0)
              price *= -1;
          }
          if (order.isSell()) {
            if (price > 0)
              price *= -1;
          }
        }
        body = replace(body, "$PEG_TYPE$", order.isLimit() ? "0" : "1");
      }
      else
        body += "<g><f n=\"9017\">Rate</f><f n=\"9018\">$RATE$</f></g>";
      // Trail points are filled here: the fixed trail points, or 1 when the trail is not fixed.
      if (order.isTrail()) {
        body += "<g><f n=\"9017\">TrailUpdatePips</f><f n=\"9018\">$TRAIL_POINTS$</f></g>";
        if (order.isAdjustedTrailFixed())
          body = replace(body, "$TRAIL_POINTS$", "" + order.getAdjustedTrailPoints());
        else
          body = replace(body, "$TRAIL_POINTS$", "1");
      }
      // CONTINGENCY_ID is the parent's order id with contingency type 3, which links the exit to
      // its parent on the server.
      body += "<g><f n=\"9017\">Side</f><f n=\"9018\">$SIDE$</f></g>" +
          "<g><f n=\"9017\">GTC</f><f n=\"9018\">$TIF$</f></g>" +
          "<g><f n=\"9017\">CONTINGENCY_ID</f><f n=\"9018\">$ORDER_ID$</f></g>" +
          "<g><f n=\"9017\">CONTINGENCY_TYPE</f><f n=\"9018\">3</f></g>" +
          "<g><f n=\"9017\">QID</f><f n=\"9018\">$REQUEST_ID$</f></g>" +
          "<g><f n=\"9017\">QTXT</f><f n=\"9018\">FXTC</f></g>" +
          "<g><f n=\"9017\">Parties</f><f n=\"9018\">[fxcm.com,C,13,fxts2,4,d,4001,XP Style Theme,4003,OSL,4004]</f></g>" +
          "</l>" +
          "<f n=\"9028\">34</f>" +
          "<f n=\"SID\">$SESSION_ID$</f>" +
          "</m>" +
          "</fxmsg>";
      body = replace(body, "$ORDER_ID$", order.getParentOrder().getOrderId());
      // The side is filled here from the order alone. When sideOf runs later, no $SIDE$ is left in
      // this message.
      int side = 1;
      if (order.isSell() && (order.isStop() || order.isTrail()))
        side = -1;
      else if (order.isBuy() && order.isLimit())
        side = -1;
      body = replace(body, "$SIDE$", "" + side);
      body = replace(body, "$OFFER_ID$", "" + symbolId);
    }

    // Quantity is rounded and made positive, so -1500.4 becomes 1500.
    int qty = Math.round(order.getAdjustedQuantity());
    if (qty < 0)
      qty *= -1;
    // Only templates that still hold $TRAIL_POINTS$ at this point are affected. The next line sets
    // any that remain to 0 for non-trailing orders.
    if (order.isTrail()) //an entry's, the others replaced earlier
      body = replace(body, "$TRAIL_POINTS$", order.isAdjustedTrailFixed() ? "" + order.getAdjustedTrailPoints() : "1");
    body = replace(body, "$TRAIL_POINTS$", "0"); //trail points, replaced earlier for trailing orders

    body = replace(body, "$REQUEST_ID$", sessionId);
    body = replace(body, "$SESSION_ID$", session.getSessionId());
    body = replace(body, "$SERVER$", session.getServer());
    if (account != null)
      body = replace(body, "$ACCOUNT_ID$", account.getAccountId());

    body = replace(body, "$INSTRUMENT_ID$", symbolId);
    body = replace(body, "$ORDER_ACTION$", orderType);
    body = replace(body, "$QUANTITY$", "" + qty);
    // $PIPS$ gets the raw float string, while $RATE$ gets the instrument-formatted value of the
    // same, possibly sign-flipped, price.
    body = replace(body, "$PIPS$", "" + price);
    body = replace(body, "$RATE$", "" + order.getInstrument().formatValue(price));
    body = replace(body, "$SIDE$", sideOf(order));
    body = replace(body, "$TIF$", (tifToString(order.getAdjustedTif())));
    body = replace(body, "$REQUEST_ID2$", sessionId2);
    // The client rate is sent only when positive, otherwise the field is empty.
    body = replace(body, "$CLIENT_RATE$", order.getRate() > 0 ?
        order.getInstrument().formatValue(order.getRate()) : "");

    String xml;
    // Locked because timestampFormat is shared and SimpleDateFormat is not thread-safe.
    synchronized(timestampFormat) {
      xml = replace(body, "$TIMESTAMP$",
          timestampFormat.format(new Date(ServiceHome.getCurrentTime())));
    }
    // Registered before sending, because sendRequest hands the reply to the poller on this thread
    // before it returns, and the poller has to find the pending entries then.
    poller.pendingOrders.put(key, order);
    pendingOrderSync.put(order.getOrderId(), key);
    pendingOrderSync.put(order, key);
    pendingOrderSync.put(key, key);
    sendRequest(xml, poller, false);
    return key;
  }

  /**
   * Returns the first <m> child whose t attribute equals type, or null when there is none.
   */
  public static Element findMessage(Element rootNode, String type) {
    List allNodes = XmlUtil.getChildren("m", rootNode);
    for (Iterator it = allNodes.iterator(); it.hasNext();) {
      Element node = (Element)it.next();
      if (isEqual(node.getAttribute("t"), type))
        return node;
    }
    return null;
  }

  /**
   * Returns the first <f> child whose n attribute equals name, or null.
   */
  public static Element findField(Element rootNode, String name) {
    List allNodes = XmlUtil.getChildren("f", rootNode);
    for (Iterator it = allNodes.iterator(); it.hasNext();) {
      Element node = (Element)it.next();
      if (isEqual(node.getAttribute("n"), name))
        return node;
    }
    return null;
  }

  //market orders are sent as one batch, with hedging or netting items per account
  public static String sendBatchMarketOrders(FXCMPoller poller, List orders) throws MWException {
    // Clears the reject code and reason but not the rejected flag, unlike sendOrder.
    for (MWOrder order : (List<MWOrder>)orders) {
      order.setRejectCode(null);
      order.setRejectReason(null);
    }
    ConnectionInfo2 session = poller.getConnectionInfo();
    String sessionId = session.getSessionId() + "-" + nextSeqA();
    String body = replace(batchHeaderTemplate, "$REQUEST_ID$", sessionId);
    body = replace(body, "$SERVER$", session.getServer());
    // Item numbers start at 1 and go up by one per order, in list order.
    int count = 1;
    // The account carries over between iterations: an order with no account id, or one not found,
    // uses the previous order's account, or the poller's active account for the first order.
    FXCMAccount account = poller.getAccount();
    List orderSet = new ArrayList();
    for (MWOrder order : (List<MWOrder>)orders) {
      String symbol = order.getInstrument().getSymbol(Enums.ServiceType.FXCM);
      String symbolId = (String)poller.idsBySymbol.get(symbol);
      if (symbolId == null)
        symbolId = (String)poller.idsBySymbol.get(symbol.toUpperCase());
      String orderType = order.getAction() == Enums.OrderAction.BUY ? "B" : "S";
      String id = session.getSessionId() + "-" + nextSeqA();
      orderSet.add(id);
      poller.pendingOrders.put(id, order);

      if (!isEmpty(order.getAccountID())) {
        //get the blotter account to find hedging/netting status
        FXCMAccount fa = (FXCMAccount)poller.accountsByNumber.get(order.getAccountID());
        if (fa != null)
          account = fa;
      }

      if (account.isHedging())
        body += batchItemTemplateHedging;
      else
        body += batchItemTemplateNetting;

      // Replacements run over the whole body, which works only because earlier items have no
      // placeholders left. The new item's placeholders are the only ones still there.
      body = replace(body, "$REQUEST_ID$", id);
      body = replace(body, "$ACCOUNT_ID$", account.getAccountId());
      body = replace(body, "$INSTRUMENT_ID$", symbolId);
      body = replace(body, "$ORDER_ACTION$", orderType);
      body = replace(body, "$TIF$", (tifToString(order.getAdjustedTif())));

      body = replace(body, "$SESSION_ID$", session.getSessionId());
      body = replace(body, "$SERVER$", session.getServer());
      body = replace(body, "$COUNT$", "" + count);

      // Quantities are made positive before rounding, so -999.6 becomes 1000.
      int qty = Math.round(Math.abs(order.getAdjustedQuantity()));
      body = replace(body, "$QUANTITY$", "" + qty);
      count++;

      if (order.isUseMarketRange()) {
        body = replace(body, "$RATE_ID$", order.getRateId());
        body = replace(body, "$RATE$", "" + order.getInstrument().formatValue(order.getRate()));
        body = replace(body, "$MARKET_RANGE$", "" + roundToInt(order.getMarketRange() * 10.0F));
      }

      // Every order's sync entries are registered before the single send, so replies processed
      // during the send can find them.
      pendingOrderSync.put(order, id);
      pendingOrderSync.put(order.getOrderId(), id);
      pendingOrderSync.put(id, id);
    }
    body += batchFooterTemplate;
    body = replace(body, "$SESSION_ID$", session.getSessionId());
    sendRequest(body, poller, false);

    // Waits on each order in turn with its own request id. orderSet and orders stay index-aligned
    // because ids were added in list order.
    for (int i = 0; i < orders.size(); i++)
      retryIfRejected(poller, (MWOrder)orders.get(i), (String)orderSet.get(i));

    return null;
  }

  //sends the parent modification, then new or adjusted child orders
  public static void modifyOrder(FXCMPoller poller, MWOrder order) throws MWException {
    // resizing compares the float quantities exactly. It decides whether the parent is waited on
    // before or after the exits are sent.
    String mainReqId = null;
    boolean resizing = order.getQuantity() != order.getAdjustedQuantity();
    // Captured before anything is sent, so the commit at the end still applies if the adjusted
    // state changes meanwhile.
    boolean wasAdjusted = order.isAdjusted();
    if (order.isAdjusted()) {
      validateOrderDistance(order);
      mainReqId = sendAdjustedOrder(poller, order);
      // A size change is waited on right away, before any exit is sent.
      if (resizing)
        retryIfRejected(poller, order, mainReqId);
    }
    MWOrder stopTrailOrder = (order.isForceClientAttached() ? null : order.getStopTrailOrder());
    String stopTrailReqId = null;
    // A new exit is created with sendOrder, and a changed one is modified with sendAdjustedOrder.
    // An unchanged exit sends nothing and keeps a null request id.
    if (stopTrailOrder != null) {
      if(stopTrailOrder.isNew())
        stopTrailReqId = sendOrder(poller, stopTrailOrder);
      else if (stopTrailOrder.isAdjusted())
        stopTrailReqId = sendAdjustedOrder(poller, stopTrailOrder);
    }
    MWOrder limitOrder = (order.isForceClientAttached() ? null : order.getLimitOrder());
    String limitReqId = null;
    if (limitOrder != null) {
      if (limitOrder.isNew())
        limitReqId = sendOrder(poller, limitOrder);
      else if (limitOrder.isAdjusted())
        limitReqId = sendAdjustedOrder(poller, limitOrder);
    }
    // Without a size change the parent is waited on only after the exits have gone out. A null
    // mainReqId makes this a no-op.
    if (!resizing)
      retryIfRejected(poller, order, mainReqId);
    // An exit that already has a reject code is not waited on.
    if (stopTrailOrder != null && isNull(stopTrailOrder.getRejectCode()))
      retryIfRejected(poller, stopTrailOrder, stopTrailReqId);
    if (limitOrder != null && isNull(limitOrder.getRejectCode()))
      retryIfRejected(poller, limitOrder, limitReqId);

    if (wasAdjusted)
      order.commitChanges();
    commitSent(stopTrailOrder, stopTrailReqId);
    commitSent(limitOrder, limitReqId);
  }

  //sends a rate, peg or trail modification depending on the order style
  private static String sendAdjustedOrder(FXCMPoller poller, MWOrder order) {
    // Returns null without sending when nothing changed, and callers treat that as nothing to wait
    // for.
    if (!order.isAdjusted())
      return null;
    validateOrderDistance(order);
    order.setRejectCode(null);
    order.setRejectReason(null);
    String body = orderModifyTemplate;
    ConnectionInfo2 session = poller.getConnectionInfo();
    String sessionId = session.getSessionId() + "-" + nextSeqA();
    // All three sync keys and the pending entry are registered before sending, so the reply
    // handled inside sendRequest can find them.
    pendingOrderSync.put(order.getOrderId(), sessionId);
    pendingOrderSync.put(order, sessionId);
    pendingOrderSync.put(sessionId, sessionId);
    poller.pendingOrders.put(sessionId, order);
    FXCMAccount account = poller.getAccount();
    if (!isEmpty(order.getAccountID()))
      account = (FXCMAccount)poller.accountsByNumber.get(order.getAccountID());

    float price = order.getAdjustedLimitPrice();
    if (order.isStop() || order.isTrail())
      price = order.getAdjustedAuxPrice();

    // Same sign rule as sendOrder: a buy limit and a sell stop or trail become negative, and a
    // sell limit and a buy stop or trail become positive.
    if (order.isAdjustedUsePips()) {
      if (order.isLimit()) {
        if (order.isBuy()) {
          if (price > 0)
            price *= -1;
        }
        if (order.isSell()) {
          if (price < 0)
            price *= -1;
        }
      }
      else if (order.isStop() || order.isTrail()) {
        if (order.isBuy()) {
          if (price < 0)
            price *= -1;
        }
        if (order.isSell()) {
          if (price > 0)
            price *= -1;
        }
      }
      if (order.isTrail()) {
        body = orderModifyTrailTemplate;
        if (order.isAdjustedTrailFixed())
          body = replace(body, "$TRAIL_POINTS$", "" + order.getAdjustedTrailPoints());
        else
          body = replace(body, "$TRAIL_POINTS$", "1");
      }
      else {
        body = orderModifyPegTemplate;
        body = replace(body, "$PEG_TYPE$", order.isLimit() ? "0" : "1");
      }
    }
    else {
      // A rate-based trailing order uses the rate template. A rate-based order that is not
      // trailing keeps orderModifyTemplate.
      if (order.isTrail()) {
        body = orderModifyRateTemplate;
        if (order.isAdjustedTrailFixed())
          body = replace(body, "$TRAIL_POINTS$", "" + order.getAdjustedTrailPoints());
        else
          body = replace(body, "$TRAIL_POINTS$", "1");
      }
    }

    body = replace(body, "$REQUEST_ID$", sessionId);
    body = replace(body, "$SESSION_ID$", session.getSessionId());
    body = replace(body, "$SERVER$", session.getServer());
    body = replace(body, "$ACCOUNT_ID$", account.getAccountId());
    body = replace(body, "$ORDER_ID$", order.getOrderId());
    // The quantity is rounded but its sign is kept here, unlike in sendOrder.
    body = replace(body, "$QUANTITY$", "" + Math.round(order.getAdjustedQuantity()));

    // Both $PIPS$ and $RATE$ get the raw float string of the price, not the instrument-formatted
    // value.
    body = replace(body, "$PIPS$", "" + price);
    body = replace(body, "$RATE$", "" + price);
    body = replace(body, "$TIF$", (tifToString(order.getAdjustedTif())));

    body = replace(body, "$TRAIL_POINTS$", "0"); //reset to 0

    sendRequest(body, poller, false);
    return sessionId;
  }

  public static void cancelOrderRequest(FXCMPoller poller, MWOrder order) throws MWException {
    // Sends the cancel and then waits for it, unless the reply already removed the request or set
    // a reject code.
    String reqId = sendOrderCancel(poller, order);
    retryIfRejected(poller, order, reqId);
  }

  /**
   * Registers the request before sending, like the other order senders. The account id falls back
   * to the order's own account id when the lookup finds no account.
   */
  public static String sendOrderCancel(FXCMPoller poller, MWOrder order) {
    order.setRejectCode(null);
    order.setRejectReason(null);
    ConnectionInfo2 session = poller.getConnectionInfo();
    String sessionId = session.getSessionId() + "-" + nextSeqA();
    pendingOrderSync.put(order.getOrderId(), sessionId);
    pendingOrderSync.put(order, sessionId);
    pendingOrderSync.put(sessionId, sessionId);
    poller.pendingOrders.put(sessionId, order);
    FXCMAccount account = poller.getAccount();
    if (!isEmpty(order.getAccountID()))
      account = (FXCMAccount)poller.accountsByNumber.get(order.getAccountID());
    String content = orderIdQueryTemplate;
    content = replace(content, "$REQUEST_ID$", sessionId);
    content = replace(content, "$SESSION_ID$", session.getSessionId());
    content = replace(content, "$SERVER$", session.getServer());
    content = replace(content, "$ACCOUNT_ID$", account == null ? order.getAccountID() : account.getAccountId());
    content = replace(content, "$ORDER_ID$", order.getOrderId());
    sendRequest(content, poller, false);
    return sessionId;
  }

  /**
   * Sends nothing. It waits only when a request was made, for a real order, whose id is still in
   * the poller's pendingOrders and which has no reject code yet.
   */
  private static void retryIfRejected(FXCMPoller poller, MWOrder order, String reqId) throws MWException {
    if (reqId == null || order == null)
      return;
    if (!poller.pendingOrders.containsKey(reqId))
      return;
    if (isNull(order.getRejectCode()))
      waitOnOrder(order, reqId);
  }

  /**
   * Finds its sync object by the request id first, then by the order object, then by the order id,
   * and waits on it up to the wait limit.
   */
  private static void waitOnOrder(MWOrder order, String sessionId) throws MWException {
    long start = System.currentTimeMillis();
    try {
      Object sync = null;
      if (!isEmpty(sessionId))
        sync = pendingOrderSync.get(sessionId);
      if (sync == null)
        sync = pendingOrderSync.get(order);
      if (sync == null)
        sync = pendingOrderSync.get(order.getOrderId());
      // With no sync object it logs and returns without waiting or throwing, so the timeout error
      // cannot come from this path.
      if (sync == null) {
        log.warning("FXCMUtil::waitOnOrder() sync object not found");
        return;
      }
      // wait needs the monitor of the object it waits on, so the lock has to be on the exact
      // instance stored in the map.
      synchronized(sync) {
        sync.wait(ORDER_WAIT_TIMEOUT_MS);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      // Cleanup runs on every path. The request-id key is removed only when one was passed, and
      // the order and order-id keys only for a non-null order.
      if (!isEmpty(sessionId))
        pendingOrderSync.remove(sessionId);
      if (order != null) {
        pendingOrderSync.remove(order);
        pendingOrderSync.remove(order.getOrderId());
      }
    }
    // The limit is checked by elapsed time, so a wait lasting 30000 ms or more throws even when it
    // ended by notification.
    if (System.currentTimeMillis() - start >= ORDER_WAIT_TIMEOUT_MS)
      throw new MWException(ErrorCodes.E_FXCM_ORDER_NO_RESPONSE);
  }

  /**
   * SneakyThrows lets the checked MWException leave this method, and its callers, without a throws
   * clause.
   */
  @SneakyThrows
  private static void validateOrderDistance(MWOrder order) {
    // Attached orders and pip-offset orders are not checked, because their price is not an
    // absolute level to compare with the market.
    if (order.hasParent() || order.isAdjustedUsePips())
      return;
    if (order.getTicker() == null)
      return;

    // Buys are compared with the ask and sells with the bid.
    float last = order.getTicker().getAskPrice();
    if (order.isSell()) //Bid price for sells
      last = order.getTicker().getBidPrice();
    float level = -1;
    MWInstrument instr = order.getInstrument();

    // Only limit and stop types get a distance. Any other type leaves level at -1, and the method
    // returns.
    switch (order.getType()) {
      case LMT:
        level = Math.abs(instr.round(order.getAdjustedLimitPrice() - last));
        break;
      case STP:
        level = Math.abs(instr.round(order.getAdjustedAuxPrice() - last));
        break;
      default:
        break;
    }
    if (level < 0) //only limit and stop orders are checked
      return;

    //reject if closer than 10 ticks (or the point size, if smaller)
    double dist = round(instr.getMinTick() * 10.0, 8);
    if (instr.getPointSize() < dist)
      dist = instr.getPointSize();
    if (level < dist)
      throw new MWException(ErrorCodes.E_FXCM_ORDER_TOO_CLOSE_TO_PRICE);

    return;
  }

  private static String sendRequest(final String PROTOTYPE, final FXCMPoller poller,
      final boolean secondary) {
    // With no poller or session it logs and returns an empty string without sending anything.
    if (poller == null) {
      log.warning("FXCMUtil::sendReqeust() poller is null!");
      return "";
    }
    ConnectionInfo2 session = poller.getConnectionInfo();
    if (session == null) {
      log.warning("FXCMUtil::sendReqeust() session is null!");
      return "";
    }
    // secondary picks the secure host and base URL, as sendOfferStatus does. Every other sender
    // here uses the main ones.
    final String HOST = !secondary ? session.getHost() : session.getSecureHost();
    final String BASE_URL = !secondary ? session.getBaseUrl() : session.getSecureBaseUrl();
    // Two new ids are taken on every call. For bodies whose placeholders callers have already
    // filled they stay unused, but they still advance the counter.
    String sessionId = session.getSessionId() + "-" + nextSeqA();
    String sessionId2 = session.getSessionId() + "-" + nextSeqA();
    String body = replace(PROTOTYPE, "$SESSION_ID$", session.getSessionId());
    body = replace(body, "$REQUEST_ID$", sessionId);
    body = replace(body, "$REQUEST_ID2$", sessionId2);
    body = replace(body, "$TRADER_ID$", session.getTraderId());
    body = replace(body, "$SERVER$", session.getServer());
    // Without an active account it takes the first FXCMAccount among all accounts. If none exists,
    // $ACCOUNT_ID$ becomes empty.
    FXCMAccount account = poller.getAccount();
    if (account == null) {
      log.warning("FXCMUtil::sendRequest() active account not found!");
      for (Iterator it = ServiceHome.getAllAccounts().iterator(); it.hasNext();) {
        Account acc = (Account)it.next();
        if (acc instanceof FXCMAccount) {
          account = (FXCMAccount) acc;
          break;
        }
      }
    }
    if (account != null) {
      if (isEmpty(account.getAccountId()))
        log.warning("FXCMUtil::sendRequest() ID2 is empty!");
      body = replace(body, "$ACCOUNT_ID$", nullToEmpty(account.getAccountId()));
    }
    else {
      log.warning("FXCMUtil::sendRequest() unable to find FXCM account, setting to ''");
      body = replace(body, "$ACCOUNT_ID$", "");
    }

    String xml;
    synchronized(timestampFormat) {
      xml = replace(body, "$TIMESTAMP$", timestampFormat.format(new Date(ServiceHome.getCurrentTime())));
    }

    byte[] out = Base64Codec.encode(deflate(xml.getBytes()));
    Map<String,String> headers = new LinkedHashMap<String, String>();
    headers.put("Accept", "*/*");
    headers.put("PDAS_HEADER_DEFLATE", new String(out));
    headers.put("sdas_response-format", "1");
    headers.put("sdas_serialization", "x");
    // These headers differ from the login ones by PDAS_SID and the user agent.
    headers.put("PDAS_SID", "0");
    headers.put("User-Agent", "QUOTES_MANAGER");
    headers.put("Host", HOST);
    headers.put("Cache-Control", "no-cache");
    headers.put("Pragma", "no-cache");
    String url = BASE_URL + "/pdas/servlet?rnd=" + timestampSuffix();
    if (ServiceHome.isSessionReady())
      return "";
    // Blocks for up to the HTTP timeout. The reply is processed on this thread before the method
    // returns, which is why the order senders register their pending state before calling.
    String result = HttpClient2.executeWithTimeout(Session2.httpClient, url, headers, null, HTTP_TIMEOUT_MS);
    poller.processResponse2(result);
    return result;
  }

  /**
   * Passes -1 bars, which the overload replaces with its default.
   */
  public static synchronized void requestHistory(FXCMPoller poller, DataRequest request, MWInstrument instr,
                                                 int barSize, long requestStartTime) {
    requestHistory(poller, request, instr, barSize, requestStartTime, -1);
  }

  //queues a history request; it is sent by the consumer thread
  public static synchronized void requestHistory(FXCMPoller poller, DataRequest request, MWInstrument instr, int barSize, long requestStartTime, int maxBars) {
    // A non-positive count becomes 300, and one is always added: the default asks for 301 bars and
    // a request for 500 asks for 501.
    if (maxBars <= 0)
      maxBars = 300;
    maxBars += 1;
    ConnectionInfo2 session = poller.getConnectionInfo();
    // A start time within the last 120000 ms, or in the future, uses the template without dates,
    // which fetches the most recent bars.
    boolean useCurrent = requestStartTime >= System.currentTimeMillis() - 120000;

    // Increments the counter directly. This is still under the class lock because the method is
    // static synchronized.
    String sessionId = session.getSessionId() + "-" + (sessionSeqA++);

    String body = historyRequestTemplate;
    if (useCurrent)
      body = historyRequestTemplateCurrent;
    String symbol = instr.getHistoricalSymbol(Enums.ServiceType.FXCM);
    // This one symbol is sent in upper case; every other symbol is sent as the instrument gives
    // it.
    if (isEqual(symbol, "USDollar")) {
      symbol = "USDOLLAR";
    }
    body = replace(body, "$SESSION_ID$", session.getSessionId());
    body = replace(body, "$SYMBOL$", symbol);
    body = replace(body, "$REQUEST_ID$", sessionId);
    body = replace(body, "$SERVER$", session.getServer());
    body = replace(body, "$MAX_BARS$", "" + maxBars);
    // Bar sizes 1, 5 and 30 map to intervals 1, 2 and 4, and any other size maps to 6, so a size
    // of 15 is sent as 6.
    switch (barSize) {
      case 1:
        body = replace(body, "$INTERVAL$", "1");
        break;
      case 5:
        body = replace(body, "$INTERVAL$", "2");
        break;
      case 30:
        body = replace(body, "$INTERVAL$", "4");
        break;
      default:
        body = replace(body, "$INTERVAL$", "6");
        break;
    }

    // New formatters on each call, set to UTC, so the shared timestampFormat lock is not needed
    // for the dates. A start time of 0 gives 19700101 and 00:00:00.
    SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
    df.applyPattern("yyyyMMdd");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    SimpleDateFormat sdf2 = (SimpleDateFormat)DateFormat.getDateInstance();
    sdf2.applyPattern("HH:mm:ss");
    sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

    String content;
    synchronized(timestampFormat) {
      content = replace(body, "$TIMESTAMP$", timestampFormat.format(new Date(requestStartTime)));
    }
    content = replace(content, "$END_DATE$", df.format(new Date(requestStartTime)));
    content = replace(content, "$END_TIME$", sdf2.format(new Date(requestStartTime)));

    // Registered before queuing, so the reply can be matched to its request when the consumer
    // forwards it.
    poller.registerDataRequest(sessionId, request);
    // add on the bounded queue throws IllegalStateException once 5000 requests are waiting, rather
    // than blocking.
    pendingRequests.add(content);    //add to queue -- consumed in another thread
  }

  /**
   * Sends at once on the caller's thread. Because the method is static synchronized, the class
   * lock is held during the HTTP call, so nextSeqA and the other synchronized methods wait until
   * it returns.
   */
  public static synchronized void requestTicks(final FXCMPoller poller, DataRequest request, MWInstrument instr, long requestStartTime) {
    ConnectionInfo2 session = poller.getConnectionInfo();
    // Same rule as history: a recent or future start time drops the end date and time.
    boolean useCurrent = requestStartTime >= System.currentTimeMillis() - 120000;

    String sessionId = session.getSessionId() + "-" + (sessionSeqA++);
    String body = tickRequestTemplate;
    if (useCurrent)
      body = tickRequestTemplateCurrent;
    body = replace(body, "$SESSION_ID$", session.getSessionId());
    String symbol = instr.getHistoricalSymbol(Enums.ServiceType.FXCM);
    body = replace(body, "$SYMBOL$", symbol);
    body = replace(body, "$REQUEST_ID$", sessionId);
    body = replace(body, "$SERVER$", session.getServer());
    SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance();
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    sdf.applyPattern("yyyyMMdd");
    SimpleDateFormat sdf2 = (SimpleDateFormat)DateFormat.getDateInstance();
    sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
    sdf2.applyPattern("HH:mm:ss");
    body = replace(body, "$END_DATE$", sdf.format(new Date(requestStartTime)));
    body = replace(body, "$END_TIME$", sdf2.format(new Date(requestStartTime)));
    byte[] out = Base64Codec.encode(deflate(body.getBytes()));
    Map<String,String> headers = new LinkedHashMap<String, String>();
    headers.put("Accept", "*/*");
    headers.put("PDAS_HEADER_DEFLATE", new String(out));
    headers.put("sdas_response-format", "1");
    headers.put("sdas_serialization", "x");
    headers.put("User-Agent", "PDas");
    headers.put("Host", session.getHost());
    headers.put("Cache-Control", "no-cache");
    headers.put("Pragma", "no-cache");
    // Registered before sending, because the reply is processed on this thread just after the call
    // returns.
    poller.registerTickRequest(sessionId, request);
    String result = HttpClient2.executeWithTimeout(Session2.httpClient, session.getBaseUrl() + "/pdas/servlet?rnd=" + timestampSuffix(),
        headers, null, HTTP_TIMEOUT_MS);
    poller.processResponse2(result);
  }

  //sends queued history requests in one message, polling every second
  private static void consumeDataRequest() {
    // Checks the pause flag once per pass. A pause ends the loop after the current pass and its
    // one-second sleep.
    while (!ServiceHome.isTradingPaused()) {
      consumerRunning = true;
      try {
        List requests = new ArrayList();
        // Moves everything queued so far into a local list. If there is no session yet, that list
        // is dropped when the pass ends.
        pendingRequests.drainTo(requests);
        ConnectionInfo2 session = streamingSession;
        if (!isEmptyCollection(requests) && session != null) {
          // The queued bare <m> messages are joined inside one envelope, so a single HTTP request
          // carries every history request from the past second.
          String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fxmsg v=\"pdas\">";
          for (Iterator it = requests.iterator(); it.hasNext();)
            body += (String)it.next();

          byte[] out = Base64Codec.encode(deflate((body + "</fxmsg>").getBytes()));
          Map<String,String> headers = new LinkedHashMap<String, String>();
          headers.put("Accept", "*/*");
          headers.put("PDAS_HEADER_DEFLATE", new String(out));
          headers.put("sdas_response-format", "1");
          headers.put("sdas_serialization", "x");
          headers.put("PDAS_SID", "0");
          headers.put("User-Agent", "PDas");
          headers.put("Host", session.getHost());
          headers.put("Cache-Control", "no-cache");
          headers.put("Pragma", "no-cache");
          String url = session.getBaseUrl() + "/pdas/servlet?rnd=" + timestampSuffix();
          String result = HttpClient2.executeWithTimeout(Session2.httpClient, url, headers, null, HTTP_TIMEOUT_MS);
          // The reply goes to the poller of the current callback, not to the poller that queued
          // the request.
          Session2 service = currentAccountCallback;
          if (!isEmpty(result) && service != null) {
            FXCMPoller poller = service.getPoller();
            if (poller != null)
              poller.processResponse2(result);
          }
        }
      }
      catch(Exception e2) {
        e2.printStackTrace();
      }
      try {
        // Waits one second between passes, so requests queued in that second are sent together.
        Thread.sleep(1000);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    // Cleared only when the loop ends, which lets startConsumer start a new thread afterwards.
    consumerRunning = false;
  }

  /**
   * Runs the polling loop on the calling thread until trading is paused.
   */
  static void runConsumer() {
    consumeDataRequest();
  }
}
