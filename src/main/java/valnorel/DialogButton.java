package valnorel;

import android.app.Dialog;

/**
 * A dialog button: its text and what a tap on it does.
 */
public class DialogButton {

    private DialogButton() {}

    public interface Listener {
        void onClick(Dialog dialog);
    }

    public static class Config {

        final String text;
        final Listener listener;

        public Config(String text, Listener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
