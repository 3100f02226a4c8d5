package com.melsanex.platform.service.rithmic;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an option list or instruments-by-underlying request: the instruments it gave, and the
 * exchanges, expirations (yyyyMM) and symbols it named.
 */
public class RefDataBatch {
  public String[] exchanges;
  public String[] expirations;
  public String[] symbols;
  public List instruments = new ArrayList();
}
