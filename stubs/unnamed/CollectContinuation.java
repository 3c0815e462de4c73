// Stands in for the compiled continuation of LocationHandler's emit (kotlin's ContinuationImpl subclass): the state
// kept across its suspension points.
package unnamed;

public final class CollectContinuation implements SuspendContinuation {
    public final LocationHandler owner;
    public final SuspendContinuation completion;
    public int label;
    public Object result;
    public ValueCollector collector;
    public Object value;

    public CollectContinuation(LocationHandler owner, SuspendContinuation completion) {
        this.owner = owner;
        this.completion = completion;
    }
}
