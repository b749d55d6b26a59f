/*
 * JSON record of one beacon in the list the server returns for an app key. Only uuid, major and
 * minor have setters; beaconID, name and proximityUuid can only be read.
 */
package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

/**
 * A beacon of the app key's list on the beacon server; uuid is "major-minor".
 */
public class AppBeacon {

    private String beaconID;
    private String uuid;
    private String name;
    /**
     * Major and minor are boxed Integers, so a caller that unboxes them must handle null.
     */
    private Integer major;
    private Integer minor;
    private String proximityUuid;

    public String getBeaconID() {
        return beaconID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }
}
