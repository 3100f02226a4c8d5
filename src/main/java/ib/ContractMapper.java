package ib;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Types;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.databean.MWInstrument;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Between the program's instruments and the broker's contracts: the kind of security of an
 * instrument type, the contract of an instrument (by the contract id the broker gave it, else by
 * its symbols), the instrument of a contract's details, and the key a request's waiter waits on.
 */
class ContractMapper
{
  /** The broker's expiry dates (lastTradeDateOrContractMonth), as yyyyMMdd. */
  static final SimpleDateFormat EXPIRY_FORMAT = new SimpleDateFormat("yyyyMMdd");

  static Types.SecType toSecType(InstrumentType type)
  {
    if (type == null) return null;
    switch (type) {
      case STOCK: return Types.SecType.STK;
      case OPTION: return Types.SecType.OPT;
      case FUTURE: return Types.SecType.FUT;
      case CONT_FUTURE: return Types.SecType.CONTFUT;
      case FUTURE_OPTION: return Types.SecType.FOP;
      case CASH: case FOREX: return Types.SecType.CASH;
      case INDEX: return Types.SecType.IND;
      case CFD: return Types.SecType.CFD;
      case COMMODITY: return Types.SecType.CMDTY;
      case BOND: return Types.SecType.BOND;
      case WARRANT: return Types.SecType.WAR;
      case MUTUAL_FUND: return Types.SecType.FUND;
      case CRYPTO_CURRENCY: return Types.SecType.CRYPTO;
      default: return null;
    }
  }

  static InstrumentType toInstrumentType(String secType)
  {
    if (CollectionUtil.isBlank(secType)) return InstrumentType.STOCK;
    switch (Types.SecType.valueOf(secType)) {
      case OPT: return InstrumentType.OPTION;
      case FUT: return InstrumentType.FUTURE;
      case CONTFUT: return InstrumentType.CONT_FUTURE;
      case FOP: return InstrumentType.FUTURE_OPTION;
      case CASH: return InstrumentType.CASH;
      case IND: return InstrumentType.INDEX;
      case CFD: return InstrumentType.CFD;
      case CMDTY: return InstrumentType.COMMODITY;
      case BOND: return InstrumentType.BOND;
      case WAR: return InstrumentType.WARRANT;
      case FUND: return InstrumentType.MUTUAL_FUND;
      case CRYPTO: return InstrumentType.CRYPTO_CURRENCY;
      default: return InstrumentType.STOCK;
    }
  }

  static Contract toContract(MWInstrument instr)
  {
    Contract c = new Contract();
    String id = instr.getServiceId();
    if (CollectionUtil.isNumeric(id) && instr.getSourceType() != null && instr.getSourceType().isIB())
      c.conid(Integer.parseInt(id));
    c.localSymbol(instr.getSymbol(instr.getSourceType()));
    c.symbol(instr.isOption() || instr.isFuture() ? instr.getUnderlying() : instr.getSymbol());
    c.secType(toSecType(instr.getType()));
    c.exchange(instr.getExchange());
    c.primaryExch(instr.getPrimaryExchange());
    c.currency(instr.getCurrency());
    if (instr.getExpiryDate() != null)
      synchronized (EXPIRY_FORMAT) {
        c.lastTradeDateOrContractMonth(EXPIRY_FORMAT.format(instr.getExpiryDate()));
      }
    if (instr.isOption()) {
      c.strike(instr.getStrikePrice() == null ? 0 : instr.getStrikePrice().doubleValue());
      c.right(instr.getOptionType() == OptionType.PUT ? "P" : "C");
    }
    return c;
  }

  /**
   * The instrument the service already knows by the contract's id, else a new one of this
   * service (not registered: the caller registers the ones it keeps).
   */
  static MWInstrument toInstrument(ContractDetails det, InteractiveBrokersService service)
  {
    String conid = String.valueOf(det.conid());
    MWInstrument known = MWInstrument.get(service.getServiceType(), conid);
    if (known != null) return known;
    Contract c = det.contract();
    InstrumentType type = toInstrumentType(c.secType());
    MWInstrument instr = new MWInstrument(CollectionUtil.isBlank(c.localSymbol()) ? c.symbol() : c.localSymbol(), type, c.exchange(), c.currency());
    instr.setServiceId(conid);
    instr.setPrimaryExchange(c.primaryExch());
    instr.setDescription(det.longName());
    if (det.minTick() > 0) instr.setMinTick(det.minTick());
    instr.setPriceMagnifier(det.priceMagnifier());
    if (CollectionUtil.isNumeric(c.multiplier())) instr.setPointValue(Double.parseDouble(c.multiplier()));
    if (!CollectionUtil.isBlank(c.lastTradeDateOrContractMonth()))
      instr.setExpiryDate(new Date(service.parseTime(c.lastTradeDateOrContractMonth(), EXPIRY_FORMAT)));
    if (type.isOption()) {
      instr.setStrikePrice(c.strike());
      instr.setOptionType("P".equalsIgnoreCase(c.right()) ? OptionType.PUT : OptionType.CALL);
    }
    if (type.isOption() || type.isFuture())
      instr.setUnderlying(CollectionUtil.isBlank(det.underSymbol()) ? c.symbol() : det.underSymbol());
    instr.setSource(service.getConnectionId());
    return instr;
  }

  /** The key the waiter of a request waits on, and its reply's end wakes. */
  static String requestKey(int reqId)
  {
    return "IB_REQUEST:" + reqId;
  }
}
