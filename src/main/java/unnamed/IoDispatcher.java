package unnamed;

import java.util.concurrent.Executor;

/**
 * Dispatcher for blocking IO work; its parallelism defaults to the larger
 * of 64 and {@code yd0.a}.
 */
public final class IoDispatcher extends el implements Executor {

    /**
     * This is one shared instance, and close() always throws, so callers cannot shut it down.
     */
    public static final IoDispatcher INSTANCE;
    public static final zf parallelDispatcher;

    static {
        INSTANCE = new IoDispatcher();
        // Runs once at class load; the ternary picks the larger of 64 and yd0.a, e.g. 64 when
        // yd0.a is 8.
        parallelDispatcher = oh0.e.n(yl0.C(64 >= yd0.a ? 64 : yd0.a, 12, "kotlinx.coroutines.io.parallelism"));
    }

    @Override
    public final void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override
    public final void d(wf context, Runnable block) {
        // Every dispatched block is forwarded to parallelDispatcher.
        parallelDispatcher.d(context, block);
    }

    @Override
    public final void execute(Runnable command) {
        this.c(sk.c, command);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
