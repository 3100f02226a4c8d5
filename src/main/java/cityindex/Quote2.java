package cityindex;

/**
 * A market's last pushed price, kept for the orders on it: the server takes an order at the bid or offer of
 * the price it names by its audit id.
 */
class Quote2 {
  private final float bid;
  private final float offer;
  private final String auditId;

  Quote2(float bid, float offer, String auditId) {
    this.bid = bid;
    this.offer = offer;
    this.auditId = auditId;
  }

  float getBid() { return bid; }
  float getOffer() { return offer; }
  String getAuditId() { return auditId; }
}
