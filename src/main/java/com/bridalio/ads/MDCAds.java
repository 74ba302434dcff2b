/*
 * Fetches a list of advertised products from the ads server and shows the first one not yet
 * clicked in an exit dialog. init starts an MDCAsyncTask whose executeTask posts the ApplicationId
 * and platform, then parses the JSON reply into MDCProduct objects. onComplete receives that list,
 * stores it in products and calls loadConfigComplete. Each showExitDialog call then takes one
 * product out of the list, skipping those ExitView has marked as clicked. A listener must be set
 * before the task completes, because onComplete calls it once and then clears it.
 */
package com.bridalio.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lsp.player.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDCAds implements  MDCAsyncTaskInterface.ITask,MDCAsyncTaskInterface.setOnCompeteTask {
	static public final String SHARE_FILE = "MDCAds-ShareFile";
	public static final String RESULT = "Result";
	public static final String RESULT_SUCCESS = "Success";
	public static final String RESULT_FAIL = "Failed";
	public static final String REASON = "Reason";
	String applicationId;
	/**
	 * Sent as the Platform parameter of the config request.
	 */
	int platform = 0;
	Activity activity;
	public ArrayList<MDCProduct> products;
	public static MDCAds sharedInstant;
	/**
	 * Created on first call and kept in the static field, so every caller shares the same products
	 * list.
	 */
	public static MDCAds sharedInstant() {
		if(sharedInstant == null){
			sharedInstant = new MDCAds();
		}
		return sharedInstant;
	}

	/**
	 * activity and applicationId are stored before the task starts, because getAdsConfig reads
	 * both when it runs.
	 */
	public void init(Activity activity, String appBundleId){
		this.activity = activity;
		applicationId = appBundleId;
		MDCAsyncTask task = new MDCAsyncTask(activity);
		task.setActivity(activity);
		task.setRunImmediately(true);
		task.setOnCompleteTaskListener(this);
		task.start(null, this);
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onComplete(int flag, Activity activity, Object object) {
		// A null result, such as a failed request or a Failed reply, keeps any earlier list, but
		// the listener is still called.
		if (object != null) {
			products = (ArrayList<MDCProduct>)object;
		}
		if (loadConfigComplete != null)
			loadConfigComplete.onComplete();
		// the products are loaded: the activity and its listener are let go
		this.activity = null;
		loadConfigComplete = null;
	}
	
	public boolean showExitDialog(Activity context, View.OnClickListener listenner){
		// false tells the caller no dialog was shown, either because nothing has loaded yet or
		// because the list is used up.
		if (products == null || products.isEmpty()) {
			return false;
		}
		// Pick the first product the user has not clicked yet
		MDCProduct product = null;
		for (MDCProduct tempProduct: products) {
			// The default is false, so a product that was never stored counts as unclicked.
			boolean clicked = (Boolean)Utils.getSharedPreferences(context, SHARE_FILE, tempProduct.getApplicationId(), false);
			if (!clicked) {
				product = tempProduct;
				// Removing inside the for-each works because break follows at once; the product is
				// then not offered again in this process, even if it is never clicked.
				products.remove(tempProduct);
				break;
			}
		}
		
		// Every remaining product was clicked, so no dialog appears and those products stay in the
		// list.
		if (product == null) {
			return false;
		}
		
		Dialog dialog = new Dialog(context, R.style.ExitDialog);
		ExitView exit = new ExitView(context);
		exit.update(product);
		exit.setOnClick(listenner);
		dialog.setContentView(exit);
		dialog.show();
		return true;
	}
	
	public static interface ILoadConfigComplete{
		void onComplete();
	}
	public ILoadConfigComplete loadConfigComplete;
	

	@SuppressWarnings("unchecked")
	@Override
	public Object executeTask(Object object) {
		// A JSONException, for example from a missing Result key, makes the task return null.
		ArrayList<MDCProduct> products = null;
		try {
			products = (ArrayList<MDCProduct>)getAdsConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return products;
	}

	private Object getAdsConfig() throws JSONException {
		ArrayList<MDCProduct> products = null;
		
		String url = "http://ads.example/ads/get_ads_config.php";
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("ApplicationId", applicationId));
		values.add(new BasicNameValuePair("Platform", String.valueOf(platform)));
		// The timeouts here are 120, twice the 60 used for the click report.
		Object response = MDCConnectionManager.connectToServer(url, values, 120, 120);
		Log.i("info", "response = " + response);
		// A response that is not a String leaves products null.
		if (response instanceof String) {
			JSONObject mainObject = new JSONObject((String)response);
			// Any Result other than Failed counts as success; for example, "Success" passes
			// through.
			if (!mainObject.getString(RESULT).equals(RESULT_FAIL)) {
				if (mainObject.has("Products")) {
					// The Products value is read as a string and parsed again as an array.
					String strProducts = mainObject.getString("Products");
					JSONArray jsonArray = new JSONArray(strProducts);
					products = getProductFromJson(activity, jsonArray);
				}
			}
		}
		return products;
	}
	
	/**
	 * Every key is optional, and a missing key leaves that field unset; a non-numeric value for an
	 * int key throws, and getProductFromJson then drops the product.
	 */
	private MDCProduct getProduct(Context activity, JSONObject jObject) throws JSONException{
		MDCProduct product = null;
		if(jObject != null){
			product = new MDCProduct();
			if(jObject.has("ApplicationId"))
				product.setApplicationId(jObject.getString("ApplicationId"));
			if(jObject.has("Platform"))
				product.setPlatform(jObject.getInt("Platform"));
			if(jObject.has("Name"))
				product.setName(jObject.getString("Name"));
			
			if(jObject.has("VersionName"))
				product.setVersionName(jObject.getString("VersionName"));
			if(jObject.has("Slogan"))
				product.setSlogan(jObject.getString("Slogan"));
			if(jObject.has("SloganImageURL"))
				product.setSloganImageURL(jObject.getString("SloganImageURL"));
			if(jObject.has("MarketURL"))
				product.setMarketURL(jObject.getString("MarketURL"));
			
			if(jObject.has("DirectURL"))
				product.setDirectURL(jObject.getString("DirectURL"));
			if(jObject.has("MDCStoreURL"))
				product.setMdcStoreURL(jObject.getString("MDCStoreURL"));
			if(jObject.has("Marketing"))
				product.setMarketing(jObject.getInt("Marketing"));
			if(jObject.has("ClickCount"))
				product.setClickCount(jObject.getInt("ClickCount"));
			
			if(jObject.has("PublishDate"))
				product.setPublishDate(jObject.getString("PublishDate"));
			if(jObject.has("TextButton"))
				product.setTextButton(jObject.getString("TextButton"));
			if(jObject.has("PosterImageURL"))
				product.setPosterImageURL(jObject.getString("PosterImageURL"));
			if(jObject.has("AdsPosition"))
				product.setAdsPosition(jObject.getInt("AdsPosition"));
		}
		return product;
	}
	private  ArrayList<MDCProduct> getProductFromJson(Context context,JSONArray jsonArray) {
		ArrayList<MDCProduct> productArrayList = null;
		if(jsonArray != null){
			int length = jsonArray.length();
			productArrayList = new ArrayList<MDCProduct>();
			JSONObject jsonObject;
			// A bad element is logged and skipped, so the rest still load; an array of 3 whose
			// second element is not an object gives 2 products.
			for(int i=0;i<length;i++){
				try {
					jsonObject = jsonArray.getJSONObject(i);
					MDCProduct product = getProduct(context,jsonObject);
					if(product != null)
						productArrayList.add(product);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return productArrayList;
	}

}
