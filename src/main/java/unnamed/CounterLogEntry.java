package unnamed;

/**
 * One [BunchLogged] entry: a new counter event id seen from a tag (FenraRaService.bunchLog).
 */
public class CounterLogEntry {
    public String mac;
    public long time;
    public int bunchCount;
    public int dailyCount;
}
