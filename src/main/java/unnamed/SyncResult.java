package unnamed;

/** Outcome of one {@link DriveSyncEngine#sync} run. */
public final class SyncResult {

    public final int processed;
    public final int total;
    public final int failed;
    /** The run stopped early because pauseSync asked it to. */
    public final boolean paused;
    /** The run uploaded nothing more because no network was reachable. */
    public final boolean networkUnavailable;

    public SyncResult(int processed, int total, int failed, boolean paused, boolean networkUnavailable) {
        this.processed = processed;
        this.total = total;
        this.failed = failed;
        this.paused = paused;
        this.networkUnavailable = networkUnavailable;
    }
}
