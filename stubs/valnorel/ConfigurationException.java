// Stand-in for the native VoIP engine: thrown when the engine's start-up configuration is invalid.
package valnorel;

public class ConfigurationException extends Exception
{
    public ConfigurationException(String message)
    {
        super(message);
    }
}
