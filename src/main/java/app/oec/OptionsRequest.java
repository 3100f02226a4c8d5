package app.oec;

import java.util.ArrayList;
import java.util.List;

/**
 * An OPTIONS request the server has answered with OPTIONS_COUNT: the option symbols it listed, one
 * OPTIONS_END still to come for each, and the request key the waiting search is woken by.
 */
public class OptionsRequest {
  public String symbol;
  public String requestKey;
  public int remaining;
  public List<String> symbols = new ArrayList<String>();

  public OptionsRequest(String symbol, String requestKey, int count) {
    this.symbol = symbol;
    this.requestKey = requestKey;
    this.remaining = count;
  }
}
