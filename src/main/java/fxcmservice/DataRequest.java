package fxcmservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One history or tick request to FXCM: the bars or ticks its reply brought. The requester waits on
 * it; the poller notifies it once the reply is read.
 */
public class DataRequest
{
  public final List bars = Collections.synchronizedList(new ArrayList());
  public final List ticks = Collections.synchronizedList(new ArrayList());
}
