/*
 * Robolectric tests of CodecActivity, which shows codecs in a TouchListView whose rows are
 * reordered by dragging a grabber. Opened without an account, the activity edits the general audio
 * codec list in the database, and the engine then uses that order. Given an account id, an account
 * type and a ParcelEntry of codecs, it returns the reordered list as its result instead. open
 * launches the activity and idles it, and drag sends a touch sequence that the other
 * account-screen test also uses.
 */
package com.valnorel.android.preferences;

import static com.valnorel.android.preferences.SettingsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.context.database.model.ParcelEntry;
import com.valnorel.android.ui.TouchListView;
import com.zoiperpremium.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import valnorel.AudioCodec;
import valnorel.CodecItem;
import valnorel.AppDatabase;
import valnorel.ProtocolType;
import valnorel.VoipContext;

@RunWith(RobolectricTestRunner.class)
public class CodecActivityTest {

    @Test
    public void draggedGeneralCodecIsStoredInItsPlaceAndTheEngineUsesTheOrder() throws Exception {
        // The engine is started so that getCodecs reflects the order saved by the drag.
        VoipContext.getInstance().start();
        CodecActivity activity = open(new Intent().putExtra("codec_type", "audio_codec"));
        String first = AppDatabase.getInstance().getAudioCodecs().get(0).codecKey;

        // Dragging row 0 to row 2 moves the first codec to third place; for example, [A, B, C]
        // becomes [B, C, A].
        drag((TouchListView) activity.findViewById(R.id.codec_list), 0, 2);

        List<CodecItem> stored = AppDatabase.getInstance().getAudioCodecs();
        assertEquals(first, stored.get(2).codecKey);
        // The engine's first codec must be the stored first key converted with AudioCodec.valueOf.
        assertEquals(AudioCodec.valueOf(stored.get(0).codecKey), VoipContext.getInstance().getCodecs().get(0));
        // The activity is expected to be finishing after the drop.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountCodecsGoBackToTheAccountScreenWithIaxOnlyCodecsShown() {
        // A copy of the general codec list is passed in as the account's codecs.
        List<CodecItem> codecs = new ArrayList<>(AppDatabase.getInstance().getAudioCodecs());
        CodecActivity activity = open(new Intent().putExtra("codec_type", "audio_codec").putExtra("account_id", 3)
                .putExtra("account_type", ProtocolType.PROTO_IAX.toString())
                .putExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList", new ParcelEntry(codecs)));
        TouchListView list = activity.findViewById(R.id.codec_list);
        int shown = list.getCount();
        // For an IAX account, fewer rows are shown than there are codecs.
        assertTrue(shown < codecs.size());

        drag(list, 0, 1);
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ParcelEntry result = shadowOf(activity).getResultIntent()
                .getParcelableExtra("com.zoiperpremium.android.app.ui.CodecActivity.CodecEntryList");
        List<? extends CodecItem> entries = result.getEntries();
        // The result must hold every codec, including the hidden ones, numbered 1 to n in order.
        assertEquals(codecs.size(), entries.size());
        for (int i = 0; i < entries.size(); i++) {
            assertEquals(i + 1, entries.get(i).order);
        }
        // The codecs IAX cannot use follow, switched off.
        assertFalse(entries.get(shown).isActive);
    }

    @Test
    public void aLockedCodecOpensTheUpgradeScreen() {
        CodecActivity activity = open(new Intent().putExtra("codec_type", "audio_codec"));
        TouchListView list = activity.findViewById(R.id.codec_list);
        // Only the rows currently laid out as children are searched, so a locked codec further
        // down the list would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.codec_lock).getVisibility() == View.VISIBLE) {
                // Clicking the name of a locked row must start the premium features screen.
                row.findViewById(R.id.codecItemNameId).performClick();
                assertEquals(PremiumFeaturesActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                return;
            }
        }
        // Reached only when no laid-out row shows the lock icon.
        throw new AssertionError("no locked codec");
    }

    private static CodecActivity open(Intent intent) {
        // setClass points the intent at CodecActivity while keeping the extras the caller put on
        // it.
        intent.setClass(RuntimeEnvironment.getApplication(), CodecActivity.class);
        CodecActivity activity = Robolectric.buildActivity(CodecActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Presses a row's grabber and lets go over another row. */
    static void drag(TouchListView list, int from, int to) {
        // from and to are child indexes, that is, positions among the rows currently laid out, not
        // adapter positions.
        View grabber = list.getChildAt(from).findViewById(R.id.grabber);
        // x is the centre of the grabber. It is in the list's coordinates as long as the grabber's
        // parent starts at the list's left edge.
        float x = grabber.getLeft() + grabber.getWidth() / 2f;
        // y is the row's top plus the grabber's top within it plus half the grabber's height,
        // which is the middle of the grabber.
        float y = list.getChildAt(from).getTop() + grabber.getTop() + grabber.getHeight() / 2f;
        // The touch is released at the vertical middle of the target row.
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, move and up are sent at now, now + 10 and now + 20 ms, all with meta state 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, toY, 0));
        // The main looper is drained so any work the drop posts runs before the caller checks the
        // result.
        idle();
    }
}
