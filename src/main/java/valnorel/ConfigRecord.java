package valnorel;

/**
 * An AccountConfig as stored in the database: the row id and the account it belongs to.
 */
public class ConfigRecord extends AccountConfig {

    private int id;
    private int accountId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
}
