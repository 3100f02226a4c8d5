package app.tda;

import static com.melsanex.platform.common.ErrorCodes.E_TDA_BAD_STREAM;
import static com.melsanex.platform.common.ErrorCodes.E_TDA_TOO_LATE_TO_CANCEL;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.console.Console;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.Encoder;
import com.melsanex.platform.common.xml.XmlUtil;

import com.melsanex.platform.databean.TickFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TdaStreamListener {
  static final int MAX_STRING_LENGTH=30000;

  public TdaStreamListener(TDAService service) {
    this.service = service;
    lastActivity = System.currentTimeMillis();
  }

  public long getLastActivity() {
    return lastActivity;
  }

  /** As we subscribe for tickers, we will add them here as well. */
  void addNewsTicker(LiveTicker ti) {
    if(ti.getInstrument().isOption()) return; // options don't have news
    synchronized(newsTickers) {
      if(newsTickers.contains(ti)) return;
      newsTickers.add(ti);
    }
  }

  void removeNewsTicker(LiveTicker ti) {
    synchronized(newsTickers) {
      if(!newsTickers.contains(ti)) return; // We are not subscribed
      newsTickers.remove(ti);
    }
  }

  void addSymbolTicker(LiveTicker ti) {
    if(ti==null) return;
    String sym=TDAService.encodeSymbol(ti.getSymbol(service.getSourceType()));
    synchronized(symbolTickers) {
      if(symbolTickers.containsKey(sym)) return;
      symbolTickers.put(sym, ti);
      sym=ti.getSymbol(service.getSourceType());
      symbolTickers.put(sym, ti);
    }
  }

  void removeSymbolTicker(LiveTicker ti) {
    if(ti==null) return;
    String sym=TDAService.encodeSymbol(ti.getSymbol(service.getSourceType()));
    synchronized(symbolTickers) {
      if(!symbolTickers.containsKey(sym)) return;
      symbolTickers.remove(sym);
      sym=ti.getSymbol(service.getSourceType());
      symbolTickers.remove(sym);
    }
  }

  void addDepthTicker(LiveTicker ti) {
    synchronized(depthSyncLock) {
      if(nyseBookTickers.contains(ti) || opraTickers.contains(ti) ||
         totalViewTickers.contains(ti))
        return;
      String exch=CollectionUtil.exchangeName(ti.getInstrument().getExchange(service.getSourceType()));
      if(ti.getInstrument().getType()==InstrumentType.OPTION) {
        opraTickers.add(ti);
      }
      else if(exch.equals("NYSE") || exch.equals("AMEX")) {
        nyseBookTickers.add(ti);
      }
      else if(exch.equals("NASDAQ")) {
        totalViewTickers.add(ti);
      }
      else
        CollectionUtil.logger.info("requestDepthData() Unsupported Exchange: "+exch);
    }
  }

  void removeDepthTicker(LiveTicker ti) {
    synchronized(depthSyncLock) {
      if(nyseBookTickers.contains(ti) || totalViewTickers.contains(ti) || opraTickers.contains(ti)) {
        nyseBookTickers.remove(ti);
        totalViewTickers.remove(ti);
        opraTickers.remove(ti);
      }
    }
  }

  public void start() {
    stop();
    if(hasSubscriptions() && service.isConnected()) {
      readerThread=new Thread(new Runnable() {
        public void run() {
          runReader();
        }});
      readerThread.start();
    }
  }

  public void reconnect() {
    reconnectRequested=true;
    if(readerThread==null || !readerThread.isAlive())
      start();
  }

  /** Closes the connection if open. The reading thread will typically receive an
      exception and exit. */
  public void stop() {
    stopped=true;
    if(connection!=null) {
      connection.disconnect();
    }
  }

  /** Main loop.  Listens to the stream and handles failures from the stream. */
  final void runReader() {
    if(!service.isConnected()) return;
    stopped=true;
    synchronized(connectionSyncLock) {
      try {
        stopped=false;
        while(service.isConnected() && !stopped) {
          try {
            // cleared before the request is made: a change asked for while it is made opens the stream once more
            reconnectRequested=false;
            InputStream in = null;
            long ms=5000;
            for(int i = 0; i < 5; i++) {
              in = openStream();
              if(in!=null) break;
              CollectionUtil.logger.warning("TDAListener::startReader() input is null, trying again...");
              Thread.sleep(ms);
              ms+=1000;
            }
            if(in==null) {
              CollectionUtil.logger.warning("TDAListener::startReader() input is null quitting...");
              break;
            }
            if(stopped) break;
            DataInputStream ds = new DataInputStream(in);
            byte type;
            int count=0;
            while(true) {
              type = ds.readByte();
              if(stopped || reconnectRequested) break;
              if(++count>50) { // After 50 messages, reset the error count
                errorCount=0;
              }
              switch(type) {
                case 'S': // StreamData
                  ds.readUnsignedShort(); // length not needed
                  if(stopped || reconnectRequested) break;
                  short serviceID = ds.readShort();
                  if(serviceID == 1) // quote
                    readQuote2(ds);
                  else if(serviceID == 18) // option
                    readOptionQuote2(ds);
                  else if(serviceID == 81 || serviceID == 84) // NYSE book, OPRA
                    readNYSEBook2(ds);
                  else if(serviceID == 87) { // total view
                    readNASDAQBook2(ds);
                  }
                  else if(serviceID == 90) { // account activity
                    readAcctActivity2(ds);
                  }
                  else if(serviceID == 27) { // news
                    readNewsStory(ds);
                  }
                  else
                    CollectionUtil.logger.warning("TDAListener() Unhandled stream service: "+serviceID);
                  break;
                case 'N': // Notify
                  String snapID=readSizedString(ds, ds.readUnsignedShort());
                  if(stopped || reconnectRequested) break;
                  if(snapID.equals("100"))
                    readServerResponse2(ds);
                  else if(snapID.equals("28")) {
                    readHistoricalNews2(ds);
                  }
                  else {
                    CollectionUtil.logger.warning("TDAListener() Unhandled SnapshotID: "+snapID);
                    skipPayload(ds, ds.readInt());
                    readTerminator(ds);
                  }
                  break;
                case 'H':
                  byte type2=ds.readByte();
                  if(stopped || reconnectRequested) break;
                  if(type2=='T')
                    ds.readLong(); //heartbeat
                  break;
              }
              lastActivity=System.currentTimeMillis();
              if(stopped || reconnectRequested) break;
            } // end inner while
            if(reconnectRequested) {
              try { ds.close(); } catch(Exception e){}
            }
          } // end try
          catch(Exception ex) {
            if(service.isConnected() && !stopped && !service.isClosed()) {
              String msg = ex instanceof EOFException?"End of Stream":ex.getMessage();
              CollectionUtil.logger.warning("TDAListener::startReader() "+msg);
              service.getStreamerInfo().needsMonopolize = true;
              if(errorCount<30) errorCount++;
              try {
                CollectionUtil.logger.warning("TDAListener() error count: "+errorCount+" sleeping "+errorCount*5+" seconds...");
                Thread.sleep(errorCount*5000);
              }
              catch(Exception ignore) {}
            }
          }
          finally {
            if(connection!=null) connection.disconnect();
          }
          if(stopped || !service.isConnected()) break;
        } // end while
      }
      finally {
        connectionSyncLock.notifyAll();
      }
    }
  }

  public void readStream(InputStream in) throws MWException, IOException {
    DataInputStream ds = new DataInputStream(in);
    while(true) {
      byte type;
      try { type=ds.readByte(); } catch(EOFException e) { return; }
      if(type==-1) return;
      switch(type) {
        case 'S': // StreamData
          ds.readUnsignedShort(); // length not needed
          short serviceID = ds.readShort();
          if(serviceID == 1) // quote
            readQuote2(ds);
          else if(serviceID == 18) // option
            readOptionQuote2(ds);
          else if(serviceID == 81 || serviceID == 84) // NYSE book, OPRA
            readNYSEBook2(ds);
          else if(serviceID == 87) { // total view
            readNASDAQBook2(ds);
          }
          else if(serviceID == 90) { // account activity
            readAcctActivity2(ds);
          }
          else if(serviceID == 27) { // news
            readNewsStory(ds);
          }
          else
            CollectionUtil.logger.warning("TDAListener() Unhandled stream service: "+serviceID);
          break;
        case 'N': // Notify
          String snapID=readSizedString(ds, ds.readUnsignedShort());
          if(snapID.equals("100"))
            readServerResponse2(ds);
          else if(snapID.equals("28")) {
            readHistoricalNews2(ds);
          }
          else {
            CollectionUtil.logger.warning("TDAListener() Unhandled SnapshotID: "+snapID);
            skipPayload(ds, ds.readInt());
            readTerminator(ds);
          }
          break;
        case 'H':
          byte type2=ds.readByte();
          if(type2=='T')
            ds.readLong(); //heartbeat
          break;
      }
    }
  }

  private void skipPayload(DataInputStream ds, int len) throws MWException, IOException {
    if(len<0)
      throw new MWException(E_TDA_BAD_STREAM, "payload length", Integer.valueOf(len));
    while(len>0) {
      int n=ds.skipBytes(len);
      if(n<=0) { ds.readByte(); n=1; }
      len-=n;
    }
  }

  private InputStream openRequest(String request) throws IOException {
    // Close the old connection
    HttpURLConnection old=connection;
    if(old!=null) {
      try { old.disconnect(); }catch(Exception ignore){}
    }
    CollectionUtil.logger.info("POST: "+request);
    connection=(HttpURLConnection)new URL(service.streamerUrl()).openConnection();
    connection.setReadTimeout(120000);
    connection.setRequestMethod("POST");
    connection.setDoInput(true);
    connection.setDoOutput(true);
    OutputStream out=connection.getOutputStream();
    out.write(Encoder.encode(request).getBytes());
    out.write('\n');
    out.write('\n');
    out.flush();
    return connection.getInputStream();
  }

  private InputStream openStream() throws IOException {
    StreamerInfo info=service.getStreamerInfo();
    String req=info.getBaseParams();
    if(info.needsMonopolize) {
      info.needsMonopolize=false;
      req+="|S=QUOTE&C=MONOPOLIZE";
    }
    if(!CollectionUtil.isNullOrEmpty(info.associatedAccountId))
      req+="|S=ACCT_ACTIVITY&C=SUBS&P="+info.associatedAccountId+"&T=0+1+2+3";

    ArrayList<LiveTicker> equities=new ArrayList<LiveTicker>();
    ArrayList<LiveTicker> options=new ArrayList<LiveTicker>();
    synchronized(symbolTickers) {
      for(LiveTicker ti: new ArrayList<LiveTicker>(new LinkedHashSet<LiveTicker>(symbolTickers.values()))) {
        if(ti.getInstrument().isOption())
          options.add(ti);
        else
          equities.add(ti);
      }
    }
    if(!CollectionUtil.isEmpty(equities)) {
      String req2=req+"|S=QUOTE&C=SUBS&P=";
      boolean first=true;
      for(LiveTicker ti: equities) {
        if(first) first=false;
        else req2+="+";
        req2+=TDAService.encodeSymbol(ti.getSymbol(service.getSourceType()));
      }
      req=req2+"&T=0+1+2+3+4+5+6+7+8+9+10+12+13+15+16+24+28+30+31+39";
    }
    if(!CollectionUtil.isEmpty(options)) {
      String req2=req+"|S=OPTION&C=SUBS&P=";
      boolean first=true;
      for(LiveTicker ti: options) {
        if(first) first=false;
        else req2+="+";
        req2+=ti.getSymbol(service.getSourceType());
      }
      req=req2+"&T=0+1+2+3+4+5+6+7+8+9+10+13+17+19+20+21+22+24+25+26+29+31+32+33+34+35+36";
    }
    synchronized(depthSyncLock) {
      if(!CollectionUtil.isEmpty(nyseBookTickers)) {
        String req2=req+"|S=NYSE_BOOK&C=SUBS&P=";
        boolean first=true;
        for(LiveTicker ti: nyseBookTickers) {
          if(first) first=false;
          else req2+="+";
          req2+=TDAService.encodeSymbol(ti.getSymbol(service.getSourceType()));
        }
        req=req2+"&T=0+1+2";
      }
      if(!CollectionUtil.isEmpty(opraTickers)) {
        String req2=req+"|S=OPRA&C=SUBS&P=";
        boolean first=true;
        for(LiveTicker ti: opraTickers) {
          if(first) first=false;
          else req2+="+";
          req2+=ti.getSymbol(service.getSourceType());
        }
        req=req2+"&T=0+1+2";
      }
      if(!CollectionUtil.isEmpty(totalViewTickers)) {
        String req2=req+"|S=TOTAL_VIEW&C=SUBS&P=";
        boolean first=true;
        for(LiveTicker ti: totalViewTickers) {
          if(first) first=false;
          else req2+="+";
          req2+=TDAService.encodeSymbol(ti.getSymbol(service.getSourceType()))+">L2";
        }
        req=req2+"&T=0+1+2+3";
      }
    } // end synchronized(depthSyncLock)

    synchronized(newsTickers) {
      if(!CollectionUtil.isEmpty(newsTickers) && AppSettings.newsEnabled()) {
        String req2=req+"|S=NEWS&C=SUBS&P=";
        boolean first=true;
        for(LiveTicker ti: newsTickers) {
          if(first) first=false;
          else req2+="+";
          req2+=TDAService.encodeSymbol(ti.getInstrument().getNewsSymbol());
        }
        req=req2+"+*HOT*&T=0+1+2+3";
      }
    }
    return openRequest(req);
  }

  private void readServerResponse2(DataInputStream ds) throws MWException, IOException {
    ds.readInt();
    ds.readShort();
    ds.readByte();
    short serviceId=ds.readShort();
    ds.readByte();
    short rc=ds.readShort();
    ds.readByte();
    String msg=readSizedString(ds, ds.readUnsignedShort());
    // Log service 27 responses at most every 5 minutes
    if(serviceId==27 && System.currentTimeMillis()-lastInfoTime>300000) {
      CollectionUtil.logger.info("readServerResponse() SID: "+serviceId+" RC: "+rc+"("+responseCodeName(rc)+") "+msg);
      lastInfoTime=System.currentTimeMillis();
    }
    readTerminator(ds);
    if(rc==12) { // CLOSE_APPLET: another login is using the stream
      // Warn the user
      Console.getInstance().showErrorMessage("Connection Error", "Another application is using this username and "+
          "password. ");
      // Disconnect
      service.onDisconnect();
      service.disconnect2();
    }
  }

  private void readAcctActivity2(DataInputStream ds) throws MWException, IOException {
    byte c1=ds.readByte();
    if(c1!=0) throw new MWException(E_TDA_BAD_STREAM, "column 0 (Subscription Key)", "column "+c1);
    readSizedString(ds, ds.readUnsignedShort()); // subscription key
    byte c2=ds.readByte();
    String acctID=readSizedString(ds, ds.readShort());
    byte c3=ds.readByte();
    String msgType=readSizedString(ds, ds.readUnsignedShort());
    byte c4=ds.readByte();
    String msgData=readSizedString(ds, ds.readUnsignedShort());
    CollectionUtil.logger.info("readAcctActivity() message: "+msgType+" acctID: "+acctID+" xml: "+msgData);
    if(c2!=(byte)1)
      CollectionUtil.logger.warning("TDAListener::readAcctActivity() column 1 (Account #) != 1 "+(int)c2+" "+
          msgType+" "+msgData);
    if(c3!=(byte)2)
      CollectionUtil.logger.warning("TDAListener::readAcctActivity() message type != 2 "+(int)c3+" "+
          msgType+" "+msgData);
    if(c4!=(byte)3)
      CollectionUtil.logger.warning("TDAListener::readAcctActivity() message data != 3 "+(int)c4+" "+
          msgType+" "+msgData);
    try {
      readTerminator(ds);
    }
    catch(Exception e) {
      CollectionUtil.logger.severe("TDAListener::readAcctActivity() unable to read terminator, skipping ahead to the end!");
      skipToTerminator(ds);
      return;
    }
    if(CollectionUtil.isNullOrEmpty(msgData)) return;
    Document dc=XmlUtil.parse(msgData);
    Element rootElem=dc.getDocumentElement();
    if(msgType.equals("OrderCancelReplaceRequest")) {
      String origOrderID=XmlUtil.xpathString("//OriginalOrderId", rootElem);
      MWOrder ord=OrderDirectory.findOrder(origOrderID);
      if(ord!=null) {
        String newID=XmlUtil.xpathString("//Order/OrderKey", rootElem);
        if(!CollectionUtil.isNullOrEmpty(newID))
          OrderDirectory.assignNewOrderId(ord, newID);
        else
          CollectionUtil.logger.info("TDAListener::readAccountActivity() new ID is empty: "+newID);
      }
      else {
        CollectionUtil.logger.warning("readAcctActivity() OrderCancelReplaceRequest-> order not found: "+origOrderID);
        // try to create it locally
        try {
          ord=createOrder2(rootElem, acctID);
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
      service.pendingModifies.remove(origOrderID);
      if(ord!=null)
        notifyOrder(ord);
    }
    else if(msgType.equals("UROUT")) {
      List<Element> orders=XmlUtil.xpathNodes("//Order", rootElem);
      for(Element elem: orders) {
        String internalID=XmlUtil.xpathString("OrderKey", elem);
        MWOrder ord=OrderDirectory.findOrder(internalID);
        if(ord==null) {
          CollectionUtil.logger.warning("readAcctActivity() UROUT-> order not found: "+internalID);
        }
        else {
          OrderDirectory.cancelOrder(internalID);
          service.pendingModifies.remove(internalID);
          notifyOrder(ord);
        }
      }
    }
    else if(msgType.equals("ManualExecution") || msgType.equals("BrokenTrade"))
      service.refreshOrders();
    else if(msgType.equals("OrderActivation")) {
      CollectionUtil.logger.warning("TODO: Stop Order Activated");
    }
    else if(msgType.equals("TooLateToCancel")) {
      List<Element> orders=XmlUtil.xpathNodes("//Order", rootElem);
      for(Element elem: orders) {
        String internalID=XmlUtil.xpathString("OrderKey", elem);
        MWOrder ord=OrderDirectory.findOrder(internalID);
        if(ord==null) continue;
        OrderDirectory.cancelOrder(internalID);
        service.pendingModifies.remove(internalID);
        service.modifyErrors.put(internalID, new MWException(E_TDA_TOO_LATE_TO_CANCEL, internalID));
        notifyOrder(ord);
      }
    }
    else if(msgType.equals("OrderEntryRequest")) {
      String internalID=XmlUtil.xpathString("//Order/OrderKey", rootElem);
      MWOrder ord=OrderDirectory.findOrder(internalID);
      if(ord!=null) return; // Order already exists
      try {
        ord=createOrder2(rootElem, acctID);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
    else if(msgType.equals("OrderFill")) {
      String internalID=XmlUtil.xpathString("//Order/OrderKey", rootElem);
      MWOrder ord=OrderDirectory.findOrder(internalID);
      if(ord==null) {
        CollectionUtil.logger.warning("readAcctActivity() OrderFill-> order not found: "+internalID);
        return;
      }
      Float fillPrice=XmlUtil.xpathFloat("//ExecutionPrice", rootElem);
      if(fillPrice!=null) {
        ord.setAvgFillPrice(fillPrice);
        ord.setLastFillPrice(fillPrice);
      }
      Double origQty=XmlUtil.xpathDouble("//OriginalQuantity", rootElem); // total filled
      if(origQty!=null)
        ord.setFilled(CollectionUtil.toDouble(origQty));
      ord.setRemaining(0);
      OrderDirectory.orderFilled(internalID);
      notifyOrder(ord);
      service.refreshOrders();
      reloadTrades();
    }
    else if(msgType.equals("OrderPartialFill")) {
      Double remainQty=XmlUtil.xpathDouble("//RemainingQuantity", rootElem);
      Double origQty=XmlUtil.xpathDouble("//OriginalQuantity", rootElem);
      String internalID=XmlUtil.xpathString("//Order/OrderKey", rootElem);
      MWOrder ord=OrderDirectory.findOrder(internalID);
      if(ord==null) {
        CollectionUtil.logger.warning("readAcctActivity() OrderPartialFill-> Order not found: "+internalID);
        return;
      }
      ord.setFilled(CollectionUtil.toDouble(origQty)-CollectionUtil.toDouble(remainQty));
      ord.setRemaining(CollectionUtil.toDouble(remainQty));
      Float fillPrice=XmlUtil.xpathFloat("//ExecutionPrice", rootElem);
      if(fillPrice!=null) {
        ord.setAvgFillPrice(fillPrice);
        ord.setLastFillPrice(fillPrice);
      }
      ord.setStatus(OrderStatus.PARTIALLY_FILLED);
      OrderDirectory.orderModified(internalID);
      notifyOrder(ord);
      service.refreshOrders();
      reloadTrades();
    }
    else if(msgType.equals("OrderRejection")) {
      String internalID=XmlUtil.xpathString("//Order/OrderKey", rootElem);
      MWOrder ord=OrderDirectory.findOrder(internalID);
      if(ord==null) {
        CollectionUtil.logger.warning("readAcctActivity() OrderRejection->order not found: "+internalID);
        return;
      }
      ord.setRejectCode(XmlUtil.xpathInt("//RejectCode", rootElem));
      ord.setRejectReason(XmlUtil.xpathString("//RejectReason", rootElem));
      OrderDirectory.orderRejected(internalID);
      notifyOrder(ord);
    }
    else if(msgType.equals("OrderCancelRequest")) {
      String internalID=XmlUtil.xpathString("//Order/OrderKey", rootElem);
      MWOrder ord=OrderDirectory.findOrder(internalID);
      if(ord==null) {
        internalID=XmlUtil.xpathString("//OriginalOrderId", rootElem);
        ord=OrderDirectory.findOrder(internalID);
      }
      if(ord==null) {
        CollectionUtil.logger.warning("readAcctActivity() OrderCancelRequest->order not found: "+internalID);
        return;
      }
      service.pendingModifies.remove(internalID);
      OrderDirectory.cancelOrder(internalID);
      notifyOrder(ord);
    }
  }

  private MWOrder createOrder2(Element rootElem, String acctID) {
    Element orderElem=XmlUtil.getChild("Order", rootElem);
    Element secElem=XmlUtil.getChild("Security", orderElem);
    String orderID=XmlUtil.getChildText("OrderKey", orderElem);
    String symbol=XmlUtil.getChildValue("Symbol", secElem);
    MWInstrument inst=MWInstrument.get(symbol, service.getSourceType());
    if(inst==null) {
      String typeAsString=XmlUtil.getChildValue("SecurityType", secElem);
      InstrumentType iType=InstrumentType.STOCK;
      OptionType optType=null;
      if(typeAsString.indexOf("Stock")>=0)
        iType=InstrumentType.STOCK;
      else if(typeAsString.indexOf("Call Option")>=0) {
        iType=InstrumentType.OPTION;
        optType=OptionType.CALL;
      }
      else if(typeAsString.indexOf("Put Option")>=0) {
        iType=InstrumentType.OPTION;
        optType=OptionType.PUT;
      }
      else if(typeAsString.equals("Mutual Fund"))
        iType=InstrumentType.MUTUAL_FUND;
      else
        CollectionUtil.logger.warning("createTDAOrder2() Unknown Instrument Type: "+typeAsString);
      inst=new MWInstrument(symbol, iType, null, "USD");
      inst.setSource(service.getSource());
      inst.setMinTick(0.01);
      if(iType==InstrumentType.OPTION) {
        inst.setOptionType(optType);
        inst.setExchange("OPRA");
      }
      inst=MWInstrument.create(inst);
    }
    OrderType ordType=OrderType.LMT;
    String typeAsString=XmlUtil.getChildValue("OrderType", orderElem);
    if(typeAsString.equals("Market"))
      ordType=OrderType.MKT;
    else if(typeAsString.equals("Limit"))
      ordType=OrderType.LMT;
    else if(typeAsString.equals("Stop"))
      ordType=OrderType.STP;
    else if(typeAsString.equals("Stop Limit"))
      ordType=OrderType.STPLMT;
    else if(typeAsString.equals("Trailing Stop"))
      ordType=OrderType.TRAIL;
    else if(typeAsString.equals("On Close"))
      ordType=OrderType.MKTCLS;
    else if(typeAsString.equals("D"))
      ordType=OrderType.DEBIT;
    else if(typeAsString.equals("C"))
      ordType=OrderType.CREDIT;
    else if(typeAsString.equals("Excercised"))
      ordType=OrderType.EXERCISE_OPTION;
    else {
      CollectionUtil.logger.warning("createTDAOrder2() Unknown Order Type: "+typeAsString);
      return null;
    }
    if(CollectionUtil.isNullOrEmpty(acctID) || service.getAccount(acctID)==null) {
      CollectionUtil.logger.warning("TDAListener::createOrder() invalid acctId <"+acctID+"> using the first account.");
      if(!CollectionUtil.isEmpty(service.getAccounts()))
        acctID=((Account)service.getAccounts().get(0)).getAccountID();
    }
    boolean newOrder=false;
    MWOrder ord=OrderDirectory.findOrder(orderID);
    if(ord==null) {
      OrderAction ordAction=OrderAction.BUY;
      typeAsString=XmlUtil.getChildValue("OrderInstructions", orderElem);
      if(typeAsString.equals("Buy"))
        ordAction=OrderAction.BUY;
      else if(typeAsString.equals("Sell"))
        ordAction=OrderAction.SELL;
      else if(typeAsString.startsWith("Short"))
        ordAction=OrderAction.SHORT;
      else if(typeAsString.equals("Buy To Cover"))
        ordAction=OrderAction.BUY_TO_COVER;
      else if(typeAsString.equals("Exchange"))
        ordAction=OrderAction.EXCHANGE;
      else if(typeAsString.equals("Exercise"))
        ordAction=OrderAction.EXERCISE_OPTION;
      else {
        CollectionUtil.logger.warning("createTDAOrder2() Unknown order action: "+typeAsString);
      }
      ord=new MWOrder(acctID, orderID, LiveTicker.get(inst), ordAction, ordType, OrderStatus.SUBMITTED);
      newOrder=true;
    }
    // Continue with the order attributes
    String duration=XmlUtil.getChildValue("OrderDuration", orderElem);
    if(duration.equals("Day"))
      ord.setTif(TIF.DAY);
    else if(duration.equals("Good Till Cancel"))
      ord.setTif(TIF.GTC);
    else if(duration.equals("Good Till Date"))
      ord.setTif(TIF.GTD);
    else if(duration.equals("Next End Of Month"))
      ord.setTif(TIF.GTD);
    else if(duration.equals("End Of Month"))
      ord.setTif(TIF.GTD);
    else if(duration.equals("End Of Week"))
      ord.setTif(TIF.GTD);
    else if(duration.equals("Good Till Night"))
      ord.setTif(TIF.XPM);
    else {
      ord.setTif(TIF.GTD);
      CollectionUtil.logger.warning("createTDAOrder2() Unknown Order TIF: "+duration);
    }
    ord.setOutsideRTH(false);
    typeAsString=XmlUtil.getChildValue("MarketCode", orderElem);
    if(typeAsString.equals("Extended") || typeAsString.equals("Seamless"))
      ord.setOutsideRTH(true);
    if(CollectionUtil.valuesMatch(duration, "Day") && typeAsString.equals("PreSession"))
      ord.setTif(TIF.XAM);
    if(CollectionUtil.valuesMatch(duration, "Good Till Cancel") && typeAsString.equals("Extended"))
      ord.setTif(TIF.XPM);
    typeAsString=XmlUtil.getChildValue("GoodTilDate", orderElem);
    if(!CollectionUtil.isNullOrEmpty(typeAsString)) {
      try {
        Date dt=CollectionUtil.parseDate(typeAsString, "yyyy-MM-dd");
        ord.setGTD(dt);
      }
      catch(ParseException e) {
        CollectionUtil.logger.warning("createTDAOrder2() Unable to parse GoodTilDate: "+typeAsString);
        e.printStackTrace();
      }
    }
    Element priceElem=XmlUtil.getChild("OrderPricing", orderElem);
    Float limitPrice=XmlUtil.getChildFloat("Limit", priceElem);
    Float trailAmt=XmlUtil.getChildFloat("Amount", priceElem);
    Float stopPrice=XmlUtil.getChildFloat("Stop", priceElem);
    switch(ord.getType()) {
      case LMT:
        ord.setLimitPrice(limitPrice);
        break;
      case STP:
        ord.setAuxPrice(stopPrice);
        break;
      case STPLMT:
        ord.setAuxPrice(stopPrice);
        ord.setLimitPrice(limitPrice);
        break;
      case TRAIL: {
        if(trailAmt==0) { // Guess the value
          float lastPrice=ord.getTicker().getLastPrice();
          if(lastPrice!=0)
            trailAmt=Math.abs(stopPrice-lastPrice);
        }
        ord.setAuxPrice(trailAmt);
        break; }
      default:
        break;
    }
    float size=XmlUtil.getChildFloat("OriginalQuantity", orderElem);
    if(size!=0) ord.setQuantity((int)size);
    ord.discardChanges();
    // Create the order here
    if(newOrder)
      OrderDirectory.createOrder(ord);
    else // Notify of changes
      OrderDirectory.notifyModified(ord);
    return ord;
  }

  private boolean skipToTerminator(DataInputStream ds) throws IOException {
    int len=100000;
    for(int i=0; i<len; i++) {
      if(ds.readByte()==(byte)0xff && ds.readByte()=='\n')
        return true;
    }
    return false;
  }

  private void readNewsStory(DataInputStream ds) throws MWException, IOException {
    byte c=ds.readByte();
    if(c!=0) { // column 0: news article
      CollectionUtil.logger.warning("Error reading news story.  Looking ahead to find terminator");
      if(skipToTerminator(ds)) return;
      CollectionUtil.logger.warning("Error reading news story.  unable to find terminator");
      return;
    }
    String symbol=BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort()));
    // Could be *HOT* for all HOT News
    MWInstrument inst=null;
    LiveTicker ti=null;
    if(!CollectionUtil.contains(symbol, new String[]{"*HOT*", "*ALL*"})) {
      inst=MWInstrument.get(service.decodeSymbolOf(symbol), service.getSourceType());
      ti=LiveTicker.get(inst);
    }
    c=ds.readByte();
    if(c!=1) { // column 1: lastupdate
      CollectionUtil.logger.warning("Error reading news story.  Looking ahead to find terminator symbol: "+symbol);
      if(skipToTerminator(ds)) return;
      CollectionUtil.logger.warning("Error reading news story.  unable to find terminator: "+symbol);
      return;
    }
    long lastUpdate=CollectionUtil.parseLong(readSizedString(ds, ds.readUnsignedShort()));
    while(true) {
      c=ds.readByte();
      if(c==(byte)0xff) {
        ds.readByte();
        return; // done with article
      }
      else if(c!=2) { // column 2: story data
        CollectionUtil.logger.warning("Error reading news story.  Looking ahead to find terminator symbol: "+symbol);
        if(skipToTerminator(ds)) return;
        CollectionUtil.logger.warning("Error reading news story.  unable to find terminator: "+symbol);
        return;
      }
      byte[] pl=new byte[ds.readUnsignedShort()];
      ds.readFully(pl);
      try {
        byte[] uncompressed=CollectionUtil.decompress(pl);
        ByteArrayInputStream in = new ByteArrayInputStream(uncompressed);
        readUntil(in, 2);
        String id=readUntil(in, 2);
        String headline=decodeField(readUntil(in, 2));
        String publisher=Encoder.decode(readUntil(in, 2));
        String story=readUntil(in, 2);
        readUntil(in, 2);
        String ric=CollectionUtil.replace(readUntil(in, 2), "\u0003", "|");
        if(CollectionUtil.isNullOrEmpty(headline) && CollectionUtil.isNullOrEmpty(publisher))
          continue; // blank, skip
        String symb=null;
        if(ti==null) symb="";
        else symb=symbol;
        if(!CollectionUtil.isNullOrEmpty(ric))
          symb+="|"+ric;
        stories.put(id, story);
        NewsDirectory.register(symb, id, headline, lastUpdate, publisher, publisher, ric, service.getSourceType());
      }
      catch(Exception ex) {
        ex.printStackTrace();
        CollectionUtil.logger.warning("Error reading streaming news for: "+symbol+" cancelling news history for this session");
        removeNewsTicker(ti);
      }
    } // end while
  }

  private void readHistoricalNews2(DataInputStream ds) throws MWException, IOException {
    int size=ds.readInt();
    for(int i=0; i<20; i++) {
      if(size<0 || size>100000)
        throw new MWException(E_TDA_BAD_STREAM, "payload size", Integer.valueOf(size));
      byte[] payload=new byte[size];
      int red=ds.readNBytes(payload, 0, size); // a payload may come in several reads of the stream
      if(red!=size)
        CollectionUtil.logger.warning("readHistoricalNews() payload and size not equal!  payload: "+size+" size: "+red);
      readNewsPayload2(payload);
      byte c1=ds.readByte();
      byte c2=ds.readByte();
      if(c1==(byte)0xff && c2=='\n') return; // Must have ended
      else if(c1=='N') {
        CollectionUtil.logger.fine("readHistoricalNews() another snapshot record");
        CollectionUtil.logger.fine("readHistoricalNews() SID: "+readSizedString(ds, ds.readUnsignedShort()));
        size=ds.readInt();
      }
      else {
        short sidLen=(short)(((c1&0xff)<<8)+((c2&0xff)<<0));
        CollectionUtil.logger.fine("readHistoricalNews() SID LENGTH: "+sidLen);
        if(sidLen==2) {
          String sid=readSizedString(ds, sidLen);
          CollectionUtil.logger.fine("readHistoricalNews() SID: "+sid);
          size=ds.readInt();
        }
        else {
          byte c3=ds.readByte();
          byte c4=ds.readByte();
          size=(c1<<24)+((c2&0xff)<<16)+((c3&0xff)<<8)+((c4&0xff)<<0);
          CollectionUtil.logger.fine("readHistoricalNews() Next Payload Length: "+size);
          if(size<0 || size>100000)
            throw new MWException(E_TDA_BAD_STREAM, "-1 (Terminator) c1: "+c1+" c2: "+c2+" c3: "+c3+" c4: "+c4);
        }
      }
    } // end for
  }

  private void readNewsPayload2(byte[] payload) throws MWException, IOException {
    DataInputStream ds=new DataInputStream(new ByteArrayInputStream(payload));
    short sid=ds.readShort();
    if(sid!=28)
      throw new MWException(E_TDA_BAD_STREAM, "SID(28)", ""+sid);
    String symbol=BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort()));
    MWInstrument inst=MWInstrument.get(service.decodeSymbolOf(symbol), service.getSourceType());
    if(inst==null)
      CollectionUtil.logger.warning("readNewsPayload() News instrument not found for symbol: "+symbol);
    short msgType=ds.readShort();
    if(msgType==1) return;
    if(msgType==-2) return;
    else if(msgType!=0) {
      CollectionUtil.logger.warning("readNewsPayload() unhandled msgType: "+msgType);
      return;
    }
    byte[] payload2=new byte[ds.readUnsignedShort()];
    ds.readFully(payload2);

    byte[] uncompressed=CollectionUtil.decompress(payload2);
    ByteArrayInputStream in = new ByteArrayInputStream(uncompressed);
    while(true) {
      String id=readUntil(in, 2);
      String headline=decodeField(readUntil(in, 2));
      long lastUpdate=CollectionUtil.parseLong(readUntil(in, 2));
      String story=readUntil(in, 2);
      String publisher=Encoder.decode(readUntil(in, 1));
      String symb="";
      if(inst!=null) symb=symbol;
      stories.put(id, story);
      NewsDirectory.register(symb, id, headline, lastUpdate, publisher, publisher, "", service.getSourceType());
      if(in.available()<=0) break;
    }
  }

  private String decodeField(String s) {
    try {
      return CollectionUtil.trimTrailing(Encoder.decode(s), "=");
    }
    catch(Exception ex) {
      return s;
    }
  }

  private ByteArrayOutputStream buffer=new ByteArrayOutputStream();
  /** Read from the stream until a character matches. */
  private String readUntil(InputStream in, int match) throws IOException {
    buffer.reset();
    int c=in.read();
    while(c != match && c != -1) {
      buffer.write((byte)c);
      c=in.read();
    }
    return buffer.toString();
  }

  private void readNYSEBook2(DataInputStream ds) throws MWException, IOException {
    byte c1=ds.readByte();
    if(c1!=0)
      throw new MWException(E_TDA_BAD_STREAM, "column 0 (SYMBOL)", "column "+c1);
    String s=BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort()));
    MWInstrument inst=MWInstrument.get(service.decodeSymbolOf(s), service.getSourceType());
    double tickSize=0.01;
    if(inst!=null) tickSize=inst.getMinTick();
    c1=ds.readByte();
    if(c1!=1)
      throw new MWException(E_TDA_BAD_STREAM, "column 1 (TIME)", "column "+c1);
    ds.readInt(); // time
    c1=ds.readByte();
    if(c1!=2)
      throw new MWException(E_TDA_BAD_STREAM, "column 2 (DATA)", "column "+c1);
    int size=ds.readUnsignedShort();
    if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "NYSE book", size+"(>15000)");
    byte[] pl=new byte[size];
    ds.readFully(pl);
    readTerminator(ds);
    byte[] data=CollectionUtil.decompress(pl);
    LiveTicker ti=LiveTicker.get(inst);
    DepthBook qb=service.getQuoteBook(ti);
    if(qb==null && inst!=null) {
      qb=new DepthBook(ti);
      service.putQuoteBook(ti, qb);
    }
    if(qb!=null && inst!=null && ti!=null) {
      if(inst.isValueValid(ti.getBidPrice()) && inst.isValueValid(ti.getAskPrice()))
        qb.setInsideQuote(ti.getAskPrice(), ti.getBidPrice());
    }
    boolean success=true;
    try {
      DataInputStream d=new DataInputStream(new ByteArrayInputStream(data));
      int numBids=readIntField(d);
      readIntField(d);
      float lastPrice=0;
      int tickSize2=0;
      int first=0;
      // Dump whatever was there
      if(numBids>0 && qb!=null) qb.clearBids();
      for(int i=0; i<numBids; i++) {
        String exchange=readStringField(d);
        float price=(float)CollectionUtil.toPrice(readDoubleField(d), tickSize);
        int volume=readIntField(d);
        if(i>0 && price != lastPrice) {
          if(qb!=null) qb.addBid(new BookLevel(first, lastPrice, tickSize2, false));
          tickSize2 = 0;
          first = i;
        }
        tickSize2 += volume;
        lastPrice = price;
      }
      if(numBids>0 && qb!=null) qb.addBid(new BookLevel(first, lastPrice, tickSize2, false));
      int numAsks=readIntField(d);
      readIntField(d);
      lastPrice=0;
      tickSize2=0;
      first=0;
      // Dump whatever was there
      if(numAsks>0 && qb!=null) qb.clearAsks();
      for(int i=0; i<numAsks; i++) {
        String exchange=readStringField(d);
        float price=(float)CollectionUtil.toPrice(readDoubleField(d), tickSize);
        int volume=readIntField(d);
        if(i>0 && price != lastPrice) {
          if(qb!=null) qb.addAsk(new BookLevel(first, lastPrice, tickSize2, true));
          tickSize2 = 0;
          first = i;
        }
        tickSize2 += volume;
        lastPrice = price;
      }
      if(numAsks>0 && qb!=null) qb.addAsk(new BookLevel(first, lastPrice, tickSize2, true));
    }
    catch(Exception ex) {
      CollectionUtil.logger.warning("readNYSEBook() Error Reading NYSE Book: "+CollectionUtil.describe(data));
      success=false;
      ex.printStackTrace();
    }
    if(!success) return;
    service.postBookUpdate(ti);
  }

  private void readTerminator(DataInputStream ds) throws MWException, IOException {
    byte c1=ds.readByte();
    if(c1!=(byte)0xff)
      throw new MWException(E_TDA_BAD_STREAM, "-1 (Terminator)", (char)c1+"("+c1+")");
    c1=ds.readByte();
    if(c1!='\n')
      throw new MWException(E_TDA_BAD_STREAM, "\\n (Terminator)", (char)c1+"("+c1+")");
  }

  private void readNASDAQBook2(DataInputStream ds) throws MWException, IOException {
    byte c1=ds.readByte();
    if(c1!=0)
      throw new MWException(E_TDA_BAD_STREAM, "column 0", "column "+c1);
    String s=readSizedString(ds, ds.readUnsignedShort());
    if(s.indexOf('>')>=0)
      s=s.substring(0, s.indexOf('>'));
    s=BarSizeUtil.normalizeSymbol(s);
    double tickSize=0.01;
    MWInstrument inst=MWInstrument.get(service.decodeSymbolOf(s), service.getSourceType());
    LiveTicker ti=LiveTicker.get(inst);
    if(inst!=null) tickSize=inst.getMinTick();
    byte c2=ds.readByte();
    byte[] data=null;
    byte[] bidBook=null;
    byte[] askBook=null;
    int size;
    switch(c2) {
      case -1:
        readEndMarker(ds);
        return;
      case 1:
        ds.readInt(); // time
        break;
      case 2: // Bids
        size=ds.readUnsignedShort();
        if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "bid book", size+"(>15000) symbol: "+s);
        bidBook = new byte[size];
        ds.readFully(bidBook);
        break;
      case 3: // Asks
        size=ds.readUnsignedShort();
        if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "ask book", size+"(>15000) symbol: "+s);
        askBook = new byte[size];
        ds.readFully(askBook);
        break;
      case 4: // NOII
        size=ds.readUnsignedShort();
        if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "NOII data", size+"(>15000) symbol: "+s);
        data = new byte[size];
        ds.readFully(data);
        break;
      default:
        CollectionUtil.logger.warning("Error reading NASDAQ book.  Looking ahead to find terminator: "+s);
        if(skipToTerminator(ds)) return;
        CollectionUtil.logger.warning("Error reading NASDAQ book.  unable to find terminator");
        throw new MWException(E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column "+c2+" next: "+ds.readByte()+" symbol: "+s);
    }
    boolean finished=false;
    c2=ds.readByte();
    switch(c2) {
      case -1:
        readEndMarker(ds);
        finished = true;
        break;
      case 1:
        ds.readInt(); // time
        break;
      case 2: // Bids
        size=ds.readUnsignedShort();
        if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "bid book", size+"(>15000) symbol: "+s);
        bidBook = new byte[size];
        ds.readFully(bidBook);
        break;
      case 3: // Asks
        size=ds.readUnsignedShort();
        if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "ask book", size+"(>15000) symbol: "+s);
        askBook = new byte[size];
        ds.readFully(askBook);
        break;
      case 4: // NOII
        size=ds.readUnsignedShort();
        if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "NOII data", size+"(>15000) symbol: "+s);
        data = new byte[size];
        ds.readFully(data);
        break;
      default:
        CollectionUtil.logger.warning("Error reading NASDAQ book.  Looking ahead to find terminator: "+s);
        if(skipToTerminator(ds)) return;
        CollectionUtil.logger.warning("Error reading NASDAQ book.  unable to find terminator");
        throw new MWException(E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column "+c2+" next: "+ds.readByte()+" symbol: "+s);
    }
    if(!finished) {
      byte c3=ds.readByte();
      switch(c3) {
        case -1:
          readEndMarker(ds);
          finished = true;
          break;
        case 1:
          ds.readInt(); // time
          break;
        case 2: // Bids
          size=ds.readUnsignedShort();
          if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "bid book", size+"(>15000) symbol: "+s);
          bidBook = new byte[size];
          ds.readFully(bidBook);
          break;
        case 3: // Asks
          size=ds.readUnsignedShort();
          if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "ask book", size+"(>15000) symbol: "+s);
          askBook = new byte[size];
          ds.readFully(askBook);
          break;
        case 4: // NOII
          size=ds.readUnsignedShort();
          if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "NOII data", size+"(>15000) symbol: "+s);
          data = new byte[size];
          ds.readFully(data);
          break;
        default:
          CollectionUtil.logger.warning("Error reading NOII book.  Looking ahead to find terminator: "+s);
          if(skipToTerminator(ds)) return;
          CollectionUtil.logger.warning("Error reading NOII book.  unable to find terminator");
          throw new MWException(E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column "+c3+" next: "+ds.readByte()+" symbol: "+s);
      }
    }
    if(!finished) {
      byte c4=ds.readByte();
      switch(c4) {
        case -1:
          readEndMarker(ds);
          finished = true;
          break;
        case 1:
          ds.readInt(); // time
          break;
        case 2: // Bids
          size=ds.readUnsignedShort();
          if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "bid book", size+"(>15000) symbol: "+s);
          bidBook = new byte[size];
          ds.readFully(bidBook);
          break;
        case 3: // Asks
          size=ds.readUnsignedShort();
          if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "ask book", size+"(>15000) symbol: "+s);
          askBook = new byte[size];
          ds.readFully(askBook);
          break;
        case 4: // NOII
          size=ds.readUnsignedShort();
          if(size>15000) throw new MWException(E_TDA_BAD_STREAM, "NOII data", size+"(>15000) symbol: "+s);
          data = new byte[size];
          ds.readFully(data);
          break;
        default:
          CollectionUtil.logger.warning("Error reading NOII book.  Looking ahead to find terminator: "+s);
          if(skipToTerminator(ds)) return;
          CollectionUtil.logger.warning("Error reading NOII book.  unable to find terminator");
          throw new MWException(E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column "+c4+" next: "+ds.readByte()+" symbol: "+s);
      }
    }
    if(!finished)
      readTerminator(ds);
    if(inst==null || ti==null || (bidBook==null && askBook==null)) return;
    DepthBook qb=service.getQuoteBook(ti);
    if(qb==null) {
      qb=new DepthBook(ti);
      service.putQuoteBook(ti, qb);
    }
    boolean success=true;
    // Prepare the book
    if(inst.isValueValid(ti.getBidPrice()) && inst.isValueValid(ti.getAskPrice())) {
      qb.setInsideQuote(ti.getAskPrice(), ti.getBidPrice());
    }
    if(bidBook!=null) {
      qb.clearBids(); // Dump what was there
      try {
        DataInputStream d=new DataInputStream(new ByteArrayInputStream(bidBook));
        readIntField(d); // unused
        int numBids=readIntField(d);
        int tickSize2=0;
        float lastPrice=0;
        for(int i=0; i<numBids; i++) {
          float price=(float)CollectionUtil.toPrice(readDoubleField(d), tickSize);
          int volume=readIntField(d);
          tickSize2 += volume;
          int i2=readIntField(d);
          int x=0;
          int largeSize=0;
          for(x=0; x<i2; x++) {
            String marketMaker=readStringField(d);
            int size2=readIntField(d);
            if(size2>largeSize) {
              largeSize=size2;
            }
            long time=readLongField(d);
          }
          if(price != lastPrice) {
            qb.addBid(new BookLevel(i, price, tickSize2, false));
            tickSize2 = 0;
            lastPrice = price;
          }
        }
      }
      catch(Exception ex) {
        CollectionUtil.logger.warning("readNASDAQBook() Error Reading NASDAQ Book (bidData) "+CollectionUtil.describe(bidBook));
        success=false;
        ex.printStackTrace();
      }
    }
    if(askBook!=null) {
      qb.clearAsks(); // delete asks
      try {
        DataInputStream d=new DataInputStream(new ByteArrayInputStream(askBook));
        readIntField(d); // unused
        int numAsks=readIntField(d);
        int tickSize2=0;
        float lastPrice=0;
        for(int i=0; i<numAsks; i++) {
          float price=(float)CollectionUtil.toPrice(readDoubleField(d), tickSize);
          int volume=readIntField(d);
          tickSize2 += volume;
          int i2=readIntField(d);
          int x=0;
          int largeSize=0;
          for(x=0; x<i2; x++) {
            String marketMaker=readStringField(d);
            int size2=readIntField(d);
            if(size2>largeSize) {
              largeSize=size2;
            }
            long time=readLongField(d);
          }
          if(price != lastPrice) {
            qb.addAsk(new BookLevel(i, price, tickSize2, true));
            tickSize2 = 0;
            lastPrice = price;
          }
        }
      }
      catch(Exception ex) {
        CollectionUtil.logger.warning("readNASDAQBook() Error Reading NASDAQ Book (askData)"+CollectionUtil.describe(askBook));
        success=false;
        ex.printStackTrace();
      }
    }
    if(!success) return;
    service.postBookUpdate(ti);
  }

  private void readEndMarker(DataInputStream ds) throws MWException, IOException {
    byte c1=ds.readByte();
    if(c1!='\n')
      throw new MWException(E_TDA_BAD_STREAM, "terminator", "byte "+c1+" next: "+ds.readByte());
  }

  private String responseCodeName(int code) {
    switch(code) {
      case 0: return "SUCCESS";
      case 1: return "SERVICE_DOWN";
      case 2: return "SERVICE_TIMEOUT";
      case 3: return "LOGIN_DENIED";
      case 4: return "AUTHORIZER_BUSY";
      case 5: return "AUTHORIZER_DOWN";
      case 6: return "USER_NOT_FOUND";
      case 7: return "ACCOUNT_ON_HOLD";
      case 8: return "ACCOUNT_FROZEN";
      case 9: return "UNKNOWN_FAILURE";
      case 10: return "FAILURE";
      case 11: return "SERVICE_NOT_AVAILABLE";
      case 12: return "CLOSE_APPLET";
      case 13: return "USER_STATUS";
      case 14: return "ACCOUNT_EMPTY";
      case 15: return "MONOPOLIZE_ACK";
      case 16: return "NOT_AUTHORIZED_FOR_SERVICE";
      case 17: return "NOT_AUTHORIZED_FOR_QUOTE";
      case 18: return "STREAMER_SERVER_ID";
      case 20: return "STREAM_CONNECTION_NOT_FOUND";
      case 21: return "BAD_COMMAND_FORMAT";
      case 22: return "FAILED_COMMAND_SUBS";
      case 23: return "FAILED_COMMAND_UNSUBS";
      case 24: return "FAILED_COMMAND_ADD";
      case 25: return "FAILED_COMMAND_VIEW";
      case 26: return "SUCCEEDED_COMMAND_SUBS";
      case 27: return "SUCCEEDED_COMMAND_UNSUBS";
      case 28: return "SUCCEEDED_COMMAND_ADD";
      case 29: return "SUCCEEDED_COMMAND_VIEW";
      default: return "UNKNOWN";
    }
  }

  private LiveTicker getTicker(String symbol) {
    synchronized(symbolTickers) {
      return symbolTickers.get(symbol);
    }
  }

  private void readQuote2(DataInputStream ds) throws MWException, IOException {
    byte c1=ds.readByte();
    if(c1!=0) throw new MWException(E_TDA_BAD_STREAM, "column 0 (SYMBOL)", "column "+c1);
    LiveTicker ti=getTicker(BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort())));
    double tickSize=0.01;
    if(ti!=null) tickSize=ti.getTickSize();
    float last=0;
    float bid=0;
    float ask=0;
    int askSize=0;
    int bidSize=0;
    long lastVolume=ti==null?0:(long)ti.getDayVolume();
    float prevLast=ti==null?0:ti.getLastPrice();
    int lastSize=0;
    while(true) {
      c1=ds.readByte();
      switch(c1) {
        case -1: { // End of message
          ds.readByte();
          if(ti==null || !ti.getInstrument().isValueValid(last)) return;
          if(lastSize>0 || (last!=prevLast && ti.getLastTimestamp()>0)) {
            if(bid==0) bid=ti.getBidPrice();
            if(ask==0) ask=ti.getAskPrice();
            ti.recordTick(TickFactory.createTick(last, lastSize, bid, bidSize, ask, askSize, ti.getLastTimestamp()));
          }
          return;
        }
        case 0: // Symbol from server
          updateEquityTick(ti, c1, BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort())));
          break;
        case 1: // Bid
        case 2: // Ask
        case 3: // Last
        case 12: // High
        case 13: // Low
        case 15: // Close
        case 28: // Open
        case 29:
        case 30: // 52 week high
        case 31: { // 52 week low
          float price=(float)CollectionUtil.toPrice(ds.readFloat(), tickSize);
          updateEquityTick(ti, c1, Float.valueOf(price));
          if(c1==3) last=price;
          else if(c1==2) ask=price;
          else if(c1==1) bid=price;
          break;
        }
        case 4: // Bid size
        case 5: // Ask size
        case 9: // Last size
        case 10: // Last trade time in seconds
        case 11:
        case 22:
        case 23:
        case 27:
        case 35:
        case 36: {
          int value=ds.readInt();
          updateEquityTick(ti, c1, Integer.valueOf(value));
          if(c1==10) toEpochTime(value);
          else if(c1==5) askSize=value;
          else if(c1==4) bidSize=value;
          else if(c1==9 && lastSize==0) lastSize=value;
          break;
        }
        case 6:
        case 7:
        case 14:
        case 26:
          ds.readChar();
          break;
        case 8: { // Volume
          long vol=ds.readLong();
          updateEquityTick(ti, c1, Long.valueOf(vol));
          if(lastVolume>0 && lastVolume<vol)
            lastSize=(int)(vol-lastVolume);
          break;
        }
        case 16: { // Exchange
          char ex=ds.readChar();
          if(ex==0) break;
          String exchId="";
          if(ex=='q') exchId="NASDAQ";
          else if(ex=='?' || ex=='x') exchId="";
          else if(ex=='n') exchId="NYSE";
          else if(ex=='m') exchId="Mutual Fund";
          else if(ex=='a') exchId="AMEX";
          else if(ex=='9') exchId="Pink Sheet";
          else if(ex=='u') exchId="OTCBB";
          else if(ex=='p') exchId="NYSEARCA";
          else if(ti!=null) CollectionUtil.logger.warning("readQuote() Unknown Exchange: "+ex+" instrument: "+ti);
          if(!CollectionUtil.isNullOrEmpty(exchId) && ti!=null) {
            MWInstrument inst=ti.getInstrument();
            if(inst.getSourceType()==service.getSourceType() &&
               !CollectionUtil.objectEquals(
                   inst.getExchange(service.getSourceType()), exchId)) {
              // Save the new exchange
              final String newExchangeId=exchId;
              CommonContext.addTask(new Runnable() {
                public void run() {
                  inst.setExchange(newExchangeId);
                  MWInstrument.update(inst);
                }
              });
            }
          }
          break;
        }
        case 17:
        case 18: // Shortable
          updateEquityTick(ti, c1, Boolean.valueOf(ds.readBoolean()));
          break;
        case 19:
        case 20:
        case 24: // Historical volatility
        case 32:
        case 33:
        case 34:
        case 37:
        case 38:
          updateEquityTick(ti, c1, Float.valueOf(ds.readFloat()));
          break;
        case 21:
          updateEquityTick(ti, c1, Long.valueOf(ds.readLong()));
          break;
        case 25:
        case 40:
          updateEquityTick(ti, c1, readSizedString(ds, ds.readUnsignedShort()));
          break;
        case 39: { // Market for the bid
          String mkt=BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort()));
          if(CollectionUtil.isNullOrEmpty(mkt) || CollectionUtil.valuesMatch(mkt, "unavailable") ||
             CollectionUtil.valuesMatch(mkt, "pacific")) break; // Ignore
          if(ti!=null) {
            MWInstrument inst=ti.getInstrument();
            if(inst.getSourceType()==service.getSourceType() &&
               !CollectionUtil.objectEquals(
                 inst.getExchange(service.getSourceType()), mkt)) {
              // Save the new exchange
              inst.setExchange(mkt);
              MWInstrument.update(inst);
            }
          }
          break;
        }
        default:
          CollectionUtil.logger.warning("readQuote() !!!!! unmapped column: "+c1);
      } // end switch
    } // end while
  }

  private void readOptionQuote2(DataInputStream ds) throws MWException, IOException {
    byte c1=ds.readByte();
    if(c1!=0) throw new MWException(E_TDA_BAD_STREAM, "column 0 (SYMBOL)", "column "+c1);
    LiveTicker ti=getTicker(BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort())));
    double tickSize=0.01;
    if(ti!=null) tickSize=ti.getTickSize();
    float last=0;
    float bid=0;
    float ask=0;
    int askSize=0;
    int bidSize=0;
    int lastSize=0;
    long lastVolume=ti==null?0:(long)ti.getDayVolume();
    while(true) {
      c1=ds.readByte();
      switch(c1) {
        case -1: { // End of message
          ds.readByte();
          if(last>10*tickSize && ti!=null && ti.getLastTimestamp()>0) {
            if(bid==0) bid=ti.getBidPrice();
            if(ask==0) ask=ti.getAskPrice();
            ti.recordTick(TickFactory.createTick(last, lastSize, bid, bidSize, ask, askSize, ti.getLastTimestamp()));
          }
          return;
        }
        case 0:
        case 28: // Symbol from server
          updateOptionTick(ti, c1, BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort())));
          break;
        case 1: { // Message from server
          String value2=readSizedString(ds, ds.readUnsignedShort());
          if(!CollectionUtil.isNullOrEmpty(value2) && value2.startsWith("Symbol not")) {
            // unknown option symbols are ignored
          }
          break;
        }
        case 2: // Bid
        case 3: // Ask
        case 4: // Last
        case 5: // High
        case 6: // Low
        case 7: // Close
        case 13: // Intrinsic value
        case 19: // Open
        case 23:
        case 29: { // Time value
          float price=(float)CollectionUtil.toPrice(ds.readFloat(), tickSize);
          updateOptionTick(ti, c1, Float.valueOf(price));
          if(c1==4) last=price;
          else if(c1==3) ask=price;
          else if(c1==2) bid=price;
          break;
        }
        case 8: { // Volume
          long vol=ds.readLong();
          updateOptionTick(ti, c1, Long.valueOf(vol));
          if(lastVolume>0 && lastVolume<vol)
            lastSize=(int)(vol-lastVolume);
          break;
        }
        case 9: // Open interest
        case 11:
        case 12: // Last trade time in seconds
        case 14:
        case 15:
        case 16:
        case 20: // Bid size
        case 21: // Ask size
        case 22: // Last size
        case 27: {
          int value=ds.readInt();
          updateOptionTick(ti, c1, Integer.valueOf(value));
          if(c1==21) askSize=value;
          else if(c1==20) bidSize=value;
          else if(c1==22 && lastSize==0) lastSize=value;
          break;
        }
        case 10: // Implied volatility
          updateOptionTick(ti, c1, Float.valueOf(ds.readFloat()/100.0F));
          break;
        case 17: { // Multiplier: the contract's size, the option's point value
          double pld=CollectionUtil.toPrice(ds.readFloat(), tickSize);
          if(ti!=null && ti.getInstrument().getPointValue()!=pld) {
            ti.getInstrument().setPointValue(pld);
            MWInstrument.update(ti.getInstrument());
          }
          break;
        }
        case 24: { // strike price
          double strikePrice=CollectionUtil.toPrice(ds.readFloat(), tickSize);
          if(ti!=null && (ti.getStrikePrice()==null || ti.getStrikePrice().doubleValue()!=strikePrice)) {
            ti.getInstrument().setStrikePrice(strikePrice);
            MWInstrument.update(ti.getInstrument());
          }
          break;
        }
        case 25:
          ds.readChar();
          break;
        case 26: { // underlying symbol
          String underlying=BarSizeUtil.normalizeSymbol(readSizedString(ds, ds.readUnsignedShort()));
          if(ti!=null && (CollectionUtil.isNullOrEmpty(ti.getUnderlying()) ||
              !ti.getUnderlying().equals(underlying))) {
            ti.getInstrument().setUnderlying(underlying);
            MWInstrument.update(ti.getInstrument());
          }
          break;
        }
        case 31: { // days to expiration
          int date=ds.readInt();
          if(ti!=null && ti.getExpiryDate()==null) {
            ti.getInstrument().setExpiryDate(
                new Date(CollectionUtil.startOfDayMillis(service.getServerTime())+date*86400000L));
            MWInstrument.update(ti.getInstrument());
          }
          updateOptionTick(ti, c1, Integer.valueOf(date));
          break;
        }
        case 32: // Delta
        case 33: // Gamma
        case 34: // Theta
        case 35: // Vega
        case 36: // Rho
          updateOptionTick(ti, c1, Float.valueOf(ds.readFloat()));
          break;
        default:
          CollectionUtil.logger.warning("readOptionQuote() unmapped column: "+c1);
      } // end switch
    } // end while
  }

  private void updateEquityTick(LiveTicker ti, int type, Object value) {
    if(ti==null) return;
    TickType tickType=equityTickTypes.get(Integer.valueOf(type));
    if(tickType==null) {
      CollectionUtil.logger.warning("equityTick() Unhandled equity tick type: "+type+" value: "+value);
      return;
    }
    applyTick(ti, tickType, value);
  }

  private void updateOptionTick(LiveTicker ti, int type, Object value) {
    if(ti==null) return;
    TickType tickType=optionTickTypes.get(Integer.valueOf(type));
    if(tickType==null) {
      CollectionUtil.logger.warning("optionTick() Unhandled equity tick type: "+type+" value: "+value);
      return;
    }
    applyTick(ti, tickType, value);
  }

  private void applyTick(LiveTicker ti, TickType type, Object value) {
    if(ti==null) return;
    if(type==TickType.LAST_TIMESTAMP) value=Long.valueOf(toEpochTime(((Integer)value).intValue()));
    try {
      ti.update(type, value);
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /** TDA time stamps are seconds since midnight. The base day is cached for an hour. */
  private long toEpochTime(int secsSinceMidnight) {
    if(cachedBaseTime==0L || System.currentTimeMillis()-cachedBaseTimeAt>=3600000) {
      long base=CollectionUtil.startOfDay(CollectionUtil.currentTime());
      int dow=CollectionUtil.dayOfWeek(CollectionUtil.timeZone, base);
      if(dow==Calendar.SATURDAY) base-=86400000;
      if(dow==Calendar.SUNDAY) base=CollectionUtil.startOfDay(base-86400000-43200000);
      cachedBaseTime=base;
      cachedBaseTimeAt=CollectionUtil.systemMillis();
    }
    return cachedBaseTime+secsSinceMidnight*1000;
  }
  private long cachedBaseTime=0;
  private long cachedBaseTimeAt=0;

  private String readStringField(InputStream in) throws MWException, IOException {
    String str="";
    int c=in.read();
    int count=0;
    while(c != (int)';' && c != -1) {
      if(c!=0)
        str=str+(char)c;
      c=in.read();
      if(++count>MAX_STRING_LENGTH)
        throw new MWException(E_TDA_BAD_STREAM, "string", "> 30000 characters");
    }
    return str;
  }

  private String readTypedField(InputStream in, int maxLen) throws MWException, IOException {
    String str="";
    int count=0;
    int c=in.read();
    while(c != (int)';' && c != -1) {
      if(c!=0)
        str=str+(char)c;
      c=in.read();
      if(++count>=maxLen)
        throw new MWException(E_TDA_BAD_STREAM, "data type", Integer.valueOf(maxLen));
    }
    return str;
  }

  private String readSizedString(InputStream in, int len) throws MWException, IOException {
    if(len==0) return "";
    if(len > MAX_STRING_LENGTH || len<=0)
      throw new MWException(E_TDA_BAD_STREAM, " < "+MAX_STRING_LENGTH, Integer.valueOf(len));
    byte[] bytes=new byte[len];
    new DataInputStream(in).readFully(bytes);
    return new String(bytes);
  }

  private int readIntField(InputStream in) throws MWException, IOException {
    return CollectionUtil.parseInt(readTypedField(in, 20));
  }

  private double readDoubleField(InputStream in) throws MWException, IOException {
    return CollectionUtil.parseDouble(readTypedField(in, 20));
  }

  private long readLongField(InputStream in) throws MWException, IOException {
    return CollectionUtil.parseLong(readTypedField(in, 20));
  }

  private boolean hasSubscriptions() {
    synchronized(symbolTickers) {
      if(!CollectionUtil.isEmpty(symbolTickers)) return true;
    }
    synchronized(depthSyncLock) {
      return !CollectionUtil.isEmpty(nyseBookTickers) ||
             !CollectionUtil.isEmpty(opraTickers) ||
             !CollectionUtil.isEmpty(totalViewTickers);
    }
  }

  /** A fill is read back from the account's history, which gives it its transaction id. */
  private void reloadTrades() {
    CommonContext.addTask(() -> {
      try {
        service.reloadTradeHistory();
      }
      catch(MWException ex) {
        ex.printStackTrace();
      }
    });
  }

  private void notifyOrder(MWOrder ord) {
    if(ord!=null) {
      synchronized(ord) {
        ord.notifyAll();
      }
    }
  }

  private boolean stopped=false;
  private boolean reconnectRequested=false;
  private TDAService service;
  private HttpURLConnection connection;
  private long lastActivity;
  private int errorCount=0;
  private Thread readerThread;
  private long lastInfoTime=0;

  // Tickers
  private List<LiveTicker> newsTickers = Collections.synchronizedList(new ArrayList<LiveTicker>());
  private Map<String, LiveTicker> symbolTickers = Collections.synchronizedMap(new HashMap<String, LiveTicker>());
  /** The news stories read, by their ids: TDAService.resolveSymbol gives them to NewsDirectory.getStory. */
  Map<String, String> stories = Collections.synchronizedMap(new HashMap<String, String>());
  private List<LiveTicker> nyseBookTickers = Collections.synchronizedList(new ArrayList<LiveTicker>());
  private List<LiveTicker> opraTickers = Collections.synchronizedList(new ArrayList<LiveTicker>());
  private List<LiveTicker> totalViewTickers = Collections.synchronizedList(new ArrayList<LiveTicker>());

  private static Map<Integer, TickType> equityTickTypes=new HashMap<Integer, TickType>();
  private static Map<Integer, TickType> optionTickTypes=new HashMap<Integer, TickType>();
  private String depthSyncLock = new String("DEPTH_SYNC:"+System.currentTimeMillis());
  private String connectionSyncLock = new String("CONN_SYNC:"+System.currentTimeMillis());

  static {
    equityTickTypes.put(1, TickType.BID_PRICE);
    equityTickTypes.put(4, TickType.BID_SIZE);
    equityTickTypes.put(6, TickType.BID_EXCHANGE);
    equityTickTypes.put(2, TickType.ASK_PRICE);
    equityTickTypes.put(5, TickType.ASK_SIZE);
    equityTickTypes.put(7, TickType.ASK_EXCHANGE);
    equityTickTypes.put(3, TickType.LAST_PRICE);
    equityTickTypes.put(9, TickType.LAST_SIZE);
    equityTickTypes.put(10, TickType.LAST_TIMESTAMP);
    equityTickTypes.put(8, TickType.VOLUME);
    equityTickTypes.put(13, TickType.LOW);
    equityTickTypes.put(12, TickType.HIGH);
    equityTickTypes.put(15, TickType.CLOSE);
    equityTickTypes.put(28, TickType.OPEN);
    equityTickTypes.put(18, TickType.SHORTABLE);
    equityTickTypes.put(30, TickType.HIGH_52_WEEK);
    equityTickTypes.put(31, TickType.LOW_52_WEEK);
    equityTickTypes.put(24, TickType.HISTORICAL_VOLATILITY);

    optionTickTypes.put(2, TickType.BID_PRICE);
    optionTickTypes.put(20, TickType.BID_SIZE);
    optionTickTypes.put(3, TickType.ASK_PRICE);
    optionTickTypes.put(21, TickType.ASK_SIZE);
    optionTickTypes.put(4, TickType.LAST_PRICE);
    optionTickTypes.put(22, TickType.LAST_SIZE);
    optionTickTypes.put(12, TickType.LAST_TIMESTAMP);
    optionTickTypes.put(8, TickType.VOLUME);
    optionTickTypes.put(6, TickType.LOW);
    optionTickTypes.put(5, TickType.HIGH);
    optionTickTypes.put(7, TickType.CLOSE);
    optionTickTypes.put(19, TickType.OPEN);
    optionTickTypes.put(9, TickType.OPEN_INTEREST);
    optionTickTypes.put(13, TickType.INTRINSIC_VALUE);
    optionTickTypes.put(29, TickType.TIME_VALUE);
    optionTickTypes.put(31, TickType.DAYS_TO_EXPIRE);
    optionTickTypes.put(10, TickType.IMPLIED_VOLATILITY);
    optionTickTypes.put(32, TickType.DELTA);
    optionTickTypes.put(33, TickType.GAMMA);
    optionTickTypes.put(34, TickType.THETA);
    optionTickTypes.put(35, TickType.VEGA);
    optionTickTypes.put(36, TickType.RHO);
  }
}
