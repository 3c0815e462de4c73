package unnamed;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

/**
 * Dispatcher for blocking IO work; its parallelism defaults to the larger
 * of 64 and {@code SystemProps.AVAILABLE_PROCESSORS}.
 */
public final class IoDispatcher extends ExecutorCoroutineDispatcher implements Executor {

    /**
     * This is one shared instance, and close() always throws, so callers cannot shut it down.
     */
    public static final IoDispatcher INSTANCE;
    public static final CoroutineDispatcher parallelDispatcher;

    static {
        INSTANCE = new IoDispatcher();
        // Runs once at class load; the ternary picks the larger of 64 and the processor count,
        // e.g. 64 when it is 8.
        parallelDispatcher = UnlimitedIoScheduler.INSTANCE.limitedParallelism(SystemProps.systemProp(64 >= SystemProps.AVAILABLE_PROCESSORS ? 64 : SystemProps.AVAILABLE_PROCESSORS, 12, "kotlinx.coroutines.io.parallelism"));
    }

    // ExecutorCoroutineDispatcher's executor: this dispatcher itself.
    @Override
    public final Executor getExecutor() {
        return this;
    }

    @Override
    public final void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override
    public final void dispatch(CoroutineContext context, Runnable block) {
        // Every dispatched block is forwarded to parallelDispatcher.
        parallelDispatcher.dispatch(context, block);
    }

    @Override
    public final void execute(Runnable command) {
        this.dispatchYield(EmptyCoroutineContext.INSTANCE, command);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
