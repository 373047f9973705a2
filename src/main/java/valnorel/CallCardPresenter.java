/*
 * Drives the in-call card. It picks which calls fill the primary and secondary slots from
 * CallManager state, keeps this presenter registered on the current primary call, and pushes
 * caller info, icons, duration and button states to a bound CallCardView. attach stores the
 * context and the first call and runs a slot update, which does nothing until a view is bound.
 * bindView and unbindView add and drop the audio listeners, and unbindView also clears calls,
 * contacts and context, so methods that use context need attach again. Contact lookups finish
 * asynchronously through LookupCallback. Dialogs that cannot show while the activity is hidden
 * wait in pendingDialog until onResume.
 */
package valnorel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.valnorel.android.incallui.InCallActivity;
import com.zoiperpremium.android.app.R;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * One instance serves every listener role, so the audio listener casts in bindView and unbindView
 * pick which role is added or removed.
 */
public class CallCardPresenter extends BasePresenter
		implements
		CallLogQuery.CallLogListener,
		CallSession.CallInfoListener,
		CallSession.CallStateListener,
		CallSession.CallRecordingListener,
		CallSession.CallOnHoldListener,
		CallSession.CallSecurityListener,
		CallManager.CallManagerListener,
		TransferRequest.TransferRequestListener,
		IncomingCallHandler.AudioRouteListener,
		IncomingCallHandler.AudioModeListener,
		IncomingCallHandler.AudioStateListener,
		IncomingCallHandler.AudioDeviceListener {

	private Context context;
	/**
	 * Last recorded state of each slot's call, compared by isStateChanged so a state change is
	 * noticed even when the same call stays in the slot. 1 is the start value, and isStateChanged
	 * treats it together with an empty slot as unchanged.
	 */
	private int primaryState = 1;
	private int secondaryState = 1;

	/**
	 * All card updates go through this view contract. A view passed to attachView must implement
	 * it, or the cast there fails.
	 */
	public interface CallCardView extends PresenterView {
		void setCallerInfo(String number, String name, boolean inContact,
				String label, Drawable avatar, boolean isRecorded,
				String remoteUrl);
		void setDuration(boolean visible, long duration);
		void setTransferVisible(boolean visible);
		void setQualityIcon(Drawable icon);
		void setSecondaryInfo(boolean visible, String name, boolean inContact,
				String label, boolean photoVisible, boolean visibility,
				String remoteUrl);
		void setSecurityIcon(Drawable icon);
		void setPrimaryIcon(Drawable drawable);
		void setRecordingIndicator(boolean visible);
		void setCallerId(String name, boolean forceUpdate);
		void setConferenceVisible(boolean visible);
		void setMergeEnabled(boolean isConference);
		void setHeldCallsVisible(boolean visible);
		void setHoldEnabled(boolean enabled);
		void setSwapEnabled(boolean enabled);
		void setVideoSending(boolean visible);
		void setActionsEnabled(boolean disabled, boolean enable);
		void announceAccessibility();
		void showSwitchAudio();

		/**
		 * pushCallState fills this from the primary call. When no primary exists,
		 * updatePrimaryAndSecondary sends state 1 with empty values instead.
		 */
		void updateCallState(
				int state,
				boolean isOutgoing,
				boolean isIncoming,
				int mediaState,
				CallDisplayInfo displayInfo,
				String accountName,
				boolean isVideo,
				boolean isConference,
				boolean hasTransferRequest,
				TransferRequest request);
	}

	/**
	 * Mirrors what the view was last told about the transfer indicator, so setTransferState only
	 * calls the view when the value flips.
	 */
	private boolean callTransferActive = false;

	// Dialog Fields
	private ActionDialog pendingDialog;
	/**
	 * A transfer-request dialog that onCallUpdated could not dismiss while the activity was
	 * hidden. onResume dismisses it and clears this field.
	 */
	private InCallDialog pendingTransferDialog;

	// Call Duration Fields
	private DurationTimer durationTimer = new DurationTimer(
			new Runnable() {
				// The timer's runnable forwards each tick to onDurationTick, which also stops the
				// timer once there is nothing to show.
				@Override
				public void run() {
					onDurationTick();
				}
			});

	// Call Fields
	private ContactInfoLoader.ContactInfo primaryContact;
	private ContactInfoLoader.ContactInfo secondaryContact;
	/**
	 * Cached by updateIsConference and read by updateMergeable, so the conference flag must be
	 * refreshed before mergeability.
	 */
	private boolean primaryIsConference;
	/**
	 * Cached by updateHeldCalls and read by updateMergeable, so the same ordering applies.
	 */
	private boolean heldCallsVisible;
	private CallSession primaryCall;
	private CallSession secondaryCall;
	/**
	 * The call the conference dialog was last shown for, which keeps that dialog to once per call.
	 * It is cleared when the call reaches state 8 in onCallUpdated, or when a state change leaves
	 * state 0.
	 */
	private CallSession videoUpgradeCall;
	/**
	 * Set by holdAndSwap to keep the held-calls list hidden while the swap settles. Each slot
	 * update clears it after updateHeldCalls has read it, and so do bindView and unbindView.
	 */
	private boolean swapPending;

	/**
	 * The context must be non-null. A given call becomes the primary and gets this presenter's
	 * listeners and a contact lookup; a conference gets a null contact, which updateCallerInfo
	 * shows as the conference title. The slot update then starts from ui state 1 and returns at
	 * once if no view is bound yet.
	 */
	public void attach(Context context, CallSession callSession) {
		this.context = Preconditions.checkNotNull(context);
		if (callSession != null) {
			this.primaryCall = callSession;
			primaryCall.addCallInfoListener(this);
			primaryCall.addRecordingListener(this);
			primaryCall.addOnHoldListener(this);
			primaryCall.addSecurityListener(this);
			primaryCall.addStateListener(this);
			CallManager.getInstance().addCallListener(
					callSession.getId(), this);
			if (!callSession.isConference()) {
				startLookup(callSession, true);
			} else {
				setContact(null, true);
			}
		}
		updatePrimaryAndSecondary(
				1, IncomingCallHandler.getInstance().getInCallState(),
				CallManager.getInstance());
		CallManager.getInstance().addListener(this);
	}

	@Override
	public void attachView(PresenterView presenterView) {
		bindView((CallCardView) presenterView);
	}

	@Override
	public void detachView(PresenterView presenterView) {
		unbindView((CallCardView) presenterView);
	}

	/**
	 * If a contact was already resolved, for example by attach before the view existed, the new
	 * view is filled at once instead of waiting for the next update.
	 */
	public void bindView(CallCardView view) {
		super.attachView(view);
		if (primaryContact != null) {
			updateCallerInfo();
		}
		IncomingCallHandler.getInstance().addListener((IncomingCallHandler.AudioModeListener) this);
		IncomingCallHandler.getInstance().addListener((IncomingCallHandler.AudioStateListener) this);
		IncomingCallHandler.getInstance().addListener((IncomingCallHandler.AudioRouteListener) this);
		IncomingCallHandler.getInstance().addListener((IncomingCallHandler.AudioDeviceListener) this);
		swapPending = false;
	}

	/**
	 * A queued dialog is shown once and dropped. A queued transfer dialog is dismissed instead,
	 * because onCallUpdated saved it for exactly that purpose.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (pendingDialog != null) {
			// The context is assumed to be an AppCompatActivity for the fragment manager.
			pendingDialog.show(
					((AppCompatActivity) context).getSupportFragmentManager());
			pendingDialog = null;
		}
		if (pendingTransferDialog != null) {
			pendingTransferDialog.dismiss();
			pendingTransferDialog = null;
		}
	}

	/**
	 * Drops all audio, CallManager and call listeners and forgets the calls and the context; methods
	 * that use context need a later attach.
	 */
	public void unbindView(CallCardView view) {
		super.detachView(view);
		IncomingCallHandler.getInstance().removeListener((IncomingCallHandler.AudioModeListener) this);
		IncomingCallHandler.getInstance().removeListener((IncomingCallHandler.AudioStateListener) this);
		IncomingCallHandler.getInstance().removeListener((IncomingCallHandler.AudioRouteListener) this);
		IncomingCallHandler.getInstance().removeListener((IncomingCallHandler.AudioDeviceListener) this);
		CallManager.getInstance().removeListener(this);
		if (primaryCall != null) {
			CallManager.getInstance().removeCallListener(
					primaryCall.getId(), this);
			primaryCall.removeListeners(this);
		}
		primaryCall = null;
		primaryContact = null;
		secondaryContact = null;
		swapPending = false;
		context = null;
	}

	@Override
	public void onCallUpdated(CallSession callSession) {
		if (callSession.getState() == 8) {
			if (videoUpgradeCall != null &&
					videoUpgradeCall.getId().equals(callSession.getId())) {
				InCallDialog dialog = (InCallDialog) ((AppCompatActivity) context)
						.getSupportFragmentManager()
						.findFragmentByTag("VideoUpgradeRequestDialogController");
				if (dialog != null) {
					dialog.dismiss();
				}
				videoUpgradeCall = null;
			}
		}
		TransferRequest transferRequest = callSession.getTransferRequest();
		if (transferRequest != null &&
				transferRequest.getState() == 3) {
			InCallActivity inCallActivity = (InCallActivity) context;
			InCallDialog dialog = (InCallDialog) inCallActivity
					.getSupportFragmentManager()
					.findFragmentByTag("CallTransferRequestDialogFragment");

			// Dropping pendingDialog keeps a transfer request dialog queued by
			// showTransferRequestDialog from showing after resume.
			pendingDialog = null;
			if (dialog != null && inCallActivity.isVisible()) {
				dialog.dismiss();
			} else {
				pendingTransferDialog = dialog;
			}
		}
	}

	/**
	 * Only the primary call reports here. The transfer indicator and button states need a view;
	 * pushCallState checks the view itself. Leaving state 0 clears the conference-dialog marker so
	 * the dialog can show again.
	 */
	@Override
	public void onCallStateChanged(int oldState) {
		if (primaryCall == null) {
			return;
		}
		int state = primaryCall.getState();
		if (getView() != null) {
			setTransferState(state, oldState);
			((CallCardView) getView())
					.setActionsEnabled(oldState != 3, true);
		}
		pushCallState();
		if (oldState == 0) {
			videoUpgradeCall = null;
		}
	}

	@Override
	public void onHoldChanged(boolean isOnHold) {
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			return;
		}
		// Hold is enabled only while the call is not held. Swap is changed only when a secondary
		// call exists, since otherwise there is nothing to swap with.
		view.setHoldEnabled(!isOnHold);
		if (secondaryCall != null) {
			view.setSwapEnabled(!isOnHold);
		}
	}

	@Override
	public void onCallChanged(int oldUiState, int uiState, CallSession call) {
		updatePrimaryAndSecondary(oldUiState, uiState, CallManager.getInstance());
	}

	/**
	 * Needs a primary call. A missing channel holder is logged in debug builds and ignored, and
	 * the dialog appears only when the audio channel asks for confirmation of its SAS.
	 */
	@Override
	public void showZrtpConfirmDialog() {
		ChannelHolder holder = primaryCall.getChannels();
		if (holder == null) {
			if (DebugFlags.isDebug()) {
				Logger.debug(
						"CallCardPresenter", "primary call ChannelHolder is null");
			}
			return;
		}
		ChannelInfo info = holder.getChannel(
				ChannelType.E_CHANNEL_AUDIO);
		if (info.needsConfirmation()) {
			ZrtpConfirmDialog dialog = new ZrtpConfirmDialog(
					primaryCall, context, info.getZrtpSas());
			dialog.show(((AppCompatActivity) context).getSupportFragmentManager());
		}
	}

	@Override
	public void onRecordingChanged() {
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			return;
		}
		// Long.valueOf parses the call id, so the id must be numeric text or this throws
		// NumberFormatException.
		boolean isRecording = CallRecordingController.isCallRecorded(
				Long.valueOf(primaryCall.getId()));
		view.setRecordingIndicator(isRecording);
	}

	@Override
	public void showZrtpFailure() {
		// Shown at once, unlike the conference and transfer dialogs, which wait in pendingDialog
		// while the activity is hidden.
		ActionDialog dialog = new ConfirmationDialog(
				"ZrtpNegotiationFailedFragment");
		dialog.getInfoContainer().setMessage(
				context.getString(R.string.zrtp_negotiation_failed));
		dialog.show(((AppCompatActivity) context).getSupportFragmentManager());
	}

	@Override
	public void refreshQualityIcon() {
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			return;
		}
		// The icon comes from the audio channel's icon type, so this needs a primary call whose
		// channel holder is present.
		Drawable icon = CallIconFactory.getInstance().getIcon(context,
				primaryCall.getChannels().getChannel(
						ChannelType.E_CHANNEL_AUDIO).getIconType());
		view.setQualityIcon(icon);
	}

	@Override
	public void refreshSecurityIcon() {
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			return;
		}
		// Same lookup path as the quality icon, but keyed by the audio channel's security level
		// through the shared icon cache.
		Drawable icon = CallSecurityIconCache.getInstance().getIcon(
				context, primaryCall.getChannels().getChannel(
						ChannelType.E_CHANNEL_AUDIO).getSecurityLevel());
		view.setSecurityIcon(icon);
	}

	@Override
	public void updatePrimaryAndSecondary(int oldUiState,
			int uiState, CallManager callManager) {

		// refresh (in case of state change) CallCard contents
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			return;
		}
		CallSession newPrimaryCall;
		CallSession newSecondaryCall;
		// Ui state 2 shows only the incoming call. States 4 and 5 show the outgoing call or the
		// fallback call, with a secondary picked while skipping dialing and pending calls. State 3
		// picks the primary by priority and a different secondary. Any other ui state empties both
		// slots.
		switch (uiState) {
		case 2:
			newPrimaryCall = callManager.getIncomingCall();
			newSecondaryCall = null;
			break;
		case 4:
		case 5:
			newPrimaryCall = callManager.getOutgoingCall();
			if (newPrimaryCall == null) {
				newPrimaryCall = callManager.getFallbackCall();
			}
			if (canShowSecondary(callManager, newPrimaryCall)) {
				newSecondaryCall = pickNextCall(callManager, null, true);
			} else {
				newSecondaryCall = null;
			}
			break;
		case 3:
			newPrimaryCall = pickNextCall(callManager, null, false);
			if (canShowSecondary(callManager, newPrimaryCall)) {
				newSecondaryCall = pickNextCall(callManager, newPrimaryCall, true);
			} else {
				newSecondaryCall = null;
			}
			break;
		default:
			newPrimaryCall = null;
			newSecondaryCall = null;
		}

		// A slot counts as changed when the call, its account or its stored state differs. For
		// example, the same call and account with a stored state of 4 while the call is now in 2
		// gives primaryChanged true, so the contact and icons are reloaded.
		boolean primaryChanged = !CallSession.isSameCall(primaryCall, newPrimaryCall) ||
				!CallSession.isSameAccount(primaryCall, newPrimaryCall) ||
				isStateChanged(newPrimaryCall, primaryState);
		boolean secondaryChanged = !CallSession.isSameCall(secondaryCall, newSecondaryCall) ||
				!CallSession.isSameAccount(secondaryCall, newSecondaryCall)||
				isStateChanged(newSecondaryCall, secondaryState);
		// secondaryState is updated only while a secondary exists, so an emptied slot keeps its
		// last state.
		secondaryCall = newSecondaryCall;
		if (secondaryCall != null) {
			secondaryState = secondaryCall.getState();
		}
		// The outgoing primary is held here so its listeners can be removed below, after the field
		// already points at the new call.
		CallSession oldPrimaryCall = primaryCall;
		primaryCall = newPrimaryCall;
		if (primaryCall != null) {
			primaryState = primaryCall.getState();
		}

		// Listeners move with the primary: the old call's CallManager and call listeners are
		// removed before the new ones are added. The cached contact is shown at once and then
		// refreshed by an asynchronous lookup.
		if (primaryCall != null && primaryChanged) {
			if (oldPrimaryCall != null) {
				CallManager.getInstance().removeCallListener(
						oldPrimaryCall.getId(), this);
				oldPrimaryCall.removeListeners(this);
			}
			CallManager.getInstance().addCallListener(
					primaryCall.getId(), this);
			// The cached contact is shown before the asynchronous lookup, so the card is never
			// blank while waiting. lookupContact skips conferences.
			primaryContact = ContactInfoLoader.getContactInfo(
					context, primaryCall);
			updateCallerInfo();
			lookupContact(primaryCall, true);
			primaryCall.setSlot(0);
			refreshSecurityIcon();
			refreshQualityIcon();
		}

		// The primary slot was emptied, so the old call's listeners are dropped and the presenter no
		// longer hears about it.
		if (oldPrimaryCall != null && primaryCall == null) {
			CallManager.getInstance().removeCallListener(
					oldPrimaryCall.getId(), this);
			oldPrimaryCall.removeListeners(this);
		}

		if (secondaryCall == null) {
			secondaryContact = null;
			updateSecondaryCallerInfo();
		} else if (secondaryChanged) {
			secondaryContact = ContactInfoLoader.getContactInfo(
					context, secondaryCall);
			updateSecondaryCallerInfo();
			lookupContact(secondaryCall, false);
			secondaryCall.setSlot(0);
		}

		// While the primary counts as active, the timer ticks every 1000 ms. Otherwise it is
		// stopped and the duration is hidden.
		if (isCallActive()) {
			durationTimer.start(1000L);
		} else {
			durationTimer.stop();
			view.setDuration(false, 0L);
		}
		// display stays 1 when there is no primary, matching the empty state sent to the view, and
		// feeds the button state check below.
		int display = 1;
		if (primaryCall != null) {
			display = primaryCall.getState();
			pushCallState();
			// The primary's listeners are added on every update, not only when the primary
			// changes.
			primaryCall.addCallInfoListener(this);
			primaryCall.addRecordingListener(this);
			primaryCall.addOnHoldListener(this);
			primaryCall.addSecurityListener(this);
			primaryCall.addStateListener(this);
		} else {
			((CallCardView) getView()).updateCallState(1, false, false, 0,
					new CallDisplayInfo(0),
					null, false, false, false, null);
		}
		// Order matters: the conference and held-calls flags must be refreshed before
		// updateMergeable reads them, and swapPending is cleared only after updateHeldCalls has
		// used it.
		updateIsConference();
		updateHeldCalls();
		updateMergeable();
		swapPending = false;
		CallCardView callCardView = (CallCardView) getView();
		if (callCardView != null) {
			callCardView.setActionsEnabled(
					shouldHideState(primaryCall, display),
					display != 3);
		}
		announceCallState(oldUiState, uiState);
		if (isRingingConference()) {
			showConferenceDialog();
		}
	}

	/**
	 * Does nothing unless both slots are filled. The primary is held, the secondary is unheld, and
	 * the pending flag can keep the held list hidden until the next slot update.
	 */
	public void holdAndSwap() {
		if (secondaryCall != null) {
			if (primaryCall != null) {
				CallSession.of(
						primaryCall).hold();
				CallSession.of(
						secondaryCall).unhold();
				swapPending = true;
			}
		}
	}

	/**
	 * Only the primary call is hung up. With no primary this is a no-op apart from the debug log.
	 */
	public void endCall() {
		if (DebugFlags.isDebug()) {
			Logger.debug(
					"CallCardPresenter", "endCallClicked");
		}
		if (primaryCall == null) {
			return;
		}
		CallSession.of(primaryCall).hangup();
	}

	/**
	 * Uses the context from attach, so it needs a prior attach and no unbind in between.
	 */
	public void setSpeakerphone(boolean enable) {
		if (enable) {
			IncomingCallHandler.getInstance().enableSpeaker(context);
		} else {
			IncomingCallHandler.getInstance().disableSpeaker(context);
		}
	}

	/**
	 * Example: media state 3 with call state 6 gives true; the same media state with call state 9
	 * gives false.
	 */
	private boolean isRingingConference() {
		if (primaryCall == null) {
			return false;
		}
		int callState = primaryCall.getState();
		return primaryCall.getMediaState() == 3
				&& (callState == 2 || callState == 6);
	}

	/**
	 * Each tick recomputes the elapsed time from the call's start. The timer stops itself once the
	 * view is gone, the call is no longer active or the call is not connected, and the duration is
	 * hidden in the last two cases.
	 */
	private void onDurationTick() {
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			durationTimer.stop();
			return;
		}

		if (!isCallActive()) {
			view.setDuration(false, 0L);
			durationTimer.stop();
			return;
		}

		// isCallActive also accepts incoming and outgoing calls that may not be connected yet, so
		// connection is checked separately before reading a start time.
		if (!primaryCall.isConnected()) {
			view.setDuration(false, 0L);
			durationTimer.stop();
			return;
		}

		// Elapsed milliseconds. For example, a start time 65,000 ms before now passes 65000 to the
		// view.
		long callStart = primaryCall.getStartTime().getTime();
		long duration = System.currentTimeMillis() - callStart;
		view.setDuration(true, duration);
	}

	/**
	 * Active means call state 2 or 9, or a call flagged as incoming or outgoing.
	 */
	private boolean isCallActive() {
		return primaryCall != null && (primaryCall.getState() == 2 ||
				primaryCall.getState() == 9 || primaryCall.isIncoming() ||
				primaryCall.isOutgoing());
	}

	private boolean isPrimaryConference() {
		return primaryCall != null && primaryCall.isConference();
	}

	private void updateIsConference() {
		primaryIsConference = isPrimaryConference();
		if (getView() != null) {
			((CallCardView) getView()).setConferenceVisible(
					primaryIsConference);
		}
	}

	private void updateMergeable() {
		if (getView() != null) {
			((CallCardView) getView()).setMergeEnabled(
					primaryIsConference && heldCallsVisible);
		}
	}

	private void updateHeldCalls() {
		heldCallsVisible = shouldShowHeldCalls();
		CallCardView view = (CallCardView) getView();
		if (view != null) {
			view.setHeldCallsVisible(heldCallsVisible);
		}
	}

	/**
	 * With an empty registry, the list needs two or more background calls and no pending swap.
	 * With a held conference, one background call is enough while some call is active, but two are
	 * needed when none is. Example: a held conference, no active call and one background call
	 * gives false; the same with an active call gives true.
	 */
	private boolean shouldShowHeldCalls() {
		CallManager callManager = CallManager.getInstance();
		Collection<CallSession> calls = callManager.getAllCalls();
		boolean isConferenceOnHold = false;
		CallRegistry registry = CallRegistry.getInstance();
		int countBackgroundCalls = 0;
		// calls the registry refuses are counted as background calls
		for (CallSession call : calls) {
			try {
				registry.add(call);
			} catch (ConferenceException e) {
				countBackgroundCalls++;
			}
		}
		if (DebugFlags.isDebug()) {
			Logger.debug("CallCardPresenter",
					Logger.format("shouldShowHeldCallList conferenceList.isEmpty()=%s",
							registry.isEmpty()));
		}
		if (registry.isEmpty()) {
			return countBackgroundCalls > 1 && !swapPending;
		}
		CallItem conferenceItem = registry.getConference();
		if (conferenceItem != null) {
			isConferenceOnHold = conferenceItem.isOnHold();
		}
		if (DebugFlags.isDebug()) {
			Logger.debug("CallCardPresenter",
					Logger.format(
							"shouldShowHeldCallList isConferenceOnHold=%s countBackgroundCalls=%s",
							isConferenceOnHold, countBackgroundCalls));
		}
		if (callManager.getActiveCall() == null && isConferenceOnHold) {
			return countBackgroundCalls > 1;
		}
		if (isConferenceOnHold) {
			return countBackgroundCalls >= 1;
		}
		return countBackgroundCalls > 1;
	}

	/**
	 * Only a request in state 1 opens a dialog. The call is assumed to carry a transfer request
	 * here.
	 */
	@Override
	public void onTransferRequestChanged(CallSession call) {
		if (call.getTransferRequest().getState() == 1) {
			showTransferRequestDialog(call);
		}
	}

	/**
	 * No primary, or a primary with no contact yet, clears the card; a conference shows its title
	 * and icon. For a contact without a name, the name falls back to the number and the number
	 * line is empty.
	 */
	private void updateCallerInfo() {
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			return;
		}
		if (primaryCall == null) {
			view.setCallerInfo(null, null, false, null, null, false, null);
		} else if (primaryCall.isConference()) {
			view.setCallerInfo(
					null, getConferenceTitle(), false, null, getConferenceIcon(), false,	null);

		} else if (primaryContact != null) {
			String name = getDisplayName(primaryContact);
			String phoneNumber = getDisplayNumber(primaryContact);
			boolean isRecorded = CallRecordingController.isCallRecorded(Long.valueOf(primaryCall.getId()));
			String callNumber = primaryCall.getRemoteNumber();
			// True exactly when the displayed name equals the contact's number, which is what
			// happens for a nameless contact. Example: a contact with no name and number 100 on a
			// call whose remote number is 100 starts a call-log query by the call's number.
			boolean isInContacts = name != null && name.equals(primaryContact.number);
			if (isInContacts && name.equals(callNumber)) {
				lookupNumber(primaryCall.getNumber());
			}
			view.setCallerInfo(phoneNumber, name, isInContacts,
					primaryContact.label, primaryContact.photo, isRecorded, callNumber);
		} else {
			view.setCallerInfo(null, null, false, null, null, false, null);
		}
	}

	private void lookupNumber(String callerNumber) {
		// The query reports back to onCursorLoaded on this presenter.
		new CallLogQuery(context, this).query(callerNumber);
	}

	@Override
	public boolean onCursorLoaded(Cursor cursor) {
		// The rows are copied before the original cursor is closed, so the source can be released
		// while the copy is scanned. The copy is closed after the scan.
		Cursor copyOfCursor = CursorUtils.copy(cursor);
		CursorUtils.closeQuietly(cursor);
		// Only the first row whose caller id is set and differs from its number is applied; if no
		// row differs, nothing changes.
		while (copyOfCursor.moveToNext()) {
			String callerId = copyOfCursor.getString(copyOfCursor.getColumnIndexOrThrow("caller_id"));
			String cachedNumber = copyOfCursor.getString(copyOfCursor.getColumnIndexOrThrow("number"));
			if (callerId != null && !callerId.equals(cachedNumber)) {
				applyCallerId(callerId);
				break;
			}
		}
		CursorUtils.closeQuietly(copyOfCursor);
		return false;
	}

	/**
	 * Writes the caller id onto the primary call and rebuilds the cached contact from it, so the
	 * following redraw uses the new caller id.
	 */
	private void applyCallerId(String callerId) {
		if (DebugFlags.isDebug()) {
			Logger.debug("CallCardPresenter", "setCallerIDAndForceUpdateUI current thread " + Thread.currentThread());
		}
		if (primaryCall != null) {
			primaryCall.setCallerId(callerId);
			primaryContact = ContactInfoLoader.getContactInfo(context, primaryCall);
		}
		if (getView() != null) {
			((CallCardView) getView()).setCallerId(callerId, false);
		}
		updateCallerInfo();
	}

	@Override
	public void onCursorReset(Cursor cursor) {
	}

	private String getConferenceTitle() {
		return context.getResources().getString(R.string.card_title_conf_call);
	}

	private Drawable getConferenceIcon() {
		Drawable drawable = ContextCompat.getDrawable(
				context, R.drawable.img_conference);
		// Mirroring is enabled only on platform versions that support it, so the icon flips in
		// right-to-left layouts.
		if (drawable != null && AndroidVersion.supportsAutoMirror()) {
			drawable.setAutoMirrored(true);
		}
		return drawable;
	}

	/**
	 * The indicator shows only on a direct move from state 1 to 2, and any other transition hides
	 * it. Example: 1 to 2 shows it; a later 2 to 3 hides it again. Callers must have a bound view.
	 */
	private void setTransferState(int state, int oldState) {
		boolean isTransferActive = oldState == 1 &&
				state == 2;
		if (isTransferActive != callTransferActive) {
			((CallCardView) getView()).setTransferVisible(isTransferActive);
			callTransferActive = isTransferActive;
		}
	}

	private void pushCallState() {
		if (getView() == null || primaryCall == null) {
			return;
		}
		((CallCardView) getView()).updateCallState(
				primaryCall.getState(),
				primaryCall.isOutgoing(),
				primaryCall.isIncoming(),
				primaryCall.getMediaState(),
				primaryCall.getDisplayInfo(),
				getAccountName(),
				primaryCall.isVideo(),
				primaryCall.isConference(),
				primaryCall.hasTransferRequest(),
				primaryCall.hasTransferRequest() ? primaryCall.getTransferRequest() : null);
	}

	private String getAccountName() {
		Account account = primaryCall.getAccount();
		// An empty name stands in when the call has no account.
		return account != null ? account.getAccountName() : "";
	}

	@Override
	public void setLocalVideo(boolean visible) {
		CallCardView callCardView = (CallCardView) getView();
		if (callCardView != null) {
			callCardView.setVideoSending(visible);
		}
	}

	/**
	 * Null calls and conferences are skipped, since a conference shows a fixed title instead of a
	 * contact.
	 */
	private void lookupContact(CallSession callSession, boolean isPrimary) {
		if (callSession == null || callSession.isConference()) {
			return;
		}
		startLookup(callSession, isPrimary);
	}

	private void startLookup(CallSession callSession, boolean isPrimary) {
		// The callback holds this presenter weakly, so a slow lookup does not keep a discarded
		// presenter alive. The slot flag travels with the callback.
		ContactInfoLoader contactInfoLoader = ContactInfoLoader.getInstance(
				context);
		contactInfoLoader.loadContactInfo(
				callSession,
				new LookupCallback(this, isPrimary));
	}

	/**
	 * Results are applied only if the call id still matches the call in the requested slot, so
	 * late lookups for a replaced call are dropped. The notification avatar is updated either way
	 * while the view is bound (unbinding forgets the context).
	 */
	private void onLookupResult(String callId, ContactInfoLoader.ContactInfo contact, boolean isPrimary) {
		boolean match = false;
		if (isPrimary && primaryCall != null &&
				TextUtils.equals(callId, primaryCall.getId())) {
			match = true;
		} else if (!isPrimary && secondaryCall != null &&
				TextUtils.equals(callId, secondaryCall.getId())) {
			match = true;
		}
		if (match) {
			setContact(contact, isPrimary);
		}
		if (contact.avatar != null && context != null) {
			Notifier.updateNotification(context, contact.avatar);
		}
	}

	private void setContact(ContactInfoLoader.ContactInfo contactInfo, boolean isPrimary) {
		if (isPrimary) {
			primaryContact = contactInfo;
			updateCallerInfo();
		} else {
			secondaryContact = contactInfo;
			updateSecondaryCallerInfo();
		}
	}

	private void updateSecondaryCallerInfo() {
		CallCardView view = (CallCardView) getView();
		if (view == null) {
			return;
		}
		// The secondary card never receives an avatar drawable. A conference passes true for the
		// photo flag and shows the conference title; a contact shows its name and the call's
		// remote number.
		if (secondaryCall == null) {
			view.setSecondaryInfo(
					false, null, false, null, false, false, null);
		} else if (secondaryCall.isConference()) {
			view.setSecondaryInfo(
					true,
					getConferenceTitle(),
					false,
					null,
					true,
					secondaryCall.isVideo(),
					null);
		} else if (secondaryContact != null) {
			String name = getDisplayName(secondaryContact);
			boolean isInContacts = name != null && name.equals(secondaryContact.number);
			String callNumber = secondaryCall.getRemoteNumber();
			view.setSecondaryInfo(
					true,
					name,
					isInContacts,
					secondaryContact.label,
					false,
					secondaryCall.isVideo(),
					callNumber);
		} else {
			view.setSecondaryInfo(
					false, null, false, null, false, false, null);
		}
	}

	/**
	 * Only a result with a photo for the current primary call changes the view. Secondary results
	 * are ignored here.
	 */
	private void onLookupComplete(String callId, ContactInfoLoader.ContactInfo contactInfo) {
		if (getView() == null) {
			return;
		}
		CallCardView callCardView = (CallCardView) getView();
		if (contactInfo.photo == null) {
			return;
		}
		if (primaryCall != null
				&& callId.equals(primaryCall.getId())) {
			callCardView.setPrimaryIcon(contactInfo.photo);
		}

	}

	/**
	 * A secondary slot is offered when more than one call exists, or when a conference is held and
	 * the chosen primary is not itself a conference.
	 */
	private boolean canShowSecondary(CallManager callManager, CallSession call) {
		boolean isConference = call != null && call.isConference();
		return callManager.getAllCalls().size() > 1
				|| (isConferenceOnHold() && !isConference);
	}

	/**
	 * Candidates are tried in a fixed priority: active, ringing, held, then dialing and pending
	 * only when newCall is false, then conference, then any call that is not ending. omit is
	 * skipped in each of these.
	 */
	private CallSession pickNextCall(CallManager callManager, CallSession omit,
			boolean newCall) {
		CallSession call = callManager.getActiveCall();
		// omit is compared by reference, so a different CallSession object for the same call would
		// not be skipped.
		if (call != null && call != omit) return call;

		call = callManager.getRingingCall();
		if (call != null && call != omit) return call;

		call = callManager.getOnHoldCall();
		if (call != null && call != omit) return call;

		if (!newCall) {
			call = callManager.getDialingCall();
			if (call != null && call != omit) return call;

			call = callManager.getPendingCall();
			if (call != null && call != omit) return call;
		}

		call = callManager.getConferenceCall();
		if (call != null && call != omit) return call;

		// The fallback walks every call in the manager's iteration order and takes the first one
		// that is not omitted and not terminal.
		for (CallSession any : callManager.getAllCalls()) {
			if (any != omit && !CallSession.isTerminalState(any.getState())) return any;
		}
		return null;
	}

	private boolean isConferenceOnHold() {
		CallItem conferenceCall = CallRegistry.getInstance().getConference();
		// Without a conference in the registry this reports false.
		return conferenceCall != null ? conferenceCall.isOnHold() : false;
	}

	/**
	 * True only for a terminal state or state 7, excluding 3 and 4, when the media state is not 3.
	 * Example: state 7 with media state 0 gives true; state 7 with media state 3 gives false.
	 */
	private boolean shouldHideState(CallSession call, int callState) {
		if (call == null) {
			return false;
		}
		boolean showCallState = (CallSession.isTerminalState(callState) || callState == 7)
				&& callState != 3
				&& callState != 4;
		if (!showCallState) {
			return false;
		}
		return call.getMediaState() != 3;
	}

	/**
	 * A contact without a name is shown by its number.
	 */
	private static String getDisplayName(ContactInfoLoader.ContactInfo contact) {
		return TextUtils.isEmpty(contact.name) ? contact.number : contact.name;
	}

	/**
	 * Examples: no call with a stored state of 1 gives false; no call with a stored state of 2
	 * gives true; a call in state 5 against a stored state of 2 gives true.
	 */
	private static boolean isStateChanged(CallSession call, int state) {
		return (call != null || state != 1) && (call == null || call.getState() != state);
	}

	/**
	 * Empty when the name already fell back to the number, so the number is not shown twice.
	 */
	private static String getDisplayNumber(ContactInfoLoader.ContactInfo contact) {
		return TextUtils.isEmpty(contact.name) ? "" : contact.number;
	}

	private void announceCallState(int oldUiState, int uiState) {

		// If accessibility's disabled or we have no context, do nothing.
		if (context == null) {
			return;
		}
		AccessibilityManager accessibilityManager =
				(AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager.isEnabled()) {
			// Only announce when the state has just changed to one of the announced states.
			boolean isAnnouncementNeeded =
					(oldUiState != 5 && uiState == 5) ||
					(oldUiState != 2 && uiState == 2);
			// Example: moving from ui state 3 to 5 announces; a repeated 5 does not.
			if (isAnnouncementNeeded && getView() != null) {
				((CallCardView) getView()).announceAccessibility();
			}
		}
	}

	/**
	 * Shows the dialog once per primary call. Without overlay permission the floating variant is
	 * used, with onFloatingChanged as its callback. A hidden activity queues the dialog, replacing
	 * anything already queued.
	 */
	private void showConferenceDialog() {
		InCallActivity inCallActivity = (InCallActivity) this.context;

		if (primaryCall != videoUpgradeCall) {
			videoUpgradeCall = primaryCall;
			ActionDialog dialog;
			if (!PermissionPolicyProvider.getInstance().canDrawOverlays(this.context)) {
				dialog = new ConferenceFloatingDialog(this.context, this::onFloatingChanged);
			} else {
				dialog = new ConferenceDialog(this.context);
			}
			if (inCallActivity.isVisible()) {
				dialog.show(inCallActivity.getSupportFragmentManager());
			} else {
				pendingDialog = dialog;
			}
		}
	}

	/**
	 * Floating asks the view to offer an audio switch, which needs a bound view. Leaving floating
	 * turns the speaker off using the stored context.
	 */
	private void onFloatingChanged(boolean isFloating) {
		if (isFloating) {
			((CallCardView) getView()).showSwitchAudio();
		} else {
			IncomingCallHandler.getInstance().disableSpeaker(context);
		}
	}

	private void showTransferRequestDialog(CallSession callSession) {
		InCallActivity inCallActivity = (InCallActivity) context;
		ActionDialog dialog = new TransferRequestDialog(callSession, context);
		// Shown at once if the activity is visible; otherwise it waits in pendingDialog for
		// onResume, unless onCallUpdated clears it first.
		if (inCallActivity.isVisible()) {
			dialog.show(inCallActivity.getSupportFragmentManager());
		} else {
			pendingDialog = dialog;
		}
	}

	/**
	 * Routes lookup results back by the slot fixed at creation. Found results go to onLookupResult
	 * and finished ones to onLookupComplete, and both are dropped once the presenter has been
	 * garbage collected.
	 */
	static class LookupCallback implements ContactInfoLoader.ContactInfoCallback {

		private final WeakReference<CallCardPresenter> presenterRef;
		/**
		 * Which slot the result fills: the primary or the secondary.
		 */
		private final boolean isPrimary;

		LookupCallback(CallCardPresenter presenter, boolean isPrimary) {
			this.presenterRef = new WeakReference<>(presenter);
			this.isPrimary = isPrimary;
		}

		@Override
		public void onLookupFound(String callId, ContactInfoLoader.ContactInfo contactInfo) {
			CallCardPresenter presenter = presenterRef.get();
			if (presenter != null) {
				presenter.onLookupResult(callId, contactInfo, isPrimary);
			}
		}

		@Override
		public void onLookupDone(String callId, ContactInfoLoader.ContactInfo contactInfo) {
			CallCardPresenter presenter = presenterRef.get();
			if (presenter != null) {
				presenter.onLookupComplete(callId, contactInfo);
			}
		}
	}

}
