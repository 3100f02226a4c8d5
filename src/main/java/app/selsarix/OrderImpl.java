/*
 * Presents a platform MWOrder through the SDK Order interface while holding only its ID; each
 * accessor looks the order up again in OrderDirectory. When the lookup fails, getters fall back to
 * null, false or 0 and setters do nothing, so a wrapper can outlive its order safely. The stored
 * ID stays current through orderIdChanged, received once the wrapper is registered as a directory
 * listener. Two private helpers translate TIF values between the SDK and platform enums.
 */
package app.selsarix;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.sdk.common.Enums.OrderAction;
import com.melsanex.platform.sdk.common.Enums.OrderType;
import com.melsanex.platform.sdk.common.Enums.TIF;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.order_mgmt.Order;

/**
 * Adapts a {@link MWOrder} into the platform's {@link Order} view.
 * Stores only the order ID and resolves the underlying {@link MWOrder} on demand
 * from the {@link OrderDirectory}, so state is always up to date.
 */
public class OrderImpl implements Order, com.melsanex.platform.service.OrderListener
{
    /**
     * The only state, and mutable, because a renamed order would otherwise no longer be found by
     * lookup.
     */
    private String orderId;

    /** Creates an accessor for the specified order, capturing its ID for later lookups. */
    public OrderImpl(MWOrder order)
    {
        // Reads the ID once, so order must be non-null.
        this.orderId = order.getOrderId();
    }

    /** Resolves the current {@link MWOrder} from the order directory. */
    public MWOrder getMWOrder()
    {
        // Each call is a fresh directory lookup, so successive getters may see different order
        // states.
        return OrderDirectory.findOrder(orderId);
    }

    public String getAccountId()
    {
        MWOrder order = getMWOrder();
        return order == null ? null : order.getAccountID();
    }

    public OrderAction getAction()
    {
        // An order that no longer exists reports isBuy false and so shows as SELL.
        return isBuy() ? OrderAction.BUY : OrderAction.SELL;
    }

    public float getAvgFillPrice()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : order.getAvgFillPrice();
    }

    public String getOrderId()
    {
        return orderId;
    }

    @Override
    public OrderType getType()
    {
        MWOrder order = getMWOrder();
        if (order == null)
            return null;
        // Only MKT, LMT and STP map; any other platform type returns null.
        switch (order.getType())
        {
            case MKT: return OrderType.MARKET;
            case LMT: return OrderType.LIMIT;
            case STP: return OrderType.STOP;
            default: return null;
        }
    }

    public boolean isAdjusted()
    {
        MWOrder order = getMWOrder();
        return order == null ? false : order.isAdjusted();
    }

    @Override
    public boolean isSell()
    {
        MWOrder order = getMWOrder();
        return order == null ? false : order.isSell();
    }

    @Override
    public boolean isBuy()
    {
        MWOrder order = getMWOrder();
        return order == null ? false : order.isBuy();
    }

    public int getQuantity()
    {
        MWOrder order = getMWOrder();
        // Rounded with Math.round, so a quantity of 1.5 reports 2; getQuantityAsFloat gives the
        // exact value.
        return order == null ? 0 : Math.round(order.getQuantity());
    }

    @Override
    public float getQuantityAsFloat()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : order.getQuantity();
    }

    @Override
    public float getLastFillPrice()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : order.getLastFillPrice();
    }

    public long getLastFillTime()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : order.getLastFillTime();
    }

    public int getFilled()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : Math.round(order.getFilled());
    }

    @Override
    public float getFilledAsFloat()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : order.getFilled();
    }

    @Override
    public Object getReferenceID()
    {
        MWOrder order = getMWOrder();
        // The reference ID exposed is the order's trade ID.
        return order == null ? null : order.getTradeId();
    }

    @Override
    public Float getLimitPrice()
    {
        MWOrder order = getMWOrder();
        // Returns null both when the order is gone and when it is not a limit order, logging a
        // severe message in either case.
        if (order == null || !order.isLimit())
        {
            CollectionUtil.logger.severe("OrderImpl::target order not found!");
            return null;
        }
        return order.getLimitPrice();
    }

    @Override
    public Float getStopPrice()
    {
        MWOrder order = getMWOrder();
        // Same null rule as the limit price, but without logging.
        return order == null || !order.isStop() ? null : order.getStopPrice();
    }

    @Override
    public Instrument getInstrument()
    {
        MWOrder order = getMWOrder();
        return order == null ? null : order.getTicker();
    }

    /**
     * Adjusted values are pending changes; submitOrders sends orders reporting isAdjusted to
     * modifyOrders2, and a failed submit calls discardChanges.
     */
    public Float getAdjLimitPrice()
    {
        MWOrder order = getMWOrder();
        return order == null ? null : order.getAdjustedLimitPrice();
    }

    public void setAdjLimitPrice(Float price)
    {
        MWOrder order = getMWOrder();
        if (order == null)
            return;
        order.setAdjustedLimitPrice(price);
    }

    public Float getAdjStopPrice()
    {
        MWOrder order = getMWOrder();
        return order == null ? null : order.getAdjustedAuxPrice();
    }

    @Override
    public void setAdjStopPrice(Float price)
    {
        MWOrder order = getMWOrder();
        if (order == null)
            return;
        order.setAdjustedAuxPrice(price);
    }

    public int getAdjQuantity()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : Math.round(order.getAdjustedQuantity());
    }

    public float getAdjQuantityAsFloat()
    {
        MWOrder order = getMWOrder();
        return order == null ? 0 : order.getAdjustedQuantity();
    }

    public void setAdjQuantity(int quantity)
    {
        // Widens to float and delegates, so both overloads share one null check.
        this.setAdjQuantity((float)quantity);
    }

    @Override
    public void setAdjQuantity(float quantity)
    {
        MWOrder order = getMWOrder();
        if (order == null)
            return;
        order.setAdjustedQuantity(quantity);
    }

    public TIF getTIF()
    {
        MWOrder order = getMWOrder();
        return order == null ? null : fromPlatformTif(order.getTif());
    }

    public TIF getAdjTIF()
    {
        MWOrder order = getMWOrder();
        return order == null ? null : fromPlatformTif(order.getAdjustedTif());
    }

    public void setAdjTIF(TIF tif)
    {
        MWOrder order = getMWOrder();
        if (order == null)
            return;
        order.setAdjustedTif(toPlatformTif(tif));
    }

    @Override
    public boolean isCancelled()
    {
        MWOrder order = getMWOrder();
        return order == null ? false : order.isCancelled();
    }

    @Override
    public boolean isFilled()
    {
        MWOrder order = getMWOrder();
        return order == null ? false : order.isFilled();
    }

    @Override
    public boolean exists()
    {
        return getMWOrder() != null;
    }

    @Override
    public boolean isActive()
    {
        // The checks run in order; any terminal or pending state returns false, and only an order
        // past NEW with none of those flags counts as active.
        MWOrder order = getMWOrder();
        if (order == null)
            return false;
        if (order.isFilled())
            return false;  // filled
        if (order.isCancelled())
            return false;  // cancelled
        if (order.isCancelInProgress())
            return false;  // cancel in progress
        if (order.isRejected())
            return false;  // rejected
        if (order.isNew())
            return false;  // not submitted
        return true; // ok
    }

    /**
     * Switches to the new ID when the tracked order's ID changes from {@code oldId}.
     */
    @Override
    public void orderIdChanged(String oldId, String newId)
    {
        // Every registered wrapper hears each rename, and only the one holding oldId switches.
        if (CollectionUtil.areEqual(orderId, oldId))
            orderId = newId;
    }

    /** Converts a platform-internal TIF ({@link com.melsanex.platform.common.Enums.TIF}) to the SDK TIF. */
    private static TIF fromPlatformTif(com.melsanex.platform.common.Enums.TIF tif)
    {
        switch (tif)
        {
            // GTC and GTC_PLUS both become SDK GTC and all else becomes DAY, so a round trip
            // through toPlatformTif turns GTC_PLUS into GTC.
            case GTC: case GTC_PLUS: return TIF.GTC;
            default: return TIF.DAY;
        }
    }

    /** Converts an SDK TIF to the platform-internal TIF ({@link com.melsanex.platform.common.Enums.TIF}). */
    private static com.melsanex.platform.common.Enums.TIF toPlatformTif(TIF tif)
    {
        switch (tif)
        {
            // Only GTC stays GTC; every other SDK TIF becomes platform DAY.
            case GTC: return com.melsanex.platform.common.Enums.TIF.GTC;
            default: return com.melsanex.platform.common.Enums.TIF.DAY;
        }
    }
}
