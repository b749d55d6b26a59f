/*
 * Fetches beacon push content from a REST server and turns it into a Push_message model. Each
 * lookup builds a JSON body of the form {"args":{...}}, posts it on a background AsyncTask, and
 * blocks until the reply arrives. It then parses the reply with Gson. Server address, timeout,
 * user account, failure flag and the latest Push_message are static, so they are shared by every
 * instance. Whenever a reply is missing, empty or unparseable, setDefaultValue fills a placeholder
 * message whose text fields all carry one status text.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Coupons;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Products;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Result_content;

public class BeaconContent {

	Context context;
	String TAG = "BeaconContent";
	/**
	 * Static and overwritten by every constructor call, so the most recently constructed instance
	 * decides the endpoint for all instances.
	 */
	public static String serverIP = "";
	public static String serverDomain = "";
	static String api_url;
	/**
	 * Milliseconds, applied to both the connect timeout and the read timeout.
	 */
	static Integer timeout;
	static String userAccount = "";
	/**
	 * The shared result object; every lookup path replaces it and then returns it, so earlier
	 * callers can see it change on a later call.
	 */
	public static Push_message Push_message;
	public  static Beacon_list Beacon_list;
	/**
	 * Reset at the start of each request and set only when HttpRequest throws, so the
	 * parse-failure branch can tell a network failure from a bad reply.
	 */
	static Boolean HttpRequestFailFlag = false;
	private String device_id = "";
	/**
	 * Sent as sdk_version and sdk_release_time in every request body.
	 */
	private String sdk_version = "V2.5";
	private String sdk_release_time = "201609221200";
	
	/**
	 * 第一個參數為BeaconContent伺服器IP
	 * */
	public BeaconContent(final String host){
		// An empty host falls back to the built-in address.
		serverIP = host.equals("") || host.isEmpty() ?  "203.0.113.10": host;
		api_url = "http://" + serverIP +"/api/rest/";
		timeout = 10000;
		// The device serial is sent as device_id with each lookup.
		device_id = android.os.Build.SERIAL;
		setDefaultValue(0, "尚未向伺服器查詢");
	}

	//---------建立回傳JSON格式字串-------------------
	/**
	 * @return json format string
	 */
	private String createJsonString(final String[] field, final String[] parameter){
		// Pairs field[i] with parameter[i], so both arrays must have the same length; a shorter
		// parameter array throws an index error that is not caught here.
		JSONObject json_send_data = new JSONObject();
		JSONObject args = new JSONObject(); 
		try{
			for(int i=0; i < field.length ; i++){
					args.put(field[i],  parameter[i]);
			}
			json_send_data.put("args",  args);
		}catch (final JSONException e) {
			final String err_msg = e.getMessage();
			Log.d(TAG, "createJsonString - JSONException: \n" +  err_msg );
			// On a JSON error the exception message is returned in place of JSON and is posted as
			// the request body.
			return err_msg;
		}
	    return json_send_data.toString();		
	}	
	
	/**
	 * Posts params[1] to the URL in params[0] and returns the reply body as a string, so the
	 * caller can read it through get().
	 */
	private class ServerRequestTask  extends AsyncTask<String, Long, String>{

		@Override
		protected String doInBackground(final String... params) {
			// Prepare http connection
			HttpRequest request=null;
			try{
				String http_server_reply = "";
				HttpRequestFailFlag = false;
				Log.e(TAG, "HTTP Start:" + params[0]);
				request = HttpRequest.post(params[0]);
				request.contentType("application/json")
									   .accept("application/json")
				 					   .connectTimeout(timeout)
				 					   .readTimeout(timeout)
				 					   .uncompress(false);

				request.send(params[1]);
				Log.e(TAG, "Send json data done.");

				// A reply that ok() rejects yields an empty string; Gson turns that into null,
				// which leads the caller to the unassigned-push placeholder.
				if (request.ok())
					{
						Log.e(TAG, "Http Status OK");
						http_server_reply = request.body();
					} else {
								Log.i(TAG, "Http Status Not OK.");
					}
				return http_server_reply;
				 
			} catch(final HttpRequest.HttpRequestException e){
				final String err_msg = e.getMessage();
				Log.d(TAG, "getServerDataTask - HttpRequestException: \n" +  err_msg + "\n請確認網路連線是否正常?");
				HttpRequestFailFlag = true;
				// The error text is returned as if it were the reply, so the caller hands it to
				// Gson instead of a server body.
				return e.getMessage();
			}catch(final Exception e){
				Log.d(TAG, "getServerDataTask: \n" +  e.getMessage());
        		// Runs on the worker thread and replaces the shared Push_message with
        		// placeholders.
        		setDefaultValue(0,"查詢發生錯誤");
				return e.getMessage();
			}
			

		}
		
		@Override
	    protected void onProgressUpdate(final Long... progress) {
			
		}
		
		@Override 
		protected void onPostExecute(final String result) {
			
	}
	}
	
	/**
	 * Builds a complete placeholder message with exactly one product and one coupon. Every text
	 * field gets value and every count or price gets size, so callers can read the lists without
	 * null checks.
	 */
	private static void setDefaultValue(final Number size, final String value){
		Push_message = new Push_message();

		//PushMessageObjectModel
		Push_message.result_content = new Result_content();
		Push_message.error_msg = value;
		Push_message.method = value;
		Push_message.resource = value;
		Push_message.result = value;
		//contentObjectModel
		Push_message.result_content.contentType = value;
		//progectObjectModel
		final List<Products> temp_products = new ArrayList<Products>();
		final Products product_model = new Products();
		product_model.setSellerName(value);
		product_model.setSellerDescription(value);
		product_model.setProductBriefDescription(value);
		product_model.setProductDetailDescription(value);
		product_model.setOthers(value);
		product_model.setOriginPrice(size);
		product_model.setSellPrice(size);
		product_model.setDiscount(value);
		product_model.setQuantity(size);
		product_model.setSurplus(size);
		product_model.setPhotoUrl(value);
		product_model.setValidStartDate(value);
		product_model.setValidEndDate(value);
		temp_products.add(product_model);
		Push_message.result_content.products = temp_products;
		//couponObjectModel
		final List<Coupons> temp_coupons = new ArrayList<Coupons>();
		final Coupons coupons_model = new Coupons();
		coupons_model.setSellerName(value);
		coupons_model.setSellerDescription(value);
		coupons_model.setCouponBriefDescription(value);
		coupons_model.setCouponDetailDescription(value);
		coupons_model.setOthers(value);
		coupons_model.setQuantity(size);
		coupons_model.setSurplus(size);
		coupons_model.setPhotoUrl(value);
		coupons_model.setValidStartDate(value);
		coupons_model.setValidEndDate(value);
		temp_coupons.add(coupons_model);
		Push_message.result_content.coupons = temp_coupons;

	}	
	
	 public Push_message beaconContent(final String uuid_majorminor , final String appkey)
	 {
		final String url = api_url + "notifications/push_message_by_id";
        // The input must contain at least one '-', or temp[1] throws; for "X-1001-2" the beacon id
        // sent is "1001".
        String[] temp = uuid_majorminor.split("-");
        String beaconID = temp[1];

		final String[] field = {"beacon_id","key","device", "device_id", "device_account", "sdk_version", "sdk_release_time"};
		final String[] parameter = {beaconID, appkey, "android", device_id, userAccount, sdk_version, sdk_release_time};
		final String jsonData = createJsonString(field, parameter);		
		final String param[] = {url, jsonData};

		// === Request Timeout Task Define ===
		final AsyncTask<String ,Long ,String> request = new ServerRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		String reply = "";
		try {
			reply = request.get();
		} catch (final InterruptedException e) {
			Log.d(TAG, "beaconContent - InterruptedException: \n" +  e.getMessage());
			setDefaultValue(0, "查詢發生錯誤");
			return Push_message;
		} catch (final ExecutionException e) {
			Log.d(TAG, "beaconContent - ExecutionException: \n" +  e.getMessage() );
			setDefaultValue(0, "查詢發生錯誤");
			return Push_message;
		}

// === End of Request Task Define ===		

		// Create Gson object and initial Push Message Instance
		try{
            Push_message = new Gson().fromJson(reply, Push_message.class);
            // A reply with no resource field counts as no push assigned to this beacon.
            if(Push_message == null || Push_message.getResource()== null){
				setDefaultValue(0,"未指派推播");
				return Push_message;
			}
    	}catch (final JsonSyntaxException e) {
			// The flag is checked here because the exception text returned by the task usually
			// reaches Gson as invalid JSON.
			if (HttpRequestFailFlag) {
				Log.d(TAG, "請確認網路連線是否正常?");
			}
			Log.d(TAG, e.getMessage());
			setDefaultValue(0,"查詢發生錯誤");
			return Push_message;
		}

		return Push_message;		
	}
	

	 /**
	  * Same request and parsing as beaconContent, but the caller supplies the beacon id directly
	  * instead of a string to split.
	  */
	 public Push_message beaconContentByBeaconID(final String beaconID , final String appkey)
	 {
		 
		 final String url = api_url + "notifications/push_message_by_id";

		final String[] field = {"beacon_id","key","device", "device_id", "device_account", "sdk_version", "sdk_release_time"};
		final String[] parameter = {beaconID, appkey, "android", device_id, userAccount, sdk_version, sdk_release_time};
		final String jsonData = createJsonString(field, parameter);		
		final String param[] = {url, jsonData};

		// === Request Timeout Task Define ===
		final AsyncTask<String ,Long ,String> request = new ServerRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		String reply = "";
		try {
			reply = request.get();
		} catch (final InterruptedException e) {
			Log.d(TAG, "beaconContent - InterruptedException: \n" +  e.getMessage());
			setDefaultValue(0, "查詢發生錯誤");
			return Push_message;
		} catch (final ExecutionException e) {
			Log.d(TAG, "beaconContent - ExecutionException: \n" +  e.getMessage() );
			setDefaultValue(0, "查詢發生錯誤");
			return Push_message;
		}
// === End of Request Task Define ===		

			// Create Gson object and initial Push Message Instance
	    	try{
	            Push_message = new Gson().fromJson(reply, Push_message.class);
	            if(Push_message == null || Push_message.getResource()== null){
					setDefaultValue(0,"未指派推播");
					return Push_message;
				}
	    	}catch (final JsonSyntaxException e) {
	    		if (HttpRequestFailFlag) {
	    			Log.d(TAG, "請確認網路連線是否正常?");
	    		}
	    		Log.d(TAG, e.getMessage());
	    		setDefaultValue(0,"查詢發生錯誤");
				return Push_message;
	    	}
	    	return Push_message;

		}
	public void setUserAccount(final String account)
	{
		// Static, so the account applies to all instances and is sent as device_account from the
		// next request on.
		userAccount = account;
	}
	 
}
