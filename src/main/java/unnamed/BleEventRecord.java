package unnamed;

/**
 * One BLE event (e.g. ARRIVE) of FenraRaService.eventLog; id is the tag's MAC.
 */
public class BleEventRecord {
    public String type;
    public String id;
    public long time;
    public double lat;
    public double lon;
    public int heading;
    public int rssi;
    public int battery;
    public double tempC;
}
