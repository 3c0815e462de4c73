/*
 * Java tests that resume the coroutine bodies in package unnamed by hand. Each test gives the body
 * a step that keeps its continuation and returns COROUTINE_SUSPENDED. It checks that nothing
 * downstream has happened yet, then resumes that continuation. On resume, LocationHandler is
 * expected to forward the held value to its ValueCollector, and WorkerRunner to complete the
 * worker's future with doWork's result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

/** Suspension in the bundled coroutine bodies: a suspended step resumes where it stopped. */
public class CoroutineFragmentsTest {
    static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

    @Test
    public void locationHandlerForwardsTheValueOnlyAfterASuspendedActionResumes() {
        List<Object> forwarded = new ArrayList<>();
        // ArrayList.add returns true, so the collector yields Unit after recording the value.
        ValueCollector target = (value, continuation) -> forwarded.add(value) ? Unit.INSTANCE : null;
        CollectContinuation[] paused = new CollectContinuation[1];
        Function2<Object, Object, Object> action = (value, continuation) -> {
            paused[0] = (CollectContinuation) continuation;
            return SUSPENDED;
        };
        LocationHandler handler = new LocationHandler(target, action, (byte) 0);
        // The action suspends, so emit returns the marker and forwards nothing.
        assertSame(SUSPENDED, handler.emit("fix", null));
        assertTrue(forwarded.isEmpty());

        // The resumed continuation re-enters emit with its label marked, as compiled coroutines do.
        paused[0].label |= Integer.MIN_VALUE;
        // result is the value the suspended action resumes with.
        paused[0].result = Unit.INSTANCE;
        // The value argument is null here, so "fix" must come back from the state saved in the
        // continuation.
        assertSame(Unit.INSTANCE, handler.emit(null, paused[0]));
        assertEquals(List.of("fix"), forwarded);
    }

    @Test
    public void workerRunnerCompletesTheFutureWhenDoWorkResumes() throws Exception {
        SuspendContinuation[] paused = new SuspendContinuation[1];
        CoroutineWorker worker = new CoroutineWorker() {
            @Override
            public Object doWork(SuspendContinuation continuation) {
                // The continuation doWork receives is the WorkerRunner itself, as the later cast
                // relies on.
                paused[0] = continuation;
                return SUSPENDED;
            }
        };
        assertSame(SUSPENDED, new WorkerRunner(worker, null, (byte) 0).invoke(null, new SuspendContinuation() {}));
        assertFalse(worker.future.isDone());

        ((WorkerRunner) paused[0]).invokeSuspend(ListenableWorker.Result.success());
        // Resuming the runner with a success result completes the worker's future with that same
        // result.
        assertEquals(ListenableWorker.Result.success(), worker.future.get());
    }
}
