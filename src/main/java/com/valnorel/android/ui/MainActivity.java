/*
 * MainActivity is the main dialer screen: a tabbed ListsFragment, a DialpadFragment that slides
 * in, a search overlay and a navigation drawer that shows the current account's registration
 * status. onCreate builds the views, and only when configuration is already loaded does
 * initDeferredSetup start MainViewModel, after a one-second SplashTask on a first launch.
 * Navigation events from the view model open login, privacy, what's-new, ad or main content
 * screens. Those screens share STARTUP_REQUEST_CODE and report back to the view model through
 * onActivityResult. The flags dialpadVisible, inSearchMode, searchQuery and stateSaved link the
 * dialpad, the search fragment and the floating action button, and fragment transactions are
 * skipped while stateSaved is set.
 */
package com.valnorel.android.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.valnorel.android.accounts.mwi.MwiAllMessagesInfoListener;
import com.valnorel.android.accounts.mwi.MwiFabButtonIndicator;
import com.valnorel.android.accounts.mwi.MwiManager;
import com.valnorel.android.billing.v3.ui.ComboSubscriptionAdActivity;
import com.valnorel.android.billing.v3.ui.PremiumFeaturesActivity;
import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;
import com.valnorel.android.context.ActionBroadcastReceiver;
import com.valnorel.android.context.database.model.AudioQualityDataParcel;
import com.valnorel.android.dialpad.DialpadFragment;
import com.valnorel.android.login.ui.PrivacyPolicyAndTermsActivity;
import com.valnorel.android.msg.ui.ComposeMessageActivity;
import com.valnorel.android.phone.ValnorelApp;
import com.valnorel.android.ui.accounts.AccountsActivity;
import com.valnorel.android.ui.login.LoginActivity;
import com.valnorel.android.ui.whatsnew.WhatsNewActivity;
import com.valnorel.android.widget.BackAwareEditText;
import com.valnorel.android.widget.MaterialRippleLayout;
import com.valnorel.android.widget.SearchEditTextLayout;
import com.zoiperpremium.android.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import valnorel.Account;
import valnorel.AccountException;
import valnorel.AccountListUtils;
import valnorel.AccountManager;
import valnorel.AccountsHelper;
import valnorel.AdScreenHelper;
import valnorel.AlarmsPermissionHelper;
import valnorel.Analytics;
import valnorel.AndroidVersion;
import valnorel.AnimUtils;
import valnorel.AnimationListenerAdapter;
import valnorel.AppActions;
import valnorel.PermissionPolicy;
import valnorel.PermissionPolicyProvider;
import valnorel.AudioProblemDialog;
import valnorel.BaseSearchFragment;
import valnorel.BaseTab;
import valnorel.CallFeatures;
import valnorel.CallLogSync;
import valnorel.ConfigFactory;
import valnorel.ContactsListFragment;
import valnorel.ContactsSync;
import valnorel.CoreAccount;
import valnorel.DebugFlags;
import valnorel.DialpadSearchFragment;
import valnorel.DialpadSearchFragmentHolder;
import valnorel.DoNotDisturbDialog;
import valnorel.DragDropController;
import valnorel.EntryListFragment;
import valnorel.ErrorCause;
import valnorel.FailedRegistrationNotice;
import valnorel.FavoritesTileAdapter;
import valnorel.FeatureRestrictions;
import valnorel.FloatingActionButtonController;
import valnorel.FontCache;
import valnorel.HandlerRegistry;
import valnorel.IntentDumper;
import valnorel.InvalidPushTokenUtils;
import valnorel.KeyboardUtils;
import valnorel.LifeCycleListener;
import valnorel.ListSearchFragmentHolder;
import valnorel.ListsFragment;
import valnorel.Logger;
import valnorel.MainViewModel;
import valnorel.MessageSync;
import valnorel.MissingPushTokenDialogController;
import valnorel.NavigationDrawerHelper;
import valnorel.OnDragDropListener;
import valnorel.OnListFragmentScrolledListener;
import valnorel.OnPhoneNumberPickerActionListener;
import valnorel.PermissionRequester;
import valnorel.PhoneNumberFormatter;
import valnorel.PhoneUtils;
import valnorel.PreferenceTracker;
import valnorel.PushServiceRegistry;
import valnorel.PushSettings;
import valnorel.PushTokenManager;
import valnorel.PushUtils;
import valnorel.RegistrationExpiryTask;
import valnorel.SearchBarController;
import valnorel.SearchFragmentHolder;
import valnorel.SearchResultsFragment;
import valnorel.SettingsNavigator;
import valnorel.StartupPrompt;
import valnorel.StartupTriggerList;
import valnorel.TabFactory;
import valnorel.ThemeFactory;
import valnorel.TimeUnitsKt;
import valnorel.TriggerList;
import valnorel.ViewUtils;
import valnorel.VoipContext;

public class MainActivity extends TransactionSafeActivity
        implements OnDragDropListener, OnListFragmentScrolledListener, OnPhoneNumberPickerActionListener,
        SearchResultsFragment.Listener, FavoritesTileAdapter.Listener,
        DrawerLayout.DrawerListener, ViewPager.OnPageChangeListener, DialpadFragment.HostInterface,
        DialpadFragment.OnDialpadQueryChangedListener, SearchBarController.Host, ContactsListFragment.Listener {
    /**
     * Static, so it is replaced each time an instance runs initDeferredSetup;
     * registerStatusListener hands it to HandlerRegistry, and it reaches the activity only through
     * a weak reference.
     */
    private static UiHandler uiHandler;
    private final ValnorelApp app = ValnorelApp.getInstance();
    private ActionBar actionBar;
    private DialpadFragment dialpadFragment;
    private Toolbar toolbar;
    /**
     * Account UI
     */
    private TextView accountNameView;
    /**
     * Text and colour are set by updateAccountStatus per registration status and cleared by
     * showNoAccount.
     */
    private TextView accountStatusView;
    private ImageButton accountsMenuButton;
    /**
     * Simple banner
     */
    private ViewFlipper bannerFlipper;
    /**
     * Search UI
     */
    private BackAwareEditText searchEditText;
    /**
     * Created in initViews only when the toolbar contains the search layout; it saves and restores
     * its own state alongside this activity's.
     */
    private SearchBarController searchController;
    private SearchFragmentHolder searchFragment;
    /**
     * Last text seen by SearchTextWatcher; "" on a fresh create, restored from saved state
     * otherwise, and kept in step with the search field.
     */
    private String searchQuery;
    /**
     * Set when a number is pushed into the dialpad so that the next text change rebuilds the
     * search fragment even if its type already matches; SearchTextWatcher clears it after one use.
     */
    private boolean forceSearchUpdate;
    private boolean inSearchMode;
    /**
     * Tracks whether this activity raised the soft keyboard, so onPause hides it and the value
     * survives recreation through saved state.
     */
    private boolean keyboardVisible;
    /**
     * True between onPause and onResume; while set, updateAccountStatus keeps the balance view
     * visible but does not ask it to load a balance.
     */
    private boolean paused = false;
    /**
     * Registered for storage read and write permission broadcasts in registerPermissionReceivers
     * and unregistered in onDestroy; an AccountException from restarting the stack log is only
     * logged.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AccountsHelper.onStoragePermissionChanged();
            if (ConfigFactory.getInstance().getBoolean(1303)) {
                try {
                    VoipContext.getInstance().startStackLogIfAllowed();
                } catch (AccountException e) {
                    Logger.log(TAG, e.getMessage());
                }
            }
        }
    };
    /**
     * Config index of the drawer item last tapped; it is opened only after the drawer finishes
     * closing, in onDrawerClosed.
     */
    private int pendingNavConfig;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Index of the previously selected tab while onTabSelectedCheck runs, since onPageSelected
     * updates it only after that check.
     */
    private int currentTab;
    /**
     * Read once in initViews; it picks the dialpad slide direction and keeps the FAB right-aligned
     * in getFabState.
     */
    private boolean isLandscape;
    /**
     * Set when drawer item 17 is opened; the next onResume recreates the activity, and the new
     * instance starts with it false.
     */
    private boolean recreateOnResume;
    private MainViewModel viewModel;

    /**
     * Set by a drawer menu tap and consumed in onDrawerClosed, which performs the navigation saved
     * in pendingNavConfig.
     */
    private boolean drawerCloseNavPending;

    private View navHeader;
    /**
     * Guards registerStatusListener so that opening the drawer repeatedly adds only one
     * registration.
     */
    private boolean statusListenerRegistered;
    private FrameLayout mainFrame;
    private ListView navList;
    private View mainContainer;
    private ImageButton fab;
    private FloatingActionButtonController fabController;
    private HandlerRegistry.Registration statusListener;
    private DrawerLayout drawerLayout;
    private TextView navFooter;
    private View splashView;
    private FinishReceiver finishReceiver;
    private BalanceTextView balanceView;
    /**
     * Receives onAccept on each resume and onDecline on each pause; null means nobody is
     * listening.
     */
    private LifeCycleListener lifeCycleListener;

    private ColorsChangedReceiver colorsReceiver;
    private ListsFragment listsFragment;
    private View fabContainer;

    /**
     * Kept so onDestroy can mark it cancelled and a later onResume can clear that mark again.
     */
    private SplashTask splashTask;

    /**
     * Set from saved state or by a show_dialpad intent; onResume consumes it and shows the dialpad
     * without animation, and onAttachFragment does not hide a restored dialpad while it is set.
     */
    private boolean showDialpadOnRestore;
    /**
     * Logical visibility, flipped at the start of showDialpad and hideDialpad before any slide
     * animation runs, so it can read true while the dialpad is still sliding in.
     */
    private boolean dialpadVisible;

    private Animation dialpadSlideIn;
    private Animation dialpadSlideOut;

    /**
     * Number to put into the dialpad the next time it is shown, if any.
     */
    private String pendingDialpadNumber;
    /**
     * True from onSaveInstanceState until the next onResume; methods that commit fragment
     * transactions return early while it is set, because committing after the state is saved
     * throws IllegalStateException.
     */
    private boolean stateSaved;
    /**
     * Set by the slide animation listeners for the duration of a show or hide;
     * onDialpadSpacerTouch ignores touches while it is set.
     */
    private boolean animating;
    /**
     * Cleared by applyStartupScreen so the preferred startup screen is applied once per activity
     * instance.
     */
    private boolean startupScreenPending = true;
    /**
     * Layout view used as the message-info listener; it is added to MwiManager in
     * initDeferredSetup, removed in onDestroy, and cast to MwiFabButtonIndicator to follow tab
     * changes.
     */
    private MwiAllMessagesInfoListener mwiListener;

    private static final String TAG = "MainActivity";

    private static final String LISTS_FRAGMENT_TAG = "ListsFragmentTag";
    private static final String DIALPAD_TAG = "dialpad";

    /**
     * Whether the splash delay has to run before the startup flow continues.
     */
    private static boolean firstLaunch = true;

    @Override
    public boolean isDialpadShown() {
        return dialpadVisible;
    }

    /**
     * Returns 0 until a DialpadFragment has been attached or created.
     */
    @Override
    public int getDialpadHeight() {
        return dialpadFragment != null ? dialpadFragment.getDialpadHeight() : 0;
    }

    /**
     * Rebuilds the drawer header from the current CoreAccount and its live session Account, looked
     * up by account id; a missing account or session falls back to showNoAccount.
     */
    public void updateAccountStatus() {
        CoreAccount account = AccountManager.getInstance().getCurrentAccount();

        if (account != null) {
            accountNameView.setText(AccountsHelper.formatName(account.getName()));

            Typeface font = FontCache.get(this, "fonts/Roboto-Light.ttf");
            accountNameView.setTypeface(font);

            // The session object holds the live registration state; the CoreAccount supplies only
            // the display name.
            Account accLibInfo = app.sessions.getAccount(account.getAccountId());
            if (accLibInfo != null) {
                switch (accLibInfo.getStatus()) {
                    case READY: {
                        // Only the ready colour comes from ThemeFactory; the other states read
                        // fixed colour resources.
                        accountStatusView.setTextColor(ThemeFactory.getInstance().getColor(R.color.user_ready));

                        accountStatusView.setText(R.string.status_ready);

                        String balanceUrl = accLibInfo.getBalanceUrl();
                        // The balance row is shown only for accounts that expose a balance URL;
                        // every other status hides it.
                        if (TextUtils.isEmpty(balanceUrl)) {
                            balanceView.setVisibility(View.GONE);
                        } else {
                            balanceView.setVisibility(View.VISIBLE);

                            if (!paused) {
                                balanceView.showBalance(accLibInfo);
                            }
                        }

                        break;
                    }
                    case NOT_REGISTERED: {
                        accountStatusView.setTextColor(ContextCompat.getColor(this, R.color.user_not_registered));
                        accountStatusView.setText(R.string.dialer_label_not_registered);

                        balanceView.setVisibility(View.GONE);

                        break;
                    }
                    case FAILED:
                    case DISCONNECTED: {
                        accountStatusView.setTextColor(ContextCompat.getColor(this, R.color.user_failed));

                        ErrorCause lastRegErrorInfo = accLibInfo.getLastRegistrationError();

                        // Stays empty when no registration error is recorded, so the text is then
                        // just the failure string.
                        String diagnoze = "";
                        if (lastRegErrorInfo != null) {
                            // For example, an error code of 403 turns the text into the failure
                            // string followed by " (403)".
                            diagnoze = " (" + String.valueOf(lastRegErrorInfo.getCode()) + ")";
                        }

                        String statusText = getText(R.string.status_register_failed).toString() + diagnoze;

                        accountStatusView.setText(statusText);

                        balanceView.setVisibility(View.GONE);

                        // When the current network type is not allowed, this message replaces the
                        // coded failure text.
                        if (!app.networkConnection.isNetworkAllowed()) {
                            accountStatusView.setText(R.string.wrong_wireless_network_type);
                        }

                        break;
                    }
                    case REGISTERING: {
                        accountStatusView.setTextColor(ContextCompat.getColor(this, R.color.user_registering));
                        accountStatusView.setText(R.string.status_registering);

                        balanceView.setVisibility(View.GONE);

                        break;
                    }
                }

                // Must follow the switch because it reads the status text just written; a status
                // the switch does not handle keeps whatever text was shown before.
                navHeader.setContentDescription(getString(R.string.content_description_nav_header, accLibInfo.getAccountName(), accountStatusView.getText()));
            } else {
                showNoAccount();
            }

        } else {
            showNoAccount();
        }
    }

    @Override
    public boolean isInSearchMode() {
        return inSearchMode;
    }

    @Override
    public boolean hasSearchText() {
        return !TextUtils.isEmpty(searchQuery);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean hasToolbar() {
        return (toolbar != null);
    }

    /**
     * onAccountsMenuClick calls this before flipping the selection, so the description set here
     * names the action the following tap will perform.
     */
    private void updateNavButtonDescription() {
        if (accountsMenuButton.isSelected()) {
            accountsMenuButton.setContentDescription(getString(R.string.content_description_nav_drawer_show_accounts_button));
        } else {
            accountsMenuButton.setContentDescription(getString(R.string.content_description_nav_drawer_hide_accounts_button));
        }
    }

    /**
     * Called from onAttachFragment, both for a new ListsFragment and for one restored by the
     * fragment manager.
     */
    private void bindListsFragment(Fragment fragment) {
        listsFragment = (ListsFragment) fragment;
        listsFragment.setOnPageChangeListener(this);
    }

    @Override
    public void onListFragmentScrollStateChange(int state) {
        // Starting a swipe between tabs closes the dialpad with animation but keeps its digits,
        // and hides the keyboard.
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
        {
            hideDialpad(true, false);
            KeyboardUtils.hideSoftKeyboard(mainFrame);
        }
    }

    /**
     * Moves the FAB in step with a swipe off the first page in portrait. In left-to-right layout
     * at position 0 the offset is passed as is; for example, a half swipe sends 0.5. In
     * right-to-left layout the check uses position 1 and sends 1 minus the offset. Any other
     * non-zero position pins the FAB at 1. In landscape, position 0 makes no call.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        boolean isRTL = false;

        if (AndroidVersion.supportsRtl()) {
            isRTL = ViewUtils.isRtl();
        }

        if (!isRTL && position == 0 && !isLandscape) {
            fabController.onPageScrolled(positionOffset);
        } else if (isRTL && position == 1 && !isLandscape) {
            fabController.onPageScrolled(1 - positionOffset);
        } else if (position != 0) {
            fabController.onPageScrolled(1f);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Runs while currentTab still holds the previous tab, which onTabSelectedCheck depends on.
        onTabSelectedCheck();

        currentTab = listsFragment.getCurrentTabIndex();

        BaseTab baseTab = listsFragment.getCurrentTab();

        // fab description
        baseTab.styleFab(this, fab);
        // Each tab styles the FAB and sets its accessibility text, since the FAB action differs
        // per tab.
        baseTab.setFabDescription(this, fab);

        ((MwiFabButtonIndicator)mwiListener).onTabSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDragStarted(int i, int j, PhoneFavoriteSquareTileView v) {
        // Marks the lists fragment as dragging while a favourite tile is being moved;
        // onDragFinished clears it.
        listsFragment.setDragging(true);
    }

    @Override
    public void onDragHovered(int i, int j, PhoneFavoriteSquareTileView v) {
    }

    @Override
    public void onDragFinished(int i, int j) {
        listsFragment.setDragging(false);
    }

    @Override
    public void setDragDropController(DragDropController dragdroplistener) {
        listsFragment.getFavoritesFragment().setDragDropController(dragdroplistener);
    }

    @Override
    public void onPickPhoneNumberAction(Uri uri) {
        PhoneNumberInteraction.startInteraction(this, uri);
    }

    /**
     * Sends the call request as a local broadcast to ActionBroadcastReceiver, with fixed analytics
     * action and label strings; a null number is sent as "".
     */
    @Override
    public void onCallNumberDirectly(String number) {
        final Context activity = this;

        final String action = "A Dial Event";
        final String label = "A Dial from Contacts";

        if (number == null) {
            number = "";
        }

        Intent call = ActionBroadcastReceiver.getCallIntent(activity, number, action, label);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(call);
    }

    @Override
    public boolean onDialpadSpacerTouch() {
        // Consumes the touch only when the dialpad search is showing no results and no slide is
        // running; the dialpad is then hidden with animation and its digits cleared.
        if (searchFragment != null
                && searchFragment.getFragment() instanceof DialpadSearchFragment
                && !((DialpadSearchFragment) searchFragment.getFragment()).hasResults()
                && !animating) {
            hideDialpad(true, true);
            return true;
        }

        return false;
    }

    @Override
    public void onDialpadQueryChanged(final String number) {
        // The raw digits go to the dialpad search, while the search field gets the formatted form.
        if (searchFragment != null && searchFragment.getFragment() instanceof DialpadSearchFragment) {
            ((DialpadSearchFragment) searchFragment.getFragment()).setDialpadQuery(number);
        }

        String inputNumber = PhoneNumberFormatter.format(number, PhoneNumberFormatter.DIALPAD_FORMAT);
        // The comparison avoids writing identical text back into the field, which would fire
        // SearchTextWatcher again; the field is updated only while the dialpad fragment is
        // visible.
        if (!TextUtils.equals(searchEditText.getText(), inputNumber) && null != dialpadFragment && dialpadFragment.isVisible()) {
            searchEditText.setText(inputNumber);
        }
    }

    /**
     * Restores the FAB dial icon and label, snaps the FAB to the alignment from getFabState, then
     * scales it in over 300 ms.
     */
    public void setupFab() {
        final Resources res = getResources();

        fabController.setIcon(ContextCompat.getDrawable(this, R.drawable.fab_ic_dial),
                res.getString(R.string.action_menu_dialpad_button));

        fabController.setState(getFabState(), false);
        fabController.scaleIn(300);
    }

    public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The banner advances and starts cycling only while the drawer is open; onDrawerClosed
        // stops it.
        if (bannerFlipper != null) {
            bannerFlipper.showNext();
            bannerFlipper.startFlipping();
        }

        // Account status is pushed to uiHandler only while the drawer is open; onDrawerClosed
        // unregisters it.
        registerStatusListener();
    }

    @Override
    public void onDrawerClosed(final View drawerView) {
        if (drawerCloseNavPending) {
            // Navigation waits until here so the drawer has closed before the target screen opens.
            SettingsNavigator.openItem(this, pendingNavConfig);

            if (pendingNavConfig == 17) {
                recreateOnResume = true;
            }

            drawerCloseNavPending = false;
        }

        if (bannerFlipper != null) {
            bannerFlipper.stopFlipping();
        }

        // Reopening the drawer always starts from the menu list, not the account list, with the
        // accounts footer removed.
        if (accountsMenuButton != null) {
            accountsMenuButton.setSelected(false);
            NavigationDrawerHelper.showMenu(this, navList);
            navList.removeFooterView(navFooter);
        }

        unregisterStatusListener();

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Refreshes the header as soon as the drawer starts settling open or closed, before any
        // status message arrives.
        if (newState == DrawerLayout.STATE_SETTLING) {
            updateAccountStatus();
        }
    }

    @Override
    public void onListDataChanged() {
    }

    @Override
    public void showDialpadWithNumber(String number) {
        // Consumed and cleared by showDialpad; forceSearchUpdate makes the resulting text change
        // rebuild the search fragment.
        pendingDialpadNumber = number;
        forceSearchUpdate = true;
        showDialpad(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onCreate start");
        }

        ValnorelApp.getInstance().enableOptionalFeatures();
        // When configuration is not loaded yet, the views are still built, but onStart and
        // onResume return early and the deferred setup never runs for this instance.
        this.initialized = ConfigFactory.getInstance().isLoaded();

        initViews(savedInstanceState);

        if (initialized) {
            initDeferredSetup();
        }

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onCreate finish");
        }
    }

    private boolean initialized = false;

    /**
     * Work in this method depends on initDeferredSetup having run, which is why it returns early
     * when the instance was not initialized.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onResume start");
        }

        if (!initialized) {
            return;
        }

        if (recreateOnResume) {
            recreate();
        }

        // Fragment transactions are allowed again from here on, so this is cleared before
        // showDialpad is attempted below.
        stateSaved = false;

        paused = false;

        TriggerList triggerList = new TriggerList();
        triggerList.trigger(this);

        // The push token is refreshed on every resume, using the token stored in PushSettings.
        PushTokenManager tokenManager = PushTokenManager.create(ValnorelApp.getContext(), PushSettings.getInstance().getToken());
        tokenManager.refresh();

        fabController.setState(getFabState(), false);

        // Restores a dialpad that was open before recreation, or one asked for by onNewIntent,
        // without animation; the flag is then cleared so it does not reopen on later resumes.
        if (showDialpadOnRestore) {
            showDialpad(false);
            showDialpadOnRestore = false;
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onAccept();
        }

        // When config flag 2101 is off, a running push service is stopped on each resume.
        if (!ConfigFactory.getInstance().getBoolean(2101)) {
            if (PushServiceRegistry.getInstance().isStarted()) {
                PushServiceRegistry.getInstance().stop();
            }
        }

        if (PreferenceTracker.isNavigationChanged()) {
            PreferenceTracker.setNavigationChanged(false);
            NavigationDrawerHelper.showMenu(this, navList);
            navList.removeFooterView(navFooter);
        }

        // Covers the case where the activity comes back with the drawer already open, since
        // onDrawerOpened will not fire again.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {

            updateAccountStatus();
            registerStatusListener();
        }

        // Hides the banner once it no longer applies, for example after a license is acquired, and
        // restarts cycling when the drawer is open.
        if (!shouldShowBanner() && bannerFlipper != null) {
            hideBanner();
        } else if (drawerLayout.isDrawerOpen(Gravity.START) && shouldShowBanner()) {
            if (bannerFlipper != null) {
                bannerFlipper.showNext();
                bannerFlipper.startFlipping();
            }
        }

        // qr code
        ImageView qrIcon = findViewById(R.id.action_bar_qr_icon);
        if (qrIcon != null) {
            qrIcon.setOnClickListener(this::onQrClick);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        //if log in has been paused, onResume will check which log in started and show it again
        if (sharedPref.getBoolean("login_paused", false)) {
            // Reopens the login flow that was interrupted. A login started from the accounts list
            // reopens AccountsActivity, one started from the drawer reopens login with back
            // navigation, and if neither flag is set login opens without back navigation. If both
            // flags are set, both screens are started.
            boolean loginFromList = sharedPref.getBoolean("login_started_from_accounts_list", false);

            if (loginFromList) {
                Intent intent = new Intent(this, AccountsActivity.class);
                startActivity(intent);
            }

            boolean loginFromNavDrawer = sharedPref.getBoolean("login_started_from_navigation_drawer", false);

            if (loginFromNavDrawer) {
                showLogin(true);
            }

            if (!loginFromNavDrawer && !loginFromList) {
                showLogin(false);
            }
        }

        // Undoes the cancel mark left by an onDestroy of this same instance, so a splash task
        // still pending can start the view model.
        if (splashTask != null) {
            splashTask.cancelled = false;
        }

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("show_conversation_list")) {
            int tabIndex = TabFactory.getIndexForId(104);

            // switch to the conversations tab
            listsFragment.showTab(tabIndex);

            // Extras are removed after use so that later resumes of the same intent do not switch
            // tabs again.
            intent.removeExtra("show_conversation_list");
        }

        if (intent != null) {
            handleTabIntent(intent);
        }

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onResume finish");
        }

        NavigationDrawerHelper.refresh(navList);

        // After recreation in search mode, the drawer indicator stays disabled and the tab lists
        // stay faded out behind the search results.
        if (inSearchMode) {
            drawerToggle.setDrawerIndicatorEnabled(false);

            animateListsAlpha(true);
            listsFragment.setUserVisibleHint(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!initialized) {
            return;
        }

        // Sync helpers start on every onStart, but only in an instance whose configuration was
        // loaded at creation.
        ContactsSync.init(getApplicationContext());

        CallLogSync.schedule();

        MessageSync.init(getApplicationContext());
    }

    // Called by Android if the state of this activity needs to be restored.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_QUERY, searchQuery);
        outState.putInt(SEARCH_TYPE, searchType);
        outState.putBoolean(IS_IN_SEARCH_MODE, inSearchMode);
        // The search fragment's tag is stored only while searching; initViews uses it to find the
        // same fragment through SearchFragmentHolder.restore.
        if (inSearchMode && searchFragment != null) {
            outState.putString(SEARCH_TYPE_TAG, searchFragment.getTag());
        }

        outState.putBoolean(IS_KEYBOARD_VISIBLE, keyboardVisible);
        outState.putBoolean(IS_DIALPAD_SHOWN, dialpadVisible);

        searchController.saveInstanceState(outState);

        // Set last; onResume clears it, and until then methods that commit fragment transactions
        // do nothing.
        stateSaved = true;
    }

    /**
     * Only written to and read back from saved state within this class.
     */
    private int searchType;
    private static final String SEARCH_QUERY = "search_query";
    private static final String SEARCH_TYPE = "search_type";
    private static final String IS_IN_SEARCH_MODE = "is_in_search_mode";
    private static final String IS_DIALPAD_SHOWN = "is_dialpad_shown";
    private static final String IS_KEYBOARD_VISIBLE = "is_keyboard_visible";

    private static final String SEARCH_TYPE_TAG = "search_type_tag";

    /**
     * Runs once per activity instance. The default is the first entry of the values array; tabs
     * are selected by their id's position, as tabs hidden by config move the others.
     */
    private void applyStartupScreen()
    {
        if (!startupScreenPending) {
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Values are compared case-insensitively in separate checks; a value that matches none of
        // them leaves the current tab unchanged but still uses up the one-time flag.
        String startupScreen = sharedPref.getString(getString(R.string.pref_key_startup_screen),
                getResources().getStringArray(R.array.pref_select_startup_screen_values)[0]);

        if (startupScreen != null) {
            if (startupScreen.equalsIgnoreCase("favorites")) {
                listsFragment.selectTab(TabFactory.getIndexForId(101));
            }

            if (startupScreen.equalsIgnoreCase("calllog")) {
                listsFragment.selectTab(TabFactory.getIndexForId(102));
            }

            if (startupScreen.equalsIgnoreCase("allcontacts")) {
                listsFragment.selectTab(TabFactory.getIndexForId(103));
            }

            if (startupScreen.equalsIgnoreCase("conversations")) {
                listsFragment.selectTab(TabFactory.getIndexForId(104));
            }

            if (startupScreen.equalsIgnoreCase("dialpad")) {
                showDialpad(true);
            }

            if (startupScreen.equalsIgnoreCase("new_message")) {
                // Opens the compose screen with 0L as its argument, on top of this activity.
                startActivity(ComposeMessageActivity.createIntent(this, 0L));
            }
        }

        startupScreenPending = false;
    }

    private void initViews(Bundle savedInstanceState) {
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #1");
        }

        // Must come before every findViewById below; the action bar is then hidden until
        // showMainContent reveals it.
        setContentView(R.layout.activity_main);

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #2");
        }

        //setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar_id);
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #3");
        }

        //setup custom action bar view
        SearchEditTextLayout actionBarLayout = null;
        if (this.toolbar != null) {
            actionBarLayout = this.toolbar.findViewById(R.id.action_bar_top_container_id);
        }

        if (actionBarLayout != null) {
            View collapsedActionBarId = actionBarLayout.findViewById(R.id.action_bar_top_collapsed_id);
            collapsedActionBarId.setOnClickListener(this::onSearchHeaderClick);

            actionBarLayout.setOnBackButtonClickedListener(this::onBackPressed);

            searchEditText = actionBarLayout.findViewById(R.id.search_view_id);

            searchEditText.addTextChangedListener(new SearchTextWatcher());
            searchEditText.setOnClickListener(this::onSearchClick);
            // Pressing back in the search field also closes the keyboard, so the flag is cleared
            // to keep onPause from hiding it again.
            searchEditText.setBackPressedListener(text -> keyboardVisible = false);

            searchController = new SearchBarController(this, actionBarLayout);
        }

        navHeader = findViewById(R.id.navigation_header_main);
        mainFrame = findViewById(R.id.main_activity_frame_id);
        mainContainer = findViewById(R.id.main_container);

        splashView = findViewById(R.id.splash_id);

        /* setup menu fab */
        fab = findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setOnClickListener(this::onFabClick);
        }

        drawerLayout = findViewById(R.id.drawer_layout_id);
        navList = findViewById(R.id.navigation_list_id);

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #4");
        }

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #5");
        }

        // The drawer list has two modes: when the accounts button is not selected, rows are menu
        // items whose config index is acted on once the drawer has closed; otherwise rows are
        // accounts to switch to.
        navList.setOnItemClickListener((parent, view, position, id) -> {
            if (!accountsMenuButton.isSelected()) {
                // handle nav item
                Map<String, String> mapData = (Map<String, String>) navList.getItemAtPosition(position);
                String configIndexStr = mapData.get("configIndex");

                if (configIndexStr != null) {
                    pendingNavConfig = Integer.valueOf(configIndexStr);
                }

                drawerCloseNavPending = true;
                drawerLayout.closeDrawers();
            } else {
                // In account mode the tapped position indexes the filtered account list; a
                // position past its end, such as a footer row, does nothing.
                final List<CoreAccount> listAll = AccountListUtils.filter(AccountManager.getInstance().getAccounts());

                if (listAll != null) {
                    if (position >= listAll.size()) {
                        return;
                    }
                }

                CoreAccount coreAccount = null;
                Account accLibAccount = null;

                if (listAll != null) {
                    coreAccount = listAll.get(position);
                    accLibAccount = app.sessions.getAccount(coreAccount.getAccountId());
                }

                if (accLibAccount == null) {
                    return;
                }

                // Restricted accounts show a notice and are never made current.
                if (FeatureRestrictions.isRestricted(coreAccount)) {
                    KeyboardUtils.showRestrictedAccountNotice(this);
                    return;
                }

                // check if we can switch
                if (app.sessions.getUsableAccount(accLibAccount.getKey()) != null) {
                    app.accounts.setCurrentAccount(coreAccount);
                    updateAccountStatus();
                }

                // update UI
                ArrayAdapter<CoreAccount> adapter = (ArrayAdapter<CoreAccount>) ((HeaderViewListAdapter) navList.getAdapter()).getWrappedAdapter();
                adapter.notifyDataSetChanged();
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);
        // Both the toggle and this activity listen for drawer events; syncState then matches the
        // hamburger icon to the drawer's current state.
        drawerLayout.addDrawerListener(this);

        drawerToggle.syncState();

        // From Lollipop the FAB uses its drawable background; older versions wrap it in a
        // MaterialRippleLayout and make its own background transparent.
        if (AndroidVersion.hasLollipop()) {
            final Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.floating_action_button);
            setFabBackground(fab, drawable);
        } else {
            final int rippleColor = ContextCompat.getColor(MainActivity.this, R.color.floating_action_button_ripple_color);

            MaterialRippleLayout.on(fab)
                        .rippleColor(rippleColor)
                        .rippleAlpha(0.2f)
                        .rippleOverlay(true)
                        .rippleHover(false)
                        .create();

            setFabTransparent();
        }

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #6");
        }

        fabContainer = findViewById(R.id.floating_action_button_container);
        fabController = new FloatingActionButtonController(this, fabContainer, fab);

        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The FAB controller needs the frame width, which is only known after the first layout.
        // The listener removes itself so it runs once, using the removal call suited to the API
        // level.
        fabContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver viewTreeObserver = fabContainer.getViewTreeObserver();
                if (!viewTreeObserver.isAlive()) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }

                int frameWidth = mainFrame.getWidth();
                fabController.setScreenWidth(frameWidth);

                fabController.setState(getFabState(), false);
            }
        });

        finishReceiver = new FinishReceiver();
        // Registered for the app's exit action and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(AppActions.exitAction());
        registerReceiver(finishReceiver, intentFilter);

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #7");
        }

        // On a fresh start the ListsFragment is added here; after recreation the fragment manager
        // restores it and onAttachFragment binds it.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            ListsFragment listsFragment = new ListsFragment();
            fragmentTransaction.add(R.id.main_frame, listsFragment, LISTS_FRAGMENT_TAG);
            fragmentTransaction.commit();

            searchQuery = "";
        } else {
            searchQuery = savedInstanceState.getString(SEARCH_QUERY);
            searchType = savedInstanceState.getInt(SEARCH_TYPE);
            inSearchMode = savedInstanceState.getBoolean(IS_IN_SEARCH_MODE);

            if (inSearchMode) {
                String searchType = savedInstanceState.getString(SEARCH_TYPE_TAG);
                if (searchType != null) {
                    // Without a saved tag, inSearchMode is restored but searchFragment stays null.
                    searchFragment = SearchFragmentHolder.restore(getSupportFragmentManager(), searchType);
                }
            }

            keyboardVisible = savedInstanceState.getBoolean(IS_KEYBOARD_VISIBLE);
            // The dialpad is not shown here; onResume shows it from this flag once transactions
            // are allowed.
            showDialpadOnRestore = savedInstanceState.getBoolean(IS_DIALPAD_SHOWN);
            searchController.restoreInstanceState(savedInstanceState);
        }

        // In landscape the dialpad slides in from the right, in portrait from the bottom.
        if (isLandscape) {
            dialpadSlideIn = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_right);
            dialpadSlideOut = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_right);
        } else {
            dialpadSlideIn = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
            dialpadSlideOut = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);
        }

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #8");
        }

        dialpadSlideIn.setInterpolator(AnimUtils.EASE_IN);
        dialpadSlideOut.setInterpolator(AnimUtils.EASE_OUT);
        // The listeners keep animating current and finish the show or hide when each slide ends.
        dialpadSlideIn.setAnimationListener(new ShowAnimationListener());
        dialpadSlideOut.setAnimationListener(new HideAnimationListener());

        // Observed with this activity as lifecycle owner, so navigation steps arrive only while it
        // is active.
        viewModel.getNavigationEvent().observe(this, this::onNavigationEvent);

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #9");
        }

        //setup account name and status
        accountNameView = findViewById(R.id.account_name_id);

        if (accountNameView != null) {
            accountNameView.setOnClickListener(this::onAccountNameClick);
        }

        accountStatusView = findViewById(R.id.account_status_id);

        balanceView = findViewById(R.id.balance_view);

        if (DebugFlags.isVerbose()) {
            Logger.log(TAG, "onCreate - #10");
        }

        currentTab = 0;

        IntentFilter filter = new IntentFilter("com.valnorel.android.util.themeframework.ColorsChanged");
        colorsReceiver = new ColorsChangedReceiver();
        registerReceiver(colorsReceiver, filter);

        accountsMenuButton = findViewById(R.id.nav_drawer_accounts_menu);

        accountsMenuButton.setOnClickListener(this::onAccountsMenuClick);

        // The voicemail indicator view in the layout also serves as the listener for message-info
        // updates.
        mwiListener = (MwiAllMessagesInfoListener) findViewById(R.id.fab_button_voicemail_indicator);

        registerPermissionReceivers();
    }

    /**
     * Toggles the drawer between the menu list and the account list. The footer is added only
     * while accounts are listed, and the selected state records which list is showing.
     */
    private void onAccountsMenuClick(View v) {
        final boolean isAccountsMenuShown = accountsMenuButton.isSelected();

        updateNavButtonDescription();

        if (isAccountsMenuShown) {
            NavigationDrawerHelper.showMenu(this, navList);
            navList.removeFooterView(navFooter);
        } else {
            navList.addFooterView(navFooter);

            NavigationDrawerHelper.showAccounts(this, navList, drawerLayout);
        }

        accountsMenuButton.setSelected(!isAccountsMenuShown);
    }

    /**
     * The current tab handles the tap first; only when it declines does the FAB open the dialpad,
     * and never when the dialpad is already open.
     */
    private void onFabClick(View view) {
        BaseTab tab = listsFragment.getCurrentTab();

        if (tab.onFabClick()) {
            return;
        }

        if (!dialpadVisible) {
            showDialpad(true);
        }
    }

    private void onSearchClick(View view) {
        keyboardVisible = true;
        showKeyboard();
    }

    private void onAccountNameClick(View v) {
        updateNavButtonDescription();
    }

    /**
     * Runs once per instance, after configuration is known to be loaded. The handler is created
     * before any status registration so the drawer listener has a target.
     */
    private void initDeferredSetup() {
        // init handler
        uiHandler = new UiHandler(this);

        // navigation drawer
        NavigationDrawerHelper.showMenu(this, navList);
        navFooter = NavigationDrawerHelper.createFooter(this);

        // The one-second splash runs only on the first launch in this process; afterwards the view
        // model starts at once.
        if (firstLaunch) {
            splashTask = new SplashTask(viewModel);
            splashTask.execute();
        } else {
            viewModel.start();
        }

        // The intent that started the activity may already carry an audio-problem report.
        handleAudioIntent(getIntent());

        // The banner view is looked up and set up only when a banner applies; otherwise
        // bannerFlipper stays null, and the code that uses it checks for that.
        if (shouldShowBanner()) {
            bannerFlipper = findViewById(R.id.viewFlipper);
            if (bannerFlipper != null) {
                bannerFlipper.setOnClickListener(this::onBannerClick);
            }

            setupBannerFlipper();
        }

        MwiManager.getInstance().addAllMessagesListener(mwiListener);

        PushUtils.clearExitOnNoCallsPush(app.getPrefs());
    }

    private void onBannerClick(View v) {
        Intent intent = new Intent(this, PremiumFeaturesActivity.class);
        startActivity(intent);
        drawerLayout.closeDrawers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onDestroy");
        }

        // Mirrors the registrations made in initViews and initDeferredSetup.
        unregisterReceiver(finishReceiver);
        unregisterReceiver(colorsReceiver);
        unregisterStatusListener();

        // Stops the pending splash task from starting the view model; it also leaves firstLaunch
        // set, so the next instance shows the splash again.
        if (splashTask != null) {
            splashTask.cancelled = true;
        }

        MwiManager.getInstance().removeAllMessagesListener(mwiListener);

        PermissionRequester.unregisterPermissionReceiver(this, permissionReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        }

        if (DebugFlags.isVerbose()) {
            IntentDumper.dump(data);
        }

        // Every startup screen uses STARTUP_REQUEST_CODE, so the result code alone says what
        // happened.
        switch (requestCode) {
            case STARTUP_REQUEST_CODE: {
                switch (resultCode) {
                    // 701 reports success to the view model. 702 exits the app only when no
                    // accounts exist, and with accounts it does nothing. Any other result counts
                    // as a failure.
                    case 701:
                        viewModel.onSuccess();
                        break;
                    case 702:
                        final int nAccounts = AccountManager.getInstance().getAccounts().size();
                        if (nAccounts > 0) {
                            break;
                        }
                        PhoneUtils.exitApp();
                        finish();
                        break;
                    default:
                        viewModel.onFailure();
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onPause");
        }

        // If the user leaves while the dialpad is still sliding out, the hide is finished now,
        // before super.onPause, so the dialpad is not left half visible.
        if (dialpadSlideOut.hasStarted() && !dialpadSlideOut.hasEnded()) {
            // dialpad hide animation was not completed before user left the activity
            // make sure dialpad and listsFragment are in a correct visible and scroll state
            onDialpadHideEnd();
        }

        super.onPause();

        if (keyboardVisible) {
            hideKeyboard();
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onDecline();
        }

        paused = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onNewIntent start");
        }

        handleTabIntent(intent);

        // A report of a misconfigured registration expiry runs RegistrationExpiryTask right away,
        // using this intent.
        if (intent.hasExtra("MALCONFIGURED_REGISTRATION_EXPIRY")) {
            new RegistrationExpiryTask(this, intent).run();
        }

        if (intent.hasExtra("failed_info")) {
            FailedRegistrationNotice.show(this);
        }

        if (DebugFlags.isEnabled()) {
            Logger.log(TAG, "onNewIntent finish");
        }

        // The dialpad request is only recorded here; onResume, which follows, shows it with the
        // given number, and the extras are removed so it happens once.
        if (intent.hasExtra("show_dialpad")) {
            pendingDialpadNumber = intent.getStringExtra("dialpad_number");
            showDialpadOnRestore = true;
            forceSearchUpdate = true;
            intent.removeExtra("show_dialpad");
            intent.removeExtra("dialpad_number");
        }

        handleAudioIntent(intent);

        // The extra must be present and true for the app to exit; false is ignored.
        if (intent.hasExtra("exit_valnorel")) {
            boolean exitValnorel = intent.getBooleanExtra("exit_valnorel", false);

            if (exitValnorel) {
                PhoneUtils.exitApp();
                finish();
            }
        }

        viewModel.onNewIntent();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof DialpadFragment) {
            dialpadFragment = (DialpadFragment) fragment;
            // A DialpadFragment restored by the fragment manager would otherwise appear, so it is
            // hidden unless it should be showing.
            if (!dialpadVisible && !showDialpadOnRestore) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(dialpadFragment);
                fragmentTransaction.commit();
            }
            // A new listener is attached on every attach, so the slide callbacks always reach this
            // activity instance.
            dialpadFragment.setOnDialpadStateListener(new DialpadListener());
        } else if (fragment instanceof DialpadSearchFragment) {
            ((DialpadSearchFragment) fragment).setListener(this);
        } else if (fragment instanceof SearchResultsFragment) {
            ((EntryListFragment) fragment).setListener(this);
        } else if (fragment instanceof ListsFragment) {
            bindListsFragment(fragment);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        final Bundle bundle = new Bundle();

        // Each result becomes an analytics entry keyed by the permission name without its prefix;
        // for example, android.permission.READ_PHONE_STATE granted becomes READ_PHONE_STATE =
        // "granted".
        for (int i = 0; i < permissions.length; ++i) {
            bundle.putString(permissions[i].replace("android.permission.", ""),
                    (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));

            // Of the permissions in the result, only a granted write-storage permission is passed
            // on to PermissionRequester.
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.onPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        Analytics.logEvent(this, "permission_result", bundle);

        Logger.log(TAG, "onRequestPermissionsResult");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back presses after the state has been saved are ignored, since handling them would
        // commit fragment transactions.
        if (stateSaved) {
            return;
        }

        // Back is handled in order: an open dialpad first, then search mode, then an open drawer,
        // and only then the default behaviour.
        if (dialpadVisible) {
            // with a search query, close search only when the dialpad search shows no results;
            // without one, close search as well
            if (!TextUtils.isEmpty(searchQuery)) {
                if (null != searchFragment && searchFragment.getFragment() instanceof DialpadSearchFragment) {
                    final DialpadSearchFragment dialpadSearchFragment = (DialpadSearchFragment) searchFragment.getFragment();

                    if (dialpadSearchFragment.isVisible()) {
                        if (dialpadSearchFragment.getListView().getCount() == 0) {
                            closeSearch();
                        }
                    }
                }
            } else {
                closeSearch();
            }

            hideDialpad(true, false);
        } else if (isInSearchMode()) {
                closeSearch();
                KeyboardUtils.hideSoftKeyboard(mainFrame);
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    private void handleTabIntent(Intent intent) {
        if (intent.hasExtra("EXTRA_SHOW_TAB")) {
            // The default applies when the extra is present but holds no int; an index past the
            // tab count is ignored, and the extra is removed either way.
            int defaultTabIdx = TabFactory.getIndexForId(101);
            int tabIdx = intent.getIntExtra("EXTRA_SHOW_TAB", defaultTabIdx);
            if (tabIdx < listsFragment.getTabCount()) {
                listsFragment.showTab(tabIdx);
            }

            intent.removeExtra("EXTRA_SHOW_TAB");
        }
    }

    /**
     * Collects the permissions of the storage and phone policies that are not yet granted and asks
     * for them together; each policy is told a request was made only when something was asked for.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            PermissionPolicy storagePolicy = PermissionPolicyProvider.getStoragePolicy();
            PermissionPolicy phonePolicy = PermissionPolicyProvider.getPhonePolicy();

            if (!storagePolicy.isGranted(this)) {
                Collections.addAll(permissions, storagePolicy.getPermissions());
            }

            if (!phonePolicy.isGranted(this)) {
                Collections.addAll(permissions, phonePolicy.getPermissions());
            }

            if (!permissions.isEmpty()) {
                String[] permArr = permissions.toArray(new String[0]);
                requestPermissions(permArr, 20);

                storagePolicy.onPermissionsRequested();
                phonePolicy.onPermissionsRequested();
            }
        }
    }

    /**
     * Called only on Android M and later from showMainContent, which the notification policy
     * access check requires.
     */
    private void checkNotificationPolicyAccess() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null)
            return;

        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            if (DoNotDisturbDialog.shouldShow(this)) {
                final DoNotDisturbDialog dndDialog = new DoNotDisturbDialog(this);
                dndDialog.show(getSupportFragmentManager());
            }
        }
    }

    private void handleAudioIntent(Intent intent) {
        // Only when config flag 1602 is on. A missing-audio report wins over a bad-audio report,
        // and the bad-audio dialog needs both the flag extra and the values extra.
        if (ConfigFactory.getInstance().getBoolean(1602)) {
            if (intent.hasExtra("missing_audio")) {
                showMissingAudioDialog();
            } else if (intent.hasExtra("bad_audio") && intent.hasExtra("bad_audio_values")) {
                showBadAudioDialog(intent.getParcelableExtra("bad_audio_values"));
            }
        }
    }

    private void showBadAudioDialog(AudioQualityDataParcel values) {
        final AudioProblemDialog dialog = new AudioProblemDialog();

        final String title = getString(R.string.bad_audio_dialog_title);
        final double duration = TimeUnitsKt.tenthsToSeconds(values.getDuration());
        final double avails = TimeUnitsKt.tenthsToSeconds(values.getLossDuration());
        // Duration and loss duration are converted from tenths of a second before formatting; the
        // loss count is inserted unchanged.
        final String message = getString(R.string.bad_audio_quality_dialog_msg, duration, values.getLossCount(), avails);

        dialog.setContent(this, title, message);
        dialog.setBadAudio(true);
        dialog.show(getSupportFragmentManager());
    }

    private void showMissingAudioDialog() {
        final AudioProblemDialog dialog = new AudioProblemDialog();

        final String title = getString(R.string.missing_aduio_dialog_title);
        final String message = getString(R.string.missing_aduio_dialog_msg);

        dialog.setContent(this, title, message);
        dialog.setBadAudio(false);
        dialog.show(getSupportFragmentManager());
    }

    private void showWhatsNew() {
        Intent intent = new Intent(this, WhatsNewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Like the other startup screens, it uses STARTUP_REQUEST_CODE so its result goes back to
        // the view model, and REORDER_TO_FRONT brings back an existing instance instead of
        // stacking a new one.
        startActivityForResult(intent, STARTUP_REQUEST_CODE);
    }

    private void showLogin(boolean showBackNavigation) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Tells LoginActivity whether to offer back navigation; a drawer-started login resumed in
        // onResume passes true.
        intent.putExtra(EXTRA_SHOW_BACK_NAVIGATION, showBackNavigation);
        startActivityForResult(intent, STARTUP_REQUEST_CODE);
    }

    /**
     * Shared by the login, privacy, what's-new and subscription ad screens, and closed as a group
     * by FinishReceiver.
     */
    private static final int STARTUP_REQUEST_CODE = 700;

    private static final String EXTRA_SHOW_BACK_NAVIGATION = "extra_show_back_navigation";

    /**
     * Navigation step 1: leaves the full-screen splash, reveals the lists, FAB and action bar,
     * then runs the startup checks and prompts.
     */
    private void showMainContent() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        mainContainer.setVisibility(View.VISIBLE);
        fabContainer.setVisibility(View.VISIBLE);
        splashView.setVisibility(View.GONE);

        actionBar.show();

        StartupTriggerList task = new StartupTriggerList();
        task.trigger(this);

        if (StartupPrompt.shouldShow()) {
            StartupPrompt.show(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The first-run permission request happens once, recorded in preferences, and only
            // when neither permission has a rationale pending.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                SharedPreferences prefs = ValnorelApp.getInstance().getPrefs();
                boolean askedPermissions = prefs.getBoolean("main_activity_asked_permissions", false);

                if (!askedPermissions) {
                    requestPermission();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("main_activity_asked_permissions", true);
                    editor.apply();
                }
            }

            checkNotificationPolicyAccess();
        }

        // Applied only now that the lists are visible; later calls do nothing because of the
        // one-time flag.
        applyStartupScreen();

        NavigationDrawerHelper.refresh(navList);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (InvalidPushTokenUtils.shouldShowInvalidPushToken(sharedPreferences)) {
            MissingPushTokenDialogController controller = new MissingPushTokenDialogController(getResources());
            controller.show(getSupportFragmentManager());
        }

        // Ask for the exact alarm permission if it is missing
        AlarmsPermissionHelper alarmsPermissionHelper = new AlarmsPermissionHelper();
        if(!alarmsPermissionHelper.hasExactAlarmPermission(getApplicationContext())) {
            alarmsPermissionHelper.requestExactAlarmPermission(MainActivity.this);
        }
    }

    /**
     * Does nothing when already visible or after state was saved. The flag is set before the
     * transaction so repeated calls do nothing.
     */
    private void showDialpad(boolean animate) {
        if (dialpadVisible || stateSaved) {
            return;
        }
        dialpadVisible = true;

        listsFragment.setUserVisibleHint(false);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment is created on first use and later shown or hidden, never removed, so its
        // digits survive hiding.
        if (dialpadFragment == null) {
            dialpadFragment = new DialpadFragment();
            ft.add(R.id.main_container, dialpadFragment, DIALPAD_TAG);
        } else {
            ft.show(dialpadFragment);
        }

        dialpadFragment.setAnimate(animate);

        // The pending number is handed over before commit and then cleared, so it is used once.
        if (pendingDialpadNumber != null) {
            dialpadFragment.setNumber(pendingDialpadNumber);
            pendingDialpadNumber = null;
        }

        ft.commit();

        // With animation, the search opens when the slide-in ends (ShowAnimationListener); without
        // it, the search opens immediately.
        if (animate) {
            fabController.scaleOut();
        } else {
            fabController.setVisible(false);
            showSearchIfNeeded();
        }

        searchController.onDialpadShown();

        animateListsAlpha(true);
    }

    private void showSearchIfNeeded() {
        if (!isInSearchMode()) {
            showSearch(searchQuery, false);
        }
    }

    /**
     * Replaces any existing search fragment with one chosen from the current tab and whether the
     * dialpad is showing.
     */
    private void showSearch(String query, boolean animate) {
        if (stateSaved) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.isDestroyed()) {
                return;
            }
        }

        drawerToggle.setDrawerIndicatorEnabled(false);

        inSearchMode = true;

        if (searchFragment != null) {
            searchFragment.remove(getSupportFragmentManager());
        }

        final BaseTab baseTab = listsFragment.getCurrentTab();

        searchFragment = SearchFragmentHolder.create(getSupportFragmentManager(), baseTab, isDialpadShown());
        fabController.scaleOut();

        searchFragment.show(animate, query);

        // Only the animated path fades the tab lists; callers of the non-animated path handle the
        // lists themselves.
        if (animate) {
            animateListsAlpha(true);
            listsFragment.setUserVisibleHint(false);
        }
    }

    /**
     * Fades the tab lists out or in; before the fragment has a view there is nothing to animate.
     */
    private void animateListsAlpha(boolean fadeOut) {
        final View listsFragmentView = listsFragment.getView();

        if (listsFragmentView == null) {
            return; // nothing to do
        }

        final ViewPropertyAnimator animator = listsFragmentView.animate();
        animator.alpha(fadeOut ? 0 : 1);
        // withLayer needs API 16; it draws the fade through a hardware layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator.withLayer();
        }
    }

    private void setFabBackground(ImageView fab, Drawable drawable) {
        fab.setBackground(drawable);
    }

    private void setFabTransparent() {
        final int fabBackground = ContextCompat.getColor(this, android.R.color.transparent);
        fab.setBackgroundColor(fabBackground);
    }

    private void showNoAccount() {
        accountNameView.setText(R.string.no_account_created);

        if (accountStatusView != null) {
            accountStatusView.setText("");
        }
    }

    private void registerStatusListener() {
        if (!statusListenerRegistered) {
            // The registration id matches the message code UiHandler handles, so status changes
            // call updateAccountStatus while the drawer is open.
            statusListener = new HandlerRegistry.Registration(101, uiHandler);
            HandlerRegistry.getInstance().register(statusListener);
            statusListenerRegistered = true;
        }
    }

    /**
     * Returns right alignment in landscape, during search, or away from the first tab, and middle
     * alignment only in portrait on the first tab outside search. When the lists fragment is not
     * yet bound, it is looked up by tag, and right alignment is the fallback if it is missing.
     */
    private int getFabState() {
        if (listsFragment == null) {
            listsFragment = (ListsFragment) getSupportFragmentManager().findFragmentByTag(LISTS_FRAGMENT_TAG);

            if (listsFragment == null) {
                Logger.log(TAG, "ListsFragment is null and not present in fragment manager");
                return FloatingActionButtonController.ALIGN_RIGHT;
            }
        }

        return ((isLandscape || isInSearchMode() || listsFragment.getCurrentPosition() != 0) ?
                FloatingActionButtonController.ALIGN_RIGHT : FloatingActionButtonController.ALIGN_MIDDLE);
    }

    /**
     * Called on every drawer close and on destroy, whether or not a registration was made.
     */
    private void unregisterStatusListener() {
        HandlerRegistry.getInstance().unregister(statusListener);
        statusListenerRegistered = false;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Forces the keyboard up even when the field has not taken focus from a touch, then
            // directs input to the search field.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Clearing the digits happens even when the dialpad is already hidden; the rest runs only on a
     * visible-to-hidden change. The flag is cleared first, then the lists regain visibility,
     * search results refresh and the FAB moves back.
     */
    private void hideDialpad(boolean animate, boolean clearDialpad) {
        if (dialpadFragment == null || dialpadFragment.getView() == null) {
            return;
        }

        if (clearDialpad) {
            dialpadFragment.clearDialpad();
        }

        if (!dialpadVisible) {
            return;
        }
        dialpadVisible = false;

        dialpadFragment.setAnimate(animate);
        listsFragment.setUserVisibleHint(true);

        onDialpadShown();

        fabController.setState(getFabState(), animate);

        // With animation, the fragment is hidden when the slide-out ends (HideAnimationListener);
        // without it, it is hidden now.
        if (animate) {
            final View dialpadView = dialpadFragment.getView();
            if (dialpadView != null) {
                dialpadView.startAnimation(dialpadSlideOut);
            }
        } else {
            onDialpadHideEnd();
        }

        searchController.onDialpadHidden();

        // A search opened by the dialpad with no text is closed together with it.
        if (inSearchMode && TextUtils.isEmpty(searchQuery)) {
            closeSearch();
        }
    }

    /**
     * Undoes showSearch: enables the drawer toggle, clears the field and dialpad, removes the
     * search fragment and fades the lists back in. It does nothing after the state is saved or
     * once the fragment manager is destroyed.
     */
    private void closeSearch() {
        if (stateSaved) {
            return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && fragmentManager.isDestroyed()) {
            return;
        }

        drawerToggle.setDrawerIndicatorEnabled(true);
        searchEditText.setText(null);

        if (dialpadFragment != null) {
            dialpadFragment.clearDialpad();
        }

        inSearchMode = false;

        // When the FAB will return to the middle, it is hidden first so that it scales in at its
        // new place without being seen to move.
        if (getFabState() != FloatingActionButtonController.ALIGN_RIGHT) {
            fabController.setVisible(false);
        }
        fabController.scaleIn(300);

        // Replays the page callbacks for the current page so the FAB position, style and
        // description match the tab shown after search.
        onPageScrolled(listsFragment.getCurrentPosition(), 0, 0);
        onPageSelected(listsFragment.getCurrentPosition());

        if (searchFragment != null) {
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            final BaseSearchFragment fragment = searchFragment.getFragment();
            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.commit();
        }

        animateListsAlpha(false);

        // Lists become visible to the user again only when the dialpad is not covering them.
        if (dialpadFragment == null || !dialpadFragment.isVisible()) {
            listsFragment.setUserVisibleHint(true);
        }

        searchController.collapse();
    }

    /**
     * Leaving the tab with id 102 resets the contacts filter; it relies on currentTab still
     * holding the previous tab.
     */
    private void onTabSelectedCheck() {
        final int tabIndex = TabFactory.getIndexForId(102);
        if (currentTab == tabIndex) {
            listsFragment.resetContactsFilter();
        }
    }

    /**
     * Refreshes visible search results; it is called both when the dialpad appears and when it
     * hides, since results change with dialpad visibility.
     */
    private void onDialpadShown() {
        if (searchFragment != null) {
            SearchResultsFragment dialpadSearchFragment = null;

            if (searchFragment.getFragment() != null && searchFragment.getFragment().isVisible()) {
                dialpadSearchFragment = (SearchResultsFragment) searchFragment.getFragment();
            }

            if (dialpadSearchFragment != null && dialpadSearchFragment.isVisible()) {
                dialpadSearchFragment.refreshResults(true);
            }
        }
    }

    /**
     * Reached from the slide-out end, from onPause, or from a hide without animation. It hides the
     * fragment only if it is still shown and transactions are allowed, and the FAB scales back in
     * at once.
     */
    private void onDialpadHideEnd() {
        boolean isDestroyed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isDestroyed = isDestroyed();
        }

        // By the time the animation has finished, the fragment might already have been hidden
        if (!stateSaved && dialpadFragment != null && !dialpadFragment.isHidden() && !isDestroyed) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(dialpadFragment);
            ft.commit();
        }

        fabController.scaleIn(0);
    }

    /**
     * Hides the input method.
     */
    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Sets the slide transitions and the cycle interval from resources; cycling itself starts only
     * in onDrawerOpened.
     */
    private void setupBannerFlipper() {
        bannerFlipper.setVisibility(View.VISIBLE);

        final Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        bannerFlipper.setInAnimation(fadeIn);

        final Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        bannerFlipper.setOutAnimation(fadeOut);

        final int interval = getResources().getInteger(R.integer.banner_flip_interval);
        bannerFlipper.setFlipInterval(interval);
    }

    /**
     * A banner shows only when config flag 2606 is on, the build is not premium and no license is
     * held.
     */
    private boolean shouldShowBanner() {
        final boolean shouldShowBanner = ConfigFactory.getInstance().getBoolean(2606) && !CallFeatures.isPremiumBuild();

        return shouldShowBanner && !ValnorelApp.getInstance().hasAnyLicense();
    }

    private void hideBanner() {
        bannerFlipper.stopFlipping();
        bannerFlipper.setVisibility(View.GONE);
    }

    private void showPrivacyPolicy() {
        final Intent intent = new Intent(this, PrivacyPolicyAndTermsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, STARTUP_REQUEST_CODE);
    }

    /**
     * Handles the view model's step codes. A null value, as LiveData can deliver, and any code
     * outside 1 to 5 are ignored.
     */
    public void onNavigationEvent(Integer nextStep) {
        if (nextStep == null) {
            return;
        }

        switch (nextStep) {
            case 1: {
                showMainContent();
                break;
            }
            case 2: {
                showLogin(false);
                break;
            }
            case 3: {
                showPrivacyPolicy();
                break;
            }
            case 4: {
                showWhatsNew();
                break;
            }
            case 5: {
                showSubscriptionAd();
                break;
            }
        }
    }

    private void showSubscriptionAd() {
        // The display is recorded before the ad screen opens.
        AdScreenHelper.recordAdScreenShown();

        final Intent intent = new Intent(this, ComboSubscriptionAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, STARTUP_REQUEST_CODE);
    }

    /**
     * Expanding the header starts an animated search that uses whatever text is already in the
     * field; taps during search do nothing.
     */
    private void onSearchHeaderClick(View v) {
        if (!isInSearchMode()) {
            searchController.expand();
            showSearch(searchEditText.getText().toString(), true);

            keyboardVisible = true;
        }
    }

    private void registerPermissionReceivers() {
        // Registered on the application context, and unregistered in onDestroy on this activity.
        final Context context = ValnorelApp.getContext();

        PermissionRequester.registerPermissionReceiver(context, permissionReceiver, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionRequester.registerPermissionReceiver(context, permissionReceiver, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void onQrClick(View v) {
        // A restricted QR feature shows a notice instead of opening the scanner.
        if (FeatureRestrictions.isQrRestricted()) {
            FeatureRestrictions.showQrRestrictedNotice(this);
        } else {
            SettingsNavigator.openQrScanner(this);
        }
    }

    @Override
    public void onListFragmentScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Static and holding only a weak reference, so a queued message never keeps a destroyed
     * activity alive; messages arriving after it is gone are dropped.
     */
    static class UiHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        UiHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case 101: {
                    activity.updateAccountStatus();
                    break;
                }
            }
        }
    }

    /**
     * Waits one second off the main thread, then starts the view model on the main thread unless
     * the owning activity marked it cancelled. It holds the view model weakly.
     */
    static class SplashTask extends AsyncTask<Void, Void, Void> {
        final WeakReference<MainViewModel> viewModelRef;
        boolean cancelled;

        private SplashTask(MainViewModel viewModel) {
            viewModelRef = new WeakReference<>(viewModel);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // short delay to keep the splash screen visible
            try {
                // An interrupt ends the wait early; the view model still starts.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (cancelled) {
                return;
            }

            final MainViewModel viewModel = viewModelRef.get();
            if (viewModel != null) {
                viewModel.start();
            }

            // Cleared only when the wait completed without cancellation, so later instances skip
            // the splash.
            firstLaunch = false;
        }
    }

    /**
     * Recreates the activity when the theme colours change so every view picks up the new colours;
     * it is registered in initViews for that action only.
     */
    public class ColorsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.valnorel.android.util.themeframework.ColorsChanged")) {
                MainActivity.this.recreate();
            }
        }
    }

    /**
     * Closes any startup screen still open under STARTUP_REQUEST_CODE, then this activity, and
     * re-arms the splash for the next start.
     */
    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishActivity(STARTUP_REQUEST_CODE);
            finish();
            firstLaunch = true;
        }
    }

    class ShowAnimationListener extends AnimationListenerAdapter {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // For an animated show, the search opens only after the slide-in completes.
            showSearchIfNeeded();

            animating = false;
        }
    }

    class HideAnimationListener extends AnimationListenerAdapter {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding the fragment waits for the slide-out to finish so the animation stays
            // visible.
            onDialpadHideEnd();

            animating = false;
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String value = s.toString();

            if (value.equals(searchQuery)) {
                return;
            }

            searchQuery = value;

            // Non-empty text rebuilds the search fragment when its holder type does not match the
            // dialpad state, or when a rebuild was forced. For example, typing with the dialpad
            // open while a ListSearchFragmentHolder is active switches to the dialpad search;
            // empty text never rebuilds.
            if (!TextUtils.isEmpty(searchQuery)
                    && (!(dialpadVisible && searchFragment instanceof DialpadSearchFragmentHolder || !dialpadVisible && searchFragment instanceof ListSearchFragmentHolder) || forceSearchUpdate)) {
                showSearch(searchQuery, true);

                if (forceSearchUpdate) {
                    forceSearchUpdate = false;
                }
            }

            // The current search fragment always gets the latest query, including empty text.
            if (searchFragment != null) {
                BaseSearchFragment baseSearchTextFragment = searchFragment.getFragment();
                if (baseSearchTextFragment != null) {
                    baseSearchTextFragment.setQueryString(searchQuery);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Callbacks from DialpadFragment: a show starts the slide-in or places the dialpad without
     * animation, and a hide request closes it without animation and clears its digits.
     */
    class DialpadListener implements DialpadFragment.OnDialpadStateListener {
        @Override
        public void onShown() {
            if (dialpadFragment.shouldAnimate()) {
                View dialpadView = dialpadFragment.getView();
                if (null != dialpadView) {
                    dialpadView.startAnimation(dialpadSlideIn);
                }
            } else {
                // Without animation the dialpad is placed in its fully shown position at once.
                dialpadFragment.setYFraction(0);
            }

            onDialpadShown();
        }

        @Override
        public void onHideRequested() {
            hideDialpad(false, true);
        }
    }
}
