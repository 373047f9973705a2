/*
 * A probe runs only while the page is both resumed and visible, and it is stopped when the page is
 * hidden or paused. A delayed runnable on the main looper gives up after TIMEOUT_SECONDS. A probe
 * can end in success, failure, a failed start or a timeout. Success hands a SIP DetectionResult to
 * the hosting activity, and each of the other three shows a message in the status text. Every
 * ending runs through endProbe, which clears the probe, cancels the timeout and stops the bar, so
 * the next showing starts a new probe. The server details and credentials are read from the
 * activity's intent extras.
 */
package valnorel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valnorel.android.ui.login.DetectionProgressBar;
import com.zoiperpremium.android.app.R;

/**
 * The wizard's last manual page: probes the server with the entered credentials (one engine probe
 * through VoipContext) and reports the protocol and transport found. The bar counts the seconds
 * until the probe is given up.
 */
public class AccountDetectionFragment extends Fragment implements ProbeSession.Listener {
    /**
     * Used both as the bar's range and as the timeout delay, which is 52 * 1000L = 52000 ms.
     */
    private static final int TIMEOUT_SECONDS = 52;

    private DetectionListener listener;
    private TextView statusText;
    private DetectionProgressBar progressBar;
    private ProbeSession probe;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks in endProbe cancels exactly the one
     * that was posted.
     */
    private final Runnable timeout = this::onTimeout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement DetectionListener leaves this null, and then a successful
        // probe is not reported to anyone.
        if (context instanceof DetectionListener) {
            listener = (DetectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_detection_fragment, container, false);
        statusText = view.findViewById(R.id.textview_detection_status_id);
        progressBar = view.findViewById(R.id.progressbar_detection_id);
        return view;
    }

    /**
     * Covers both orders of events: if the hint turns true before the page resumes, onResume
     * starts the probe, and if it turns true afterwards, this branch does.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            startDetection();
        } else if (!isVisibleToUser) {
            stopDetection();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            startDetection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDetection();
    }

    @Override
    public void onProbeSuccess(TransportType transportType) {
        // endProbe runs first so the pending timeout cannot fire after the result has arrived.
        endProbe();
        if (listener != null) {
            listener.onDetectionFinished(new DetectionResult(ProtocolType.PROTO_SIP, transportType));
        }
    }

    @Override
    public void onProbeFailed(ErrorCause cause) {
        endProbe();
        // The page stays on the failure text, and because the probe is cleared, showing the page
        // again starts a new probe.
        statusText.setText(getString(R.string.detection_failed, cause.getMessage()));
    }

    private void startDetection() {
        // A non-null probe means one is already under way; onResume and setUserVisibleHint can
        // both call this, and without the guard a second probe would start.
        if (probe != null) {
            return;
        }
        Intent intent = requireActivity().getIntent();
        probe = new ProbeSession(intent.getStringExtra("DetectionFragment.hostname"),
                intent.getStringExtra("DetectionFragment.outbound_proxy"),
                intent.getStringExtra("DetectionFragment.username"),
                intent.getStringExtra("DetectionFragment.authentication_username"),
                intent.getStringExtra("DetectionFragment.password"), this);
        statusText.setText(R.string.detection_title);
        progressBar.startProgress(TIMEOUT_SECONDS);
        // The timeout is posted before start, so if start throws, endProbe below removes it again.
        handler.postDelayed(timeout, TIMEOUT_SECONDS * 1000L);
        try {
            probe.start();
        } catch (AccountException e) {
            endProbe();
            statusText.setText(getString(R.string.detection_failed, e.getMessage()));
        }
    }

    private void onTimeout() {
        stopDetection();
        statusText.setText(R.string.detection_timeout);
    }

    private void stopDetection() {
        // Only a running probe is stopped, but endProbe runs regardless so that the timeout and
        // the bar are always cleared.
        if (probe != null && probe.isRunning()) {
            try {
                probe.stop();
                probe.setRunning(false);
            } catch (ProbeSession.ProbeException e) {
                Logger.log("AccountDetectionFragment", e.getMessage());
            }
        }
        endProbe();
    }

    // Leaves the page ready for another probe when it is shown again.
    private void endProbe() {
        probe = null;
        handler.removeCallbacks(timeout);
        if (progressBar != null) {
            progressBar.stop();
        }
    }

    public interface DetectionListener {
        void onDetectionFinished(DetectionResult result);
    }
}
