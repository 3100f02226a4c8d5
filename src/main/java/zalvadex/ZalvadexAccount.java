package zalvadex;

import com.melsanex.platform.databean.Account;

/** A user's API authorisation at one exchange (its auth_id), which Zalvadex shows as an account. */
public class ZalvadexAccount extends Account {
   public ZalvadexAccount(String id) {
      super(id);
   }
}
