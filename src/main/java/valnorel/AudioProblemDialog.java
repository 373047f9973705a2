package valnorel;

import android.content.Context;

/**
 * Tells the user about a call with no audio (missing audio) or with audio losses (bad audio).
 */
public class AudioProblemDialog extends ConfirmationDialog {

    public AudioProblemDialog() {
        super("MissingAudioDialog");
    }

    public void setContent(Context context, String title, String message) {
        getInfoContainer().setTitle(title).setMessage(message);
    }

    public void setBadAudio(boolean badAudio) {
        FRAGMENT_TAG = badAudio ? "BadAudioDialog" : "MissingAudioDialog";
    }
}
