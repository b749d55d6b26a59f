/*
 * One product in the content of a push message: seller, descriptions, prices, discount, counts, a
 * photo link and a validity period. As in Coupons, only setters are declared, so no method here
 * reads the fields back.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

/**
 * A product offered in a push message.
 */
public class Products {

    private String sellerName;
    private String sellerDescription;
    private String productBriefDescription;
    private String productDetailDescription;
    private String others;
    /**
     * Both prices are typed as Number, so they accept any numeric subtype.
     */
    private Number originPrice;
    private Number sellPrice;
    /**
     * The discount is a free string and is not computed from the two prices.
     */
    private String discount;
    /**
     * Quantity and surplus are also Number, with no check that surplus stays within quantity.
     */
    private Number quantity;
    private Number surplus;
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

    public void setProductBriefDescription(String productBriefDescription) {
        this.productBriefDescription = productBriefDescription;
    }

    public void setProductDetailDescription(String productDetailDescription) {
        this.productDetailDescription = productDetailDescription;
    }

    public void setOthers(String others) {
        this.others = others;
    }

    public void setOriginPrice(Number originPrice) {
        this.originPrice = originPrice;
    }

    public void setSellPrice(Number sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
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
