package com.valnorel.android.login.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import com.valnorel.android.phone.ValnorelApp;

import java.util.ArrayList;
import java.util.List;

import valnorel.FeatureConfig;
import valnorel.FirstLoginStrategy;
import valnorel.Injected;
import valnorel.LoginContext;
import valnorel.LoginModule;
import valnorel.LoginStrategy;
import valnorel.NotNullParam;
import valnorel.NullableParam;
import valnorel.ObservableValue;
import valnorel.SecondLoginStrategy;
import valnorel.ThirdLoginStrategy;
import valnorel.ValueObserver;

public class LoginViewModel extends AndroidViewModel implements ValueObserver {

    @Injected
    public LoginContext loginContext;
    @Injected
    public FeatureConfig featureFlags;

    private List<LoginStrategy> strategies = new ArrayList<>();
    private LoginStrategy currentStrategy;

    private ObservableValue<Integer> state = new ObservableValue<>();

    /**
     * Injection must come before addStrategies(), which reads featureFlags and loginContext. The
     * observer is attached before any strategy can write to state.
     */
    public LoginViewModel(@NotNullParam Application application) {
        super(application);
        observeApp((ValnorelApp) application);
        getState().addObserver(this);
        addStrategies();
    }

    public ObservableValue<Integer> getState() {
        return state;
    }

    @Override
    public void onChanged(@NullableParam Object state) {
        onStateChanged((Integer) state);
    }

    /**
     * Only the value 100 advances to the next strategy. Null and every other value are ignored.
     */
    public void onStateChanged(@NullableParam Integer newState) {
        if (newState == null)
            return;

        if (newState == 100)
            runNextStrategy();
    }

    /**
     * Does nothing until a strategy has been started. Otherwise it marks the current one done and
     * moves on.
     */
    public void onSuccess() {
        if (currentStrategy == null)
            return;

        currentStrategy.onSuccess();
        runNextStrategy();
    }

    public void cancelCurrentStrategy() {
        if (currentStrategy == null)
            return;

        currentStrategy.cancel();
    }

    /**
     * Only an interrupted strategy that has not completed is restored.
     */
    public void restore() {
        if (currentStrategy == null || currentStrategy.isCompleted()) return;

        if (currentStrategy.isInterrupted()) currentStrategy.restore();
    }

    // Strategies run in the order they are added; each one is enabled by a boolean config option.
    private void addStrategies() {
        if (featureFlags.getBoolean(1605))
            strategies.add(new FirstLoginStrategy(loginContext, state));

        if (featureFlags.getBoolean(1601))
            strategies.add(new SecondLoginStrategy(loginContext, state));

        if (featureFlags.getBoolean(1606))
            strategies.add(new ThirdLoginStrategy(loginContext, state));
    }

    /**
     * Takes the first strategy in list order that is not completed. When none is left, including
     * when the list is empty, state becomes 1. That value does not trigger another run.
     */
    private void runNextStrategy() {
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
