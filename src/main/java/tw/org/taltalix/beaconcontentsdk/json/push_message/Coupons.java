/*
 * One coupon in the content of a push message: seller, brief and detailed descriptions, counts, a
 * photo link and a validity period. The class declares setters only, so no method here reads the
 * fields back.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

/**
 * A coupon offered in a push message.
 */
public class Coupons {

    private String sellerName;
    private String sellerDescription;
    private String couponBriefDescription;
    private String couponDetailDescription;
    private String others;
    /**
     * Quantity and surplus are typed as Number, so they accept any numeric subtype; nothing here
     * checks that surplus stays within quantity.
     */
    private Number quantity;
    private Number surplus;
    /**
     * The photo link is kept as given, with no URL parsing.
     */
    private String photoUrl;
    /**
     * Both validity dates stay plain strings, with no parsing or format check here.
     */
    private String validStartDate;
    private String validEndDate;

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public void setSellerDescription(String sellerDescription) {
        this.sellerDescription = sellerDescription;
    }

    public void setCouponBriefDescription(String couponBriefDescription) {
        this.couponBriefDescription = couponBriefDescription;
    }

    public void setCouponDetailDescription(String couponDetailDescription) {
        this.couponDetailDescription = couponDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setQuantity(Number quantity) {
        this.quantity = quantity;
    }

    public void setSurplus(Number surplus) {
        this.surplus = surplus;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setValidStartDate(String validStartDate) {
        this.validStartDate = validStartDate;
    }

    public void setValidEndDate(String validEndDate) {
        this.validEndDate = validEndDate;
    }
}
