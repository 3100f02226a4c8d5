package app.tda;

import com.melsanex.platform.databean.Account;

/**
 * An account of the TD Ameritrade login: the login lists it with its cdi, company and segment and
 * whether it is the login's associated account; the balances add its day-trading round trips.
 */
public class TdaAccount extends Account {
    private int roundTrips;
    private String cdi;
    private String company;
    private String segment;
    private boolean associated;

    /** The broker's accounts are in US dollars. */
    public TdaAccount(String accountId) {
        super(accountId);
        setBaseCurrency("USD");
    }

    public int getRoundTrips() { return roundTrips; }
    public void setRoundTrips(int roundTrips) { this.roundTrips = roundTrips; }

    public String getCdi() { return cdi; }
    public void setCdi(String cdi) { this.cdi = cdi; }

    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }

    public String getSegment() { return segment; }
    public void setSegment(String segment) { this.segment = segment; }

    public boolean isAssociated() { return associated; }
    public void setAssociated(boolean associated) { this.associated = associated; }
}
