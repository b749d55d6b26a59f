package tw.org.taltalix.beaconcontentsdk.json.push_message;

/**
 * The beacon server's reply to notifications/push_message_by_id; resource is null when no push
 * message is assigned to the beacon.
 */
public class Push_message {

    public String result;
    public String method;
    public String resource;
    public String error_msg;
    public Result_content result_content;

    public String getResource() {
        return resource;
    }
}
