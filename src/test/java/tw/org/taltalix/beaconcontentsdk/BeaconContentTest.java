/*
 * Tests BeaconContent's lookups of the push message assigned to a beacon. The constructor has a
 * local BeaconServer assign to beacon "6628" under key "KEY" one product-type message with one
 * product and one coupon, and assertAssigned checks a returned message against it. Lookups go by
 * uuid "1000-6628" or by beacon id, both from a plain call and from inside another AsyncTask.
 * Unmatched and failed requests return default messages whose texts the last test pins.
 */
package tw.org.taltalix.beaconcontentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import beaconserver.BeaconServer;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Coupons;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Products;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Result_content;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentTest {

    private final BeaconServer server;

    public BeaconContentTest() throws Exception {
        server = new BeaconServer();
        Push_message message = new Push_message();
        message.method = "push_message_by_id";
        message.resource = "http://library.example/news/7";
        message.result_content = new Result_content();
        message.result_content.contentType = "product";
        Products product = new Products();
        product.setSellerName("Book shop");
        product.setSellPrice(120);
        message.result_content.products = Collections.singletonList(product);
        Coupons coupon = new Coupons();
        coupon.setCouponBriefDescription("10% off");
        message.result_content.coupons = Collections.singletonList(coupon);
        server.assignPushMessage("KEY", "6628", message);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void assertAssigned(Push_message message) {
        assertEquals("http://library.example/news/7", message.getResource());
        assertEquals("product", message.result_content.contentType);
        // Gson omits null fields by default, so these expected strings also require every other
        // product and coupon field to come back null.
        assertEquals("[{\"sellerName\":\"Book shop\",\"sellPrice\":120}]",
                new Gson().toJson(message.result_content.products));
        assertEquals("[{\"couponBriefDescription\":\"10% off\"}]", new Gson().toJson(message.result_content.coupons));
    }

    @Test
    public void assignedPushMessageIsReturnedByUuidOrBeaconId() {
        BeaconContent content = new BeaconContent(server.host());
        content.setUserAccount("reader1");

        assertAssigned(content.beaconContent("1000-6628", "KEY"));
        assertAssigned(content.beaconContentByBeaconID("6628", "KEY"));
        // The account set with setUserAccount travels as device_account in the push_message_by_id
        // request.
        assertEquals("reader1", server.requests("/api/rest/notifications/push_message_by_id").get(0)
                .get("device_account").getAsString());
    }

    @Test
    public void lookupFromInsideAnotherAsyncTaskCompletes() throws Exception {
        BeaconContent content = new BeaconContent(server.host());
        // The lookup runs inside another task's doInBackground; get with a 15-second limit fails
        // the test if that nested lookup does not complete in time.
        AsyncTask<Void, Void, Push_message> caller = new AsyncTask<Void, Void, Push_message>() {
            @Override
            protected Push_message doInBackground(Void... nothing) {
                return content.beaconContent("1000-6628", "KEY");
            }
        }.execute();

        assertAssigned(caller.get(15, TimeUnit.SECONDS));
    }

    @Test
    public void noMessageOrFailedRequestGivesDefaults() {
        BeaconContent content = new BeaconContent(server.host());
        // Uuid 1000-6629 has no assigned message, so the default text fills both resource and
        // contentType.
        Push_message none = content.beaconContent("1000-6629", "KEY");
        assertEquals("未指派推播", none.getResource());
        assertEquals("未指派推播", none.result_content.contentType);

        // With the server stopped the request fails, and the error text appears in resource and
        // inside the products.
        server.stop();
        Push_message failed = content.beaconContentByBeaconID("6628", "KEY");
        assertEquals("查詢發生錯誤", failed.getResource());
        assertTrue(new Gson().toJson(failed.result_content.products).contains("查詢發生錯誤"));
    }
}
