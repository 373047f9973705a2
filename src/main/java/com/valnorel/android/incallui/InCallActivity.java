/*
 * Implements the view half of CallCardPresenter: the presenter pushes caller, duration, state and
 * button availability through the CallCardView callbacks, and this activity maps each one onto
 * views, hiding text views whose text is empty. Button presses go either back to the presenter or
 * to DefaultCallActions. Recording goes through a CallRecordingController kept per call. The
 * visible flag follows onResume and onPause, so other code can ask whether the screen is in front.
 */
package com.valnorel.android.incallui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnorel.android.ui.BaseAppCompatActivity;
import com.zoiperpremium.android.app.R;

import valnorel.CallAudioController;
import valnorel.CallCardPresenter;
import valnorel.CallDisplayInfo;
import valnorel.CallManager;
import valnorel.CallRecordingController;
import valnorel.CallSession;
import valnorel.DefaultCallActions;
import valnorel.TransferRequest;

/**
 * The in-call screen: the call card the presenter fills, and the call's buttons.
 */
public class InCallActivity extends BaseAppCompatActivity implements CallCardPresenter.CallCardView {

    private final CallCardPresenter presenter = new CallCardPresenter();
    private DefaultCallActions callActions;
    private boolean visible;
    /**
     * True while setRecordingIndicator changes the record toggle itself, so the toggle's listener
     * does not start or stop recording in response.
     */
    private boolean showingRecording;
    /**
     * Reused while the active call keeps the id held in recordedCallId; a different call gets a
     * new controller.
     */
    private CallRecordingController recorder;
    private String recordedCallId;
    /**
     * The buttons that setActionsEnabled turns on and off together.
     */
    private final int[] buttons = {R.id.incall_mute, R.id.incall_speaker, R.id.incall_record, R.id.incall_hold, R.id.incall_swap};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen appear over the lock screen and wakes the display, for example for
        // a call that arrives while the device is locked.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_in_call);
        callActions = new DefaultCallActions();

        findViewById(R.id.incall_end).setOnClickListener(v -> presenter.endCall());
        findViewById(R.id.incall_answer).setOnClickListener(v -> callActions.answerCall());
        findViewById(R.id.incall_hold).setOnClickListener(v -> callActions.toggleHold());
        findViewById(R.id.incall_swap).setOnClickListener(v -> presenter.holdAndSwap());
        CompoundButton mute = findViewById(R.id.incall_mute);
        // The initial checked states are set before the listeners are attached, so setting them
        // sends no mute or speaker change back.
        mute.setChecked(CallAudioController.getInstance().isMuted());
        mute.setOnCheckedChangeListener((b, checked) -> callActions.setMuted(checked));
        CompoundButton speaker = findViewById(R.id.incall_speaker);
        speaker.setChecked(CallAudioController.getInstance().getAudioMode() == 3);
        speaker.setOnCheckedChangeListener((b, checked) -> presenter.setSpeakerphone(checked));
        ((CompoundButton) findViewById(R.id.incall_record)).setOnCheckedChangeListener((b, checked) -> record(checked));

        // The view is attached before the presenter gets the current call, so the first state it
        // pushes has somewhere to go.
        presenter.attachView(this);
        presenter.attach(this, CallManager.getInstance().getCurrentCall());
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so isVisible already reports false while the pause runs.
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaching stops the presenter from calling into this finished activity.
        presenter.detachView(this);
        super.onDestroy();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Starts or stops recording the active call; its file is named after the caller shown.
     */
    private void record(boolean start) {
        // A toggle change made by setRecordingIndicator itself is not a user request, so it is
        // ignored.
        if (showingRecording) {
            return;
        }
        CallSession call = CallManager.getInstance().getActiveCall();
        if (call == null) {
            // With no active call the toggle is reset to unchecked, which undoes the user's tap.
            setRecordingIndicator(false);
            return;
        }
        if (recorder == null || !call.getId().equals(recordedCallId)) {
            // The name is read from the caller name on screen at the moment recording is first
            // requested for this call.
            recorder = new CallRecordingController(call, ((TextView) findViewById(R.id.incall_name)).getText().toString());
            recordedCallId = call.getId();
        }
        if (start) {
            recorder.startRecording();
        } else {
            recorder.stopRecording();
        }
    }

    private void setText(int id, CharSequence text) {
        TextView view = findViewById(id);
        view.setText(text);
        // Empty or null text hides the view, so callers clear a field by passing null.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void setShown(int id, boolean shown) {
        findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setCallerInfo(String number, String name, boolean inContact, String label, Drawable avatar,
            boolean isRecorded, String remoteUrl) {
        setText(R.id.incall_name, name);
        setText(R.id.incall_number, number);
        setText(R.id.incall_label, label);
        setPrimaryIcon(avatar);
        setRecordingIndicator(isRecorded);
    }

    @Override
    public void setDuration(boolean visible, long duration) {
        // The duration is in milliseconds and formatElapsedTime takes seconds, so 125000 ms shows
        // as 02:05; passing null hides the view.
        setText(R.id.incall_duration, visible ? DateUtils.formatElapsedTime(duration / 1000) : null);
    }

    @Override
    public void setTransferVisible(boolean visible) {
        setShown(R.id.incall_transfer, visible);
    }

    @Override
    public void setQualityIcon(Drawable icon) {
        ((ImageView) findViewById(R.id.incall_quality)).setImageDrawable(icon);
    }

    @Override
    public void setSecondaryInfo(boolean visible, String name, boolean inContact, String label,
            boolean photoVisible, boolean isVideo, String remoteUrl) {
        // A held call with no name falls back to its remote URL.
        setText(R.id.incall_secondary, visible ? getString(R.string.in_call_held_call,
                TextUtils.isEmpty(name) ? remoteUrl : name) : null);
    }

    @Override
    public void setSecurityIcon(Drawable icon) {
        ((ImageView) findViewById(R.id.incall_security)).setImageDrawable(icon);
    }

    @Override
    public void setPrimaryIcon(Drawable drawable) {
        ImageView photo = findViewById(R.id.incall_photo);
        photo.setImageDrawable(drawable);
        // A null drawable hides the photo rather than leaving an empty frame.
        photo.setVisibility(drawable != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows whether the call is being recorded.
     */
    @Override
    public void setRecordingIndicator(boolean visible) {
        setShown(R.id.incall_recording, visible);
        // Set before setChecked so that the record listener returns early, and cleared afterwards
        // so that later user taps reach record again.
        showingRecording = true;
        ((CompoundButton) findViewById(R.id.incall_record)).setChecked(visible);
        showingRecording = false;
    }

    @Override
    public void setCallerId(String name, boolean forceUpdate) {
        setText(R.id.incall_label, name);
    }

    @Override
    public void setConferenceVisible(boolean visible) {
        setShown(R.id.incall_conference, visible);
    }

    @Override
    public void setMergeEnabled(boolean isConference) {
        findViewById(R.id.incall_conference).setEnabled(isConference);
    }

    @Override
    public void setHeldCallsVisible(boolean visible) {
        setShown(R.id.incall_held, visible);
    }

    @Override
    public void setHoldEnabled(boolean enabled) {
        findViewById(R.id.incall_hold).setEnabled(enabled);
    }

    @Override
    public void setSwapEnabled(boolean enabled) {
        findViewById(R.id.incall_swap).setEnabled(enabled);
    }

    @Override
    public void setVideoSending(boolean visible) {
        setShown(R.id.incall_video, visible);
    }

    /**
     * The call buttons work while the call neither ends nor still rings here.
     */
    @Override
    public void setActionsEnabled(boolean disabled, boolean enable) {
        for (int id : buttons) {
            // A button is enabled only when disabled is false and enable is true: the pair (false,
            // true) enables, and every other pair disables.
            findViewById(id).setEnabled(!disabled && enable);
        }
    }

    @Override
    public void announceAccessibility() {
        View state = findViewById(R.id.incall_state);
        // Reads out the state text that updateCallState set; this view must be a TextView.
        state.announceForAccessibility(((TextView) state).getText());
    }

    @Override
    public void showSwitchAudio() {
        findViewById(R.id.incall_speaker).requestFocus();
    }

    /**
     * State 1 (no call left) closes the screen.
     */
    @Override
    public void updateCallState(int state, boolean isOutgoing, boolean isIncoming, int mediaState,
            CallDisplayInfo displayInfo, String accountName, boolean isVideo, boolean isConference,
            boolean hasTransferRequest, TransferRequest request) {
        // Finishing returns at once, so none of the views on the closing screen are updated.
        if (state == 1) {
            finish();
            return;
        }
        String[] states = getResources().getStringArray(R.array.in_call_states);
        // The state indexes the in_call_states array; a state past its end gets empty text, which
        // hides the view.
        String text = state < states.length ? states[state] : "";
        // For state 10 a non-empty description is appended, which gives text like "<state text>:
        // <description>".
        if (state == 10 && !TextUtils.isEmpty(displayInfo.getDescription())) {
            text += ": " + displayInfo.getDescription();
        }
        setText(R.id.incall_state, text);
        setText(R.id.incall_account, accountName);
        setShown(R.id.incall_answer, isIncoming);
        setShown(R.id.incall_video, isVideo);
        // A pending transfer shows the request's status message, or the formatted target when
        // there is no message; when there is no request, the field is hidden.
        setText(R.id.incall_transfer, hasTransferRequest ? (request.getStatusMessage() != null
                ? request.getStatusMessage() : getString(R.string.in_call_transfer, request.getTarget())) : null);
    }
}
