package app.account;

/** The signed-in customer account with the licence flags the server grants it. */
public final class Account {
    public String username;
    /** Licence for forwarding rules; the rule list is shown only with it. */
    public boolean automationEnabled;
    public boolean scheduleGranted;
    public boolean scheduleEnabled;
}
