package valnorel;

/**
 * What every stored account has: its row id and its display name.
 */
public class CoreAccount {

    protected int accountId;
    protected String name = "";

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
