package valnorel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Runs the startup steps one strategy at a time; each step (2 login, 3 privacy policy, 4 what's
 * new, 5 subscription ad) goes to the main screen as a navigation event, and 1 when none is left.
 */
public class MainViewModel extends AndroidViewModel implements ValueObserver {

    @Inject
    public LoginContext loginContext;
    @Inject
    public AppConfig config;

    private List<LoginStrategy> strategies = new ArrayList<>();
    private LoginStrategy currentStrategy;

    private ObservableValue<Integer> state = new ObservableValue<>();

    /**
     * Each step is handed to one observer once: a screen recreated later does not repeat it.
     */
    private final MutableLiveData<Integer> navigationEvent = new MutableLiveData<Integer>() {
        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super Integer> observer) {
            super.observe(owner, step -> {
                if (step != null) {
                    setValue(null);
                    observer.onChanged(step);
                }
            });
        }
    };

    /**
     * Injection must come before addStrategies(), which reads config and loginContext. The
     * observer is attached before any strategy can write to state.
     */
    public MainViewModel(@NonNull Application application) {
        super(application);
        observeApp((ValnorelApp) application);
        getState().addObserver(this);
        addStrategies();
    }

    public ObservableValue<Integer> getState() {
        return state;
    }

    public LiveData<Integer> getNavigationEvent() {
        return navigationEvent;
    }

    @Override
    public void onChanged(@Nullable Object state) {
        onStateChanged((Integer) state);
    }

    /**
     * Only the value 100 advances to the next strategy. Null and every other value are ignored.
     */
    public void onStateChanged(@Nullable Integer newState) {
        if (newState == null)
            return;

        if (newState == 100)
            start();
        else
            navigationEvent.setValue(newState);
    }

    /**
     * Does nothing until a strategy has been started. Otherwise it marks the current one done and
     * moves on.
     */
    public void onSuccess() {
        if (currentStrategy == null)
            return;

        currentStrategy.onSuccess();
        start();
    }

    public void onFailure() {
        if (currentStrategy == null)
            return;

        currentStrategy.cancel();
    }

    /**
     * Only an interrupted strategy that has not completed is restored.
     */
    public void onNewIntent() {
        if (currentStrategy == null || currentStrategy.isCompleted()) return;

        if (currentStrategy.isInterrupted()) currentStrategy.restore();
    }

    // Strategies run in the order they are added; each one is enabled by a boolean config option:
    // 1605 privacy policy, 1601 login when there is no account, 1606 what's new.
    private void addStrategies() {
        if (config.getBoolean(1605))
            strategies.add(new PrivacyPolicyStrategy(loginContext, state));

        if (config.getBoolean(1601))
            strategies.add(new LoginWizardStrategy(loginContext, state));

        if (config.getBoolean(1606))
            strategies.add(new WhatsNewStrategy(loginContext, state));

        // The ad screen's own rules (config 1607 among them) are in AdScreenHelper.
        strategies.add(new SubscriptionAdStrategy(loginContext, state));
    }

    /**
     * Takes the first strategy in list order that is not completed. When none is left, including
     * when the list is empty, state becomes 1. That value does not trigger another run.
     */
    public void start() {
        for (LoginStrategy strategy : strategies) {
            if (strategy.isCompleted()) continue;

            currentStrategy = strategy;
            currentStrategy.execute();
            return;
        }

        state.setValue(1);
    }

    private void observeApp(ValnorelApp application) {
        application.getAppComponent()
                .plus(new LoginModule())
                .inject(this);
    }
}
