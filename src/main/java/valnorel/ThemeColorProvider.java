package valnorel;

/**
 * Gives the colour the app shows for a colour resource.
 */
public interface ThemeColorProvider {

    int getColor(int colorRes);
}
