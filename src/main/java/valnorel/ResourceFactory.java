package valnorel;

import android.content.Context;

/**
 * The app's resources as themed for the user: the same colours ThemeFactory gives.
 */
public final class ResourceFactory {

    private static final ResourceFactory INSTANCE = new ResourceFactory();

    private ResourceFactory() {
    }

    public static ResourceFactory getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        ThemeFactory.getInstance().init(context);
    }
}
