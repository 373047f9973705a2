// Stand-in for the native VoIP engine: the checked error every engine request throws.
package valnorel;

public class AccountException extends Exception
{
    public AccountException(String message)
    {
        super(message);
    }
}
