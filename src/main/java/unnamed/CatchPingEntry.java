package unnamed;

/**
 * One accepted catch ping frame (FenraRaService.catchPingLog). catchTime and receivedAt are in ms.
 */
public class CatchPingEntry {
    public String mac;
    public int bunchNumber;
    public int canners;
    public int markets;
    public long catchTime;
    public long receivedAt;
}
