/*
 * Eagerly created singleton that wraps one fixed pool of three threads; every getExecutor caller
 * shares it, so at most three tasks run at once and the rest queue.
 */
package handwriting.to.text.convert.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncExecutorUtil {
    private final Executor executor;
    private static final AsyncExecutorUtil INSTANCE = new AsyncExecutorUtil();

    private AsyncExecutorUtil() {
        executor = Executors.newFixedThreadPool(3);
    }

    public Executor getExecutor() {
        return executor;
    }

    public static AsyncExecutorUtil getInstance() {
        return INSTANCE;
    }
}
