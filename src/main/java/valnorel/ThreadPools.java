/*
 * Injected as a single shared instance. The general executor runs one task at a time, in
 * submission order. The network pool creates threads as they are needed and reuses idle ones.
 */
package valnorel;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's background executors: one for general work, one for network requests.
 */
@Singleton
public class ThreadPools {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService networkExecutor = Executors.newCachedThreadPool();

    @Inject
    public ThreadPools() {
    }

    public Executor getExecutor() {
        return executor;
    }

    public Executor getNetworkExecutor() {
        return networkExecutor;
    }
}
