package tw.org.taltalix.beaconcontentsdk.json.push_message;

import java.util.List;

/**
 * The content of a push message: its type, products and coupons.
 */
public class Result_content {

    public String contentType;
    public List<Products> products;
    public List<Coupons> coupons;
}
