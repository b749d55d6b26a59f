package tw.org.taltalix.beaconcontentsdk.json.get_beacon_list;

import java.util.List;

/**
 * The beacon server's reply to beacons/get_beacons_withkey: result "1" with the key's beacons,
 * otherwise an error_msg.
 */
public class Beacon_list {

    private String result;
    private String error_msg;
    private Result_content result_content;

    public String getResult() {
        return result;
    }

    public String getError_msg() {
        return error_msg;
    }

    public Result_content getResult_content() {
        return result_content;
    }

    public static class Result_content {

        private List<AppBeacon> listBeacons;

        public List<AppBeacon> getListBeacons() {
            return listBeacons;
        }
    }
}
