/*
 * Keeps the dialed number in a StringBuilder that key presses, delete and setNumber change, and
 * every change goes through onNumberChanged. That method re-renders the formatted text and passes
 * the raw number to the activity when the activity listens. Visibility changes reach an
 * OnDialpadStateListener that is set separately, while the host activity is found by casting
 * getActivity() to each interface. The slide position is driven from outside through setYFraction.
 */
package com.valnorel.android.dialpad;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnorel.android.context.ActionBroadcastReceiver;
import com.zoiperpremium.android.app.R;

import valnorel.PhoneNumberFormatter;

/**
 * The dialpad: keys, the dialed number (formatted), delete, and call, which sends the number to
 * ActionBroadcastReceiver. The host (the main screen) is told of every change of the number and
 * when the pad is shown.
 */
public class DialpadFragment extends Fragment {

    /** The host's answer to a touch above the pad: true when it handled it. */
    public interface HostInterface {
        boolean onDialpadSpacerTouch();
    }

    public interface OnDialpadQueryChangedListener {
        void onDialpadQueryChanged(String query);
    }

    public interface OnDialpadStateListener {
        void onShown();

        void onHideRequested();
    }

    /**
     * Matches KEYS character by character: the key at index i types KEYS.charAt(i), so both must
     * keep the same order and length.
     */
    private static final int[] KEY_IDS = {R.id.dialpad_key_0, R.id.dialpad_key_1, R.id.dialpad_key_2,
            R.id.dialpad_key_3, R.id.dialpad_key_4, R.id.dialpad_key_5, R.id.dialpad_key_6,
            R.id.dialpad_key_7, R.id.dialpad_key_8, R.id.dialpad_key_9, R.id.dialpad_key_star,
            R.id.dialpad_key_pound};
    private static final String KEYS = "0123456789*#";

    private final StringBuilder number = new StringBuilder();
    private TextView digits;
    private View dialpad;
    private boolean animate;
    private OnDialpadStateListener stateListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_fragment, container, false);
        digits = view.findViewById(R.id.dialpad_digits);
        dialpad = view.findViewById(R.id.dialpad_container);

        for (int i = 0; i < KEY_IDS.length; i++) {
            // Copied into a final local so each click lambda captures its own character.
            final char key = KEYS.charAt(i);
            view.findViewById(KEY_IDS[i]).setOnClickListener(v -> append(key));
        }
        // Long-pressing 0 types '+'; returning true consumes the press, so no plain click types
        // '0' after it.
        view.findViewById(R.id.dialpad_key_0).setOnLongClickListener(v -> {
            append('+');
            return true;
        });
        View delete = view.findViewById(R.id.dialpad_delete_button);
        delete.setOnClickListener(v -> {
            // Delete on an empty number does nothing and sends no change notification.
            if (number.length() > 0) {
                number.setLength(number.length() - 1);
                onNumberChanged();
            }
        });
        delete.setOnLongClickListener(v -> {
            clearDialpad();
            return true;
        });
        view.findViewById(R.id.dialpad_call_button).setOnClickListener(v -> placeCall());
        // Touches above the pad are consumed only when the host implements HostInterface and
        // reports that it handled them; otherwise they pass through.
        view.findViewById(R.id.dialpad_spacer).setOnTouchListener((v, event) ->
                getActivity() instanceof HostInterface && ((HostInterface) getActivity()).onDialpadSpacerTouch());

        // Shows the current number at once, so a number set while the view did not exist, when
        // digits was null, appears once the view is built.
        showNumber();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener hears this first onShown only if it was set before the view was created;
        // later shows arrive through onHiddenChanged.
        if (!isHidden() && stateListener != null) {
            stateListener.onShown();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && stateListener != null) {
            stateListener.onShown();
        }
    }

    public void setOnDialpadStateListener(OnDialpadStateListener listener) {
        stateListener = listener;
    }

    public void setNumber(String newNumber) {
        number.setLength(0);
        // Null clears the number, which is how clearDialpad works; in either case the listeners
        // are told.
        if (newNumber != null) {
            number.append(newNumber);
        }
        onNumberChanged();
    }

    public void clearDialpad() {
        setNumber(null);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean shouldAnimate() {
        return animate;
    }

    /**
     * 0 shows the pad in place, 1 moves it down by its own height.
     */
    public void setYFraction(float fraction) {
        if (dialpad != null) {
            // For example, fraction 0.5 with a 400-pixel pad moves it 200 pixels down; before
            // layout the height is 0 and nothing moves.
            dialpad.setTranslationY(fraction * dialpad.getHeight());
        }
    }

    public int getDialpadHeight() {
        return dialpad != null ? dialpad.getHeight() : 0;
    }

    private void append(char key) {
        number.append(key);
        onNumberChanged();
    }

    private void onNumberChanged() {
        showNumber();
        // The host gets the raw number, not the formatted text shown in digits.
        if (getActivity() instanceof OnDialpadQueryChangedListener) {
            ((OnDialpadQueryChangedListener) getActivity()).onDialpadQueryChanged(number.toString());
        }
    }

    private void showNumber() {
        if (digits != null) {
            digits.setText(PhoneNumberFormatter.format(number.toString(), PhoneNumberFormatter.DIALPAD_FORMAT));
        }
    }

    /**
     * An empty number places no call. After a call the pad asks to be hidden and cleared.
     */
    private void placeCall() {
        if (number.length() == 0) {
            return;
        }
        Intent call = ActionBroadcastReceiver.getCallIntent(getActivity(), number.toString(), "A Dial Event", "A Dial from Dialpad");
        // Numbers typed on the dialpad may be unlock codes; ActionBroadcastReceiver checks them.
        call.putExtra("EXTRA_PLACE_CALL_FROM_DIALER", true);
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get the call intent.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(call);
        if (stateListener != null) {
            stateListener.onHideRequested();
        }
    }
}
