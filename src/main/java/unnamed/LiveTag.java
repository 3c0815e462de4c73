package unnamed;

/**
 * One BLE tag as FenraRaService.processServiceData last saw it, keyed by MAC in bleDevices.
 * getLiveTags reads it back. hubStyle and minor are read there but never written by the service.
 */
public class LiveTag {
    public String mac;
    public String name;
    public int rssi;
    public int battery;
    public double tempC;
    public long lastSeen;
    public int seenCount;
    public int frameType;
    public int eventId;
    public int bunchCount;
    public int dailyCount;
    public int lastEventId;
    public int savedBunchCount;
    public boolean departed;
    public double lat;
    public double lon;
    public int heading;
    public int hubStyle;
    public int minor;
}
