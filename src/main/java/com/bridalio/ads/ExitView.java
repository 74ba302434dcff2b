/*
 * Builds the content of an exit dialog from the exit layout and fills it with one MDCProduct
 * through update. Tapping the ad image or the download text opens the product's market link,
 * reports the click to the ads server on an MDCAsyncTask, and records the product's ApplicationId
 * as clicked in the SHARE_FILE preferences that MDCAds reads when it picks a product. The name and
 * exit views get whatever listener the caller passes to setOnClick. update must run before any
 * click, because onClick reads the product it stores.
 */
package com.bridalio.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalio.utils.urlimageviewhelper.UrlImageViewHelper;
import com.lsp.player.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExitView extends RelativeLayout implements View.OnClickListener{
	TextView tvName;
	ImageView ivAds;
	TextView tvDownload;
	TextView tvExit;
	TextView tvSlogan;
	MDCProduct product;
	Activity activity;
	public ExitView(Activity context) {
		super(context);
		activity = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated views to this layout, which is why findViewById on
		// this view finds them below.
		inflater.inflate(R.layout.exit, this,true);
		
	    tvName = (TextView) this.findViewById(R.id.tv_name);
	    ivAds = (ImageView) this.findViewById(R.id.iv_ads);
	    tvDownload = (TextView) this.findViewById(R.id.tv_download);
	    tvExit = (TextView) this.findViewById(R.id.tv_exit);
	    tvSlogan = (TextView) this.findViewById(R.id.tv_slogan);
	    // Only the image and the download text are routed to this class's onClick; the name and
	    // exit views wait for setOnClick.
	    ivAds.setOnClickListener(this);
	    tvDownload.setOnClickListener(this);
	}

	/**
	 * One listener serves both views, so the caller decides what either tap does, such as closing
	 * the dialog.
	 */
	public void setOnClick(View.OnClickListener click){
		tvName.setOnClickListener(click);
		tvExit.setOnClickListener(click);
	}
	public void update(MDCProduct product) {
		this.product = product;
		tvName.setText(product.getName());
		tvSlogan.setText(product.getSlogan());
		tvDownload.setText(product.getTextButton());
		// The image comes from the slogan image URL, not the poster image URL.
		UrlImageViewHelper.setUrlDrawable(ivAds, product.getSloganImageURL());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_ads) {
			// product is null until update has run.
			openWeb(activity, product.getMarketURL());
			// Report the click to the ads server in the background
			MDCAsyncTask task = new MDCAsyncTask(activity);
			task.setRunImmediately(true);
			task.setActivity(activity);
			task.start(null, new MDCAsyncTaskInterface.ITask() {
				@Override
				public Object executeTask(Object object) {
					String url = "http://ads.example/ads/update_ads_click.php";
					ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
					values.add(new BasicNameValuePair("ApplicationId",product.getApplicationId()));
					values.add(new BasicNameValuePair("Platform",String.valueOf(product.getPlatform())));
					// The response is only logged and the task returns null, so nothing waits on
					// this report.
					Object response = MDCConnectionManager.connectToServer(url, values, 60, 60);
					if (response instanceof String) {
						Log.i("info", (String)response);
					}
					return null;
				}
			});
			// Remember the product as clicked so it is not offered again
			Utils.setSharedPreferences(activity, MDCAds.SHARE_FILE, product.getApplicationId(), true);
		} else if (id == R.id.tv_download) {
			// The download text reuses the image path, so either tap opens the link, reports the
			// click and marks the product clicked.
			onClick(ivAds);
		}
		
	}
	/**
	 * A null url does nothing, and a missing browser is swallowed, so onClick still reports and
	 * records the click.
	 */
	public void openWeb(Activity context, String url) {
		if (url != null) {
			Log.i("info", "open Web = " + url);
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				context.startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				
			}
		}
	}

}
