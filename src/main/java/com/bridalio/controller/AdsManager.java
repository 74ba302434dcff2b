/*
 * Picks, builds, rotates and counts banner and interstitial ads from several ad network libraries,
 * keeping all state in static fields. fromJson reads a config object into display flags and two
 * ordered lists of (type, id) items; showAds then takes the current banner item, and createAds
 * builds that network's view inside a FrameLayout tagged ID_ADS and adds it to the remembered
 * parent. Network callbacks drive what follows: a load usually ends in adsLoadDone, which counts a
 * receipt, schedules the close button through adsHander and plays an animation; a failure goes to
 * nextAds, which counts an error and rebuilds with the next item. Interstitials take a parallel
 * path: nextAdsInterstitial chooses an item, initInterstitial loads it, and showInterstitial shows
 * it on every adsInterstitialInterval-th call. Four maps keyed by type name count requests,
 * receipts, clicks and errors.
 */
package com.bridalio.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.bridalio.activity.MainActivity;
import com.bridalio.data.Device;
import com.bridalio.data.Global;
import com.bridalio.utils.CLog;
import com.bridalio.utils.DisplayUtils;
import com.bridalio.utils.Log;
import com.bridalio.utils.Tools;
import com.bridalio.utils.WeakHandler;
import com.lsp.player.R;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdType;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.exception.ClosingLandingPageFailed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because every member is static, one banner slot and one interstitial slot exist per process, and
 * activity, parent and lp remember the last showAds target so callbacks can rebuild into it.
 */
public class AdsManager {

    /**
     * Container for the current banner; null means no banner view exists, which showAds and
     * isAdsAvailable test to choose between building and reusing.
     */
    public static FrameLayout adsLayout = null;
    /**
     * The network view inside adsLayout; removeAdsView checks its runtime type to pick destroy or
     * listener release. The soma and mopub branches do not assign it, so it keeps whatever an
     * earlier branch set.
     */
    public static View adView = null;

    /**
     * Given to adsLayout so createAds and removeAdsView can find and remove an earlier banner in
     * the parent by id.
     */
    public static final int      ID_ADS             = R.id.ads_id;
    /**
     * Values of the "ads" config key; fromJson maps each to bShowAds, bShowCloseBtn and
     * bShowContinuously.
     */
    public static final int      ADS_HIDDEN         = 0;
    public static final int      ADS_SHOW           = 1;
    public static final int      ADS_SHOW_AND_CLOSE_BTN = 2;
    public static final int      ADS_SHOW_AND_NO_CLOSE_BTN = 3;
    public static final int      ADS_SEQUENCE       = 4;
    /**
     * Last target given to showAds; nextAds rebuilds into it, and onAdsClick or destroyAds clear
     * it, after which nextAds no longer rebuilds until showAds runs again.
     */
    public static Activity	       activity = null;
    public static RelativeLayout 	parent = null;
    public static RelativeLayout.LayoutParams lp = null;

    /**
     * Pairs a network type name with the id or address that network needs.
     */
    public static class AdsItem {
        String name = null;
        String id   = null;
        public AdsItem(String name, String id) {
            this.name = name;
            this.id   = id;
        }
        public void log() {
            Log.i("ads = " + name + " id = " + id);
        }
        /**
         * Only the name is compared, so indexOf returns the first item with the same type; in a
         * list "admob|admob" indexOf always gives 0, and the rotation from the second item lands
         * on the second again.
         */
        @Override
        public boolean equals(Object o) {
            return (o instanceof AdsItem && ((AdsItem)o).name != null && ((AdsItem)o).name.equals(this.name));
        }
    }

    /**
     * Splits both strings on '|' and pairs them by position, e.g. "admob|fb" with "X|Y" gives
     * (admob,X) and (fb,Y); StringTokenizer skips empty tokens, so "admob||fb" yields two types.
     */
    private static void setAdsType(String type, String ids) {
        Log.i("ads id =" + ids);
        Log.i("ads type = " + type);

        if (type == null || ids == null)
            return;

        // The old list is replaced before the pair counts are checked, so a mismatch leaves an
        // empty list and showAds falls back to its single local item.
        adsBannerList = new ArrayList<AdsItem>();

        ArrayList<String> listTypes = new ArrayList<String>();
        ArrayList<String> listIDs = new ArrayList<String>();

        StringTokenizer st = new StringTokenizer(type, "|");
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            listTypes.add(token);
        }

        StringTokenizer st2 = new StringTokenizer(ids, "|");
        while(st2.hasMoreTokens()) {
            String token = st2.nextToken();
            listIDs.add(token);
        }

        int numTypes = listTypes.size();
        // Items are created only when both strings split into the same count, e.g. three types
        // with two ids give no items.
        if (numTypes == listIDs.size()) {
            for (int i = 0; i < numTypes; i++) {
                adsBannerList.add(new AdsItem(listTypes.get(i), listIDs.get(i)));
            }
        }

        // Unknown names are set to null first and removed in one call afterwards, so no index
        // shifts while the loop walks the list.
        for (int i = 0; i < adsBannerList.size(); i++) {
            boolean bFound = false;
            for (String adsType : ADS_TYPE) {
                if (adsType.equals(adsBannerList.get(i).name)) {
                    bFound = true;
                    break;
                }
            }
            if (bFound == false) {
                adsBannerList.set(i, null);
            }
        }
        adsBannerList.removeAll(Collections.singleton(null));
    }

    /**
     * Banner type names accepted by setAdsType and seeded into the counters; the interstitial list
     * is not filtered against it, which is how "adcolony" and "appnext" can reach
     * initInterstitial.
     */
    public static final String[] ADS_TYPE = {"mopub","admob","airpush","amazon","mmedia", "inmobi","mdc","local","soma", "startapp","customer","fb"};
    private static ArrayList<AdsItem> adsBannerList = null;
    public static Handler handler = null;
    public static Runnable runShowAds = null;
    /**
     * Counts showInterstitial calls that passed the item checks; its remainder by
     * adsInterstitialInterval decides which calls show.
     */
    private static int showInterstitialCounter = 0;

    /**
     * Gates createAds; fromJson clears it for ADS_HIDDEN.
     */
    private static boolean bShowAds = true;
    /**
     * When true, a loaded banner gets a delayed close button and a click removes the banner.
     */
    private static boolean bShowCloseBtn = true;
    /**
     * Set when the current network reports a load; while true nextAds does not rotate, and showAds
     * resets it on each call.
     */
    private static boolean bGetAds = false;
    /**
     * Makes showAds rotate to the next item when a banner already exists, and lets nextAds wrap
     * from the last item to the first.
     */
    private static boolean bShowContinuously = false;
    public static int adsDelay = 5; // in second
    /**
     * Seconds before the close button appears, turned into milliseconds in adsLoadDone, e.g. 5
     * gives 5000 ms.
     */
    public static int adsDelayAddCloseBtn = 5; // in second

    /**
     * Counters keyed by type name; the static block seeds every ADS_TYPE name with 0, and the on*
     * helpers treat a missing key as 0 so other names still count.
     */
    public static HashMap<String, Integer> adsRequests = new HashMap<String, Integer>();
    public static HashMap<String, Integer> adsReceivers = new HashMap<String, Integer>();
    public static HashMap<String, Integer> adsClicks = new HashMap<String, Integer>();
    public static HashMap<String, Integer> adsErrors = new HashMap<String, Integer>();

    static {
        for (String s : ADS_TYPE) {
            adsReceivers.put(s, 0);
            adsRequests.put(s, 0);
            adsClicks.put(s, 0);
            adsErrors.put(s, 0);
        }
    }

    // admob
    private static AdListener listenerAdmob = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        // A failed load rotates to the next banner network through nextAds, which also counts the
        // error.
        @Override
        public void onAdFailedToLoad(int errorCode) {
            nextAds();
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            onAdsClick();
            super.onAdLeftApplication();
        }

        // Marks the slot as filled so nextAds stops rotating, then counts the receipt and
        // schedules the close button.
        @Override
        public void onAdLoaded() {
            bGetAds = true;
            adsLoadDone(activity);
            if (AdsManager.adsLayout != null) {

            }
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    };

    // amazon
    private static com.amazon.device.ads.AdListener listenerAmazon = new com.amazon.device.ads.AdListener() {
        @Override
        public void onAdCollapsed(AdLayout view) {
            Log.i("Ad collapsed.");
        }

        // Amazon failures rotate like the other networks, after logging the code and message.
        @Override
        public void onAdFailedToLoad(AdLayout view, AdError error) {
            Log.i("Ad failed to load. Code: " + error.getCode()
                    + ", Message: " + error.getMessage());

            nextAds();
        }

        // Only sets bGetAds; no adsLoadDone call follows here, so no receipt is counted and no
        // close button timer or animation starts for this type.
        @Override
        public void onAdLoaded(AdLayout view, AdProperties adProperties) {
            Log.i(adProperties.getAdType().toString() + " Ad loaded successfully.");
            bGetAds = true;
        }

        @Override
        public void onAdExpanded(AdLayout view) {
            Log.i("Ad expanded.");
        }
    };

    // m media
    private static RequestListener listenerMMedia = new RequestListener() {
        @Override
        public void requestFailed(MMAd mmAd, MMException e) {
            Log.i("mmedia fail");
            nextAds();
        }

        // The 30-second refresh timer in createAds calls getAd again, so this can run once per
        // refresh, counting a receipt each time.
        @Override
        public void requestCompleted(MMAd mmAd) {
            Log.i("mmedia complete");
            bGetAds = true;
            adsLoadDone(activity);
        }

        @Override
        public void MMAdRequestIsCaching(MMAd mmAd) {
            Log.i("mmedia caching");
        }

        // Opening and closing the overlay each call onAdsClick, so one tap can count two clicks.
        @Override
        public void MMAdOverlayLaunched(MMAd mmAd) {
            Log.i("mmedia launched");
            onAdsClick();
        }

        @Override
        public void MMAdOverlayClosed(MMAd mmAd) {
            Log.i("mmedia closed");
            onAdsClick();
        }

        public void onSingleTap(MMAd ad) {
            Log.i("mmedia single tap");
            onAdsClick();
        }
    };

    // mopub
    private static MoPubView.BannerAdListener listenerMopub = new MoPubView.BannerAdListener() {
        // Same handling as the other banner loads: stop rotation, count, schedule close button.
        @Override
        public void onBannerLoaded(MoPubView banner) {
            bGetAds = true;
            adsLoadDone(activity);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            nextAds();
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            onAdsClick();
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {

        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {

        }
    };

    //facebook banner ads
    private static com.facebook.ads.AdListener listenerFacebook = new com.facebook.ads.AdListener() {
        @Override
        public void onError(Ad ad, com.facebook.ads.AdError adError) {
            nextAds();
        }

        // Adds the close button at once, without the bShowCloseBtn check or delay of adsLoadDone,
        // and without counting a receipt.
        @Override
        public void onAdLoaded(Ad ad) {
            bGetAds = true;
            addCloseBtn(activity);
        }

        @Override
        public void onAdClicked(Ad ad) {
            onAdsClick();
        }
    };

    //facebook interstitial ads
    public static int adsInterstitialInterval = 2;//show every xxx
    private static InterstitialAd facebookInterstitial = null;
    /**
     * Listener shared by every fb interstitial: an error moves to the next interstitial item and
     * loads it, and a dismissal reloads the same ad so the next show has one ready.
     */
    private static InterstitialAdListener listenerFacebookInterstitial = new InterstitialAdListener() {
        @Override
        public void onError(Ad ad, com.facebook.ads.AdError adError) {
            if (nextAdsInterstitial()) {
                initInterstitial(activity);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Reloading on dismiss is what refills the ad; showInterstitial only calls show when
            // it is already loaded.
            CLog.i(tag, "Facebook: onInterstitialDismissed");
            ad.loadAd();
        }
    };

    /**
     * Current banner item; null until showAds picks the first list entry, and reset by destroyAds.
     */
    private static AdsItem adsItem = null;
    /**
     * Current interstitial item; null until nextAdsInterstitial picks one, and never reset in this
     * class.
     */
    private static AdsItem adsInterstitialItem = null;
    private static ArrayList<AdsItem> adsInterstitialList = null;

    static String tag = AdsManager.class.getSimpleName();

    private static com.google.android.gms.ads.InterstitialAd interstitialAd = null;

    private static MMInterstitial mmInterstitial = null;

    /**
     * Cancels the runShowAds callback, if both are set, and any pending close-button message (what
     * 1) queued by adsLoadDone.
     */
    private static void removeHandler() {
        if (runShowAds != null && handler != null)
            handler.removeCallbacks(runShowAds);

        adsHander.removeMessages(1);
    }

    /**
     * Counts one request against the current banner type; nothing happens when no item is
     * selected.
     */
    private static void onAdsRequest() {
        if (adsItem != null) {
            Integer count = adsRequests.get(adsItem.name);
            if (count == null) {
                count = 0;
            }
            count++;
            adsRequests.put(adsItem.name, count);
        }
    }

    private static void onAdsReceiver() {
        if (adsItem != null) {
            Integer count = adsReceivers.get(adsItem.name);
            if (count == null) {
                count = 0;
            }
            count++;
            adsReceivers.put(adsItem.name, count);
        }
    }

    private static void onAdsError() {
        if (adsItem != null)
        {
            Integer count = adsErrors.get(adsItem.name);
            if (count == null) {
                count = 0;
            }
            count++;
            adsErrors.put(adsItem.name, count);
        }
    }

    /**
     * Counts the click for the current type, and in close-button mode treats the click as ending
     * the banner: the view is removed and the target forgotten.
     */
    public static void onAdsClick() {
        if (adsItem != null)
        {
            Integer count = adsClicks.get(adsItem.name);
            if (count == null) {
                count = 0;
            }
            count++;
            adsClicks.put(adsItem.name, count);
        }

        if (bShowCloseBtn) {
            removeAdsView();
            // Clearing the target makes a later nextAds skip rebuilding, so a new banner needs
            // another showAds call.
            activity = null;
            parent = null;
            lp = null;
        }
    }

    /**
     * Returns 15 whatever location is given; the argument is not read.
     */
    private static int getAdSize(String location) {
        int adSize = 15;

        return adSize;
    }

    /**
     * Remove ads view can't reuse!!!
     */
    public static void removeAdsView() {
        // The view is found by ID_ADS in the remembered parent rather than through adsLayout.
        if (parent != null) {
            View view = parent.findViewById(ID_ADS);
            if (view != null)
                parent.removeView(view);
        }
        if (adView instanceof AdView) {
            ((AdView)adView).destroy();
        }
        if (adView instanceof MMAdView) {
            ((MMAdView)adView).setListener(null);
        }
        if (adView instanceof com.facebook.ads.AdView) {
            ((com.facebook.ads.AdView)adView).destroy();
        }
        // Drawables are unbound and children removed before adsLayout is dropped, so a later
        // showAds builds a fresh container.
        DisplayUtils.unbindDrawables(adsLayout, false);
        if (adsLayout != null)
            adsLayout.removeAllViews();
        adsLayout = null;
        removeHandler();
    }

    /**
     * Unlike removeAdsView alone, this also clears adsItem, so the next showAds starts again from
     * the first banner item.
     */
    public static void destroyAds() {
        removeAdsView();
        activity = null;
        parent = null;
        lp = null;
        adsItem = null;
    }

    /**
     * Used when a banner already exists: makes it visible again after hideAds and raises it above
     * its siblings.
     */
    public static void bringAdsToFront() {
        Log.i("bring ads to front");
        if (adsLayout != null) {
            if (adsLayout.getVisibility() != View.VISIBLE) {
                adsLayout.setVisibility(View.VISIBLE);
            }
            adsLayout.bringToFront();
        }
    }

    /**
     * Does nothing without a banner or when the button already exists, so repeated messages add
     * only one; the image spans the banner height and sits at the right edge.
     */
    private static void addCloseBtn(Context context) {
        CLog.i(tag, "addCloseBtn");
        if (adsLayout == null) {
            return;
        }
        if (adsLayout.findViewById(R.id.ads_close_btn) != null) {
            return;
        }
        ImageView img = new ImageView(context);
        img.setId(R.id.ads_close_btn);
        img.setImageResource(R.drawable.ic_remove_ads);

        //set Ads close button lay params
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fl.gravity = Gravity.RIGHT;

        adsLayout.addView(img, fl);
    }

    /**
     * Counts the receipt, then in close-button mode replaces any pending button message with one
     * delayed by adsDelayAddCloseBtn seconds, owned by the given context.
     */
    public static void adsLoadDone(Context context) {
        onAdsReceiver();
        if (adsLayout != null) {
            if (bShowCloseBtn && adsLayout.findViewById(R.id.ads_close_btn) == null) {
                adsHander.removeMessages(1);
                adsHander.setOwner(context);
                adsHander.sendEmptyMessageDelayed(1, adsDelayAddCloseBtn * 1000);
            }
            // Plays a 3000 ms bounce-in from the right on the container whenever a banner finishes
            // loading.
            YoYo.with(Techniques.BounceInRight).duration(3000).playOn(adsLayout);
        }
    }

    /**
     * Needs adsItem set and bShowAds true; removes any earlier view with ID_ADS, builds the
     * network's view in a new adsLayout and finally adds the container to parent with the given
     * params.
     */
    public static void createAds(final Activity activity, RelativeLayout parent, RelativeLayout.LayoutParams adsLayoutParams) {
        Log.i("create ads");
        if (adsItem == null) {
            return;
        }

        String adsType = adsItem.name;
        final String adsID = adsItem.id;
        Log.i("ads Type = " + adsType);
        Log.i("ads id = " + adsID);
        // Returns only when both fields are null.
        if (adsType == null && adsID == null)
            return;

        //Ads disabled by configuration.
        if (!bShowAds) {
            return;
        }

        if (parent != null) {
            View view = parent.findViewById(ID_ADS);
            if (view != null)
                parent.removeView(view);
        }
        // Types with empty branches (inmobi, airpush, startapp) still get this empty container
        // added to the parent.
        adsLayout = new FrameLayout(activity);
        adsLayout.setId(ID_ADS);

        // A centered BANNER-size view loaded with an empty mediation extras bundle; listenerAdmob
        // reports the result.
        if (adsType.equals("admob")) {
            //Admob
            adView = new AdView(activity);
            ((AdView)adView).setAdUnitId(adsID);
            ((AdView)adView).setAdSize(AdSize.BANNER);
            ((AdView)adView).setAdListener(listenerAdmob);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.CENTER;

            adsLayout.addView(adView, fl);

            Bundle mediationExtrasBundle = new Bundle();
            AdMobExtras adMobExtras = new AdMobExtras(mediationExtrasBundle);
            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtras(adMobExtras)
                    .build();
            ((AdView)adView).loadAd(request);
        }
        else if (adsType.equals("inmobi")) {
            //InMobi
        }
        else if (adsType.equals("airpush")) {
            //airpush
        }
        else if (adsType.equals("amazon")) {
            //Amazon
            AdRegistration.enableLogging(activity, true);
            // Testing mode is turned off while logging stays on.
            AdRegistration.enableTesting(activity, false);
            // Initialize Ad Registration Amazon
            adView = new AdLayout(activity, AdLayout.AdSize.AD_SIZE_320x50);
            ((AdLayout)adView).setListener(listenerAmazon);

            // If setting the app key throws, the method returns before the view or the container
            // is added to the parent.
            try {
                AdRegistration.setAppKey(activity, adsID);
            } catch(Exception e){
                return;
            }

            // Make a targeting options
            AdTargetingOptions adOptions =  new AdTargetingOptions();

            AdLayout adLayout = (AdLayout) adView;

            adLayout.loadAd(adOptions);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fl.gravity = Gravity.CENTER;

            adsLayout.addView(adView, fl);

        } else if (adsType.equals("mmedia")) {

            // mmedia
            adView= new MMAdView(activity);
            ((MMAdView)adView).setListener(listenerMMedia);
            ((MMAdView)adView).setApid(adsID);
            ((MMAdView)adView).setId(MMSDK.getDefaultAdId());
            ((MMAdView)adView).setWidth(DisplayUtils.dpToPixels(320));
            ((MMAdView)adView).setHeight(DisplayUtils.dpToPixels(50));

            // 320x50 dp converted to pixels, the same size set on the view itself.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(DisplayUtils.dpToPixels(320), DisplayUtils.dpToPixels(50));
            fl.gravity = Gravity.CENTER;

            adsLayout.addView(adView, fl);

            ((MMAdView)adView).getAd();

            // Refreshes every 30 s after a first 30 s delay; runOnUiThread moves the call to the
            // main thread since the timer runs on its own thread.
            final Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run()
                {
                    // Here activity is the final method parameter, not the static field, so
                    // refreshes keep posting to the activity the banner was built in.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("refresh mmedia");

                                // The timer cancels itself once adView holds a non-mmedia view,
                                // i.e. after another branch of createAds replaced it.
                                if (adView != null && adView instanceof MMAdView)
                                    ((MMAdView) adView).getAd();
                                else
                                    timer.cancel();
                            }
                        });
                    }
                }
            }, 30000, 30000);
        } else if (adsType.equals("mdc")) {
            //mdc
            int height  = DisplayUtils.dpToPixels(50);
            // Pixel sizes are appended to the address, e.g. at density 2 the query becomes
            // width=640&height=100.
            int width   = DisplayUtils.dpToPixels(320);

            WebView adsWeb = new WebView(activity);
            adsWeb.setPadding(0, 0, 0, 0);
            adsWeb.setVerticalScrollBarEnabled(false);
            //only on gingerbread and later.
            if (Device.apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
                // setOverScrollMode exists from API level 9, hence the check against
                // Device.apiLevel.
                adsWeb.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            }
            adsWeb.setBackgroundColor(Color.TRANSPARENT);
            WebSettings settings = adsWeb.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setDefaultTextEncodingName("utf-8");
            adsWeb.loadUrl(adsID + "?width=" + width + "&height=" + height);
            // The client decides whether links open externally; see WebViewClientEX.
            adsWeb.setWebViewClient(new WebViewClientEX());
            adView = adsWeb;

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
            fl.gravity = Gravity.CENTER;

            adsLayout.addView(adView, fl);

            // Counted as loaded straight away, without waiting for the page to finish.
            adsLoadDone(activity);
        } else if (adsType.equals("customer")) {
            //customer
            int height  = DisplayUtils.dpToPixels(50);
            int width   = DisplayUtils.dpToPixels(320);

            WebView adsWeb = new WebView(activity);
            adsWeb.setPadding(0, 0, 0, 0);
            adsWeb.setVerticalScrollBarEnabled(false);
            //only on gingerbread and later.
            if (Device.apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
                adsWeb.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            }
            adsWeb.setBackgroundColor(Color.TRANSPARENT);
            WebSettings settings = adsWeb.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setDefaultTextEncodingName("utf-8");

            String customerCode = "<SCRIPT TYPE=\"text/javascript\" SRC=\"http://dlvr.adne.tv/tag?section=SECTION_ID&size=320x50\"></SCRIPT>\n";

            // loadData renders the fixed HTML snippet held in customerCode instead of fetching a
            // page at adsID.
            adsWeb.loadData(customerCode,"text/html", "UTF-8");

            adsWeb.setWebViewClient(new WebViewClientEX());
            adView = adsWeb;

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
            fl.gravity = Gravity.CENTER;

            adsLayout.addView(adView, fl);

            adsLoadDone(activity);
        }
        else if (adsType.equals("local")) {
            int height  = DisplayUtils.dpToPixels(50);
            int width   = DisplayUtils.dpToPixels(320);

            ImageView adsImage = new ImageView(activity);
            adsImage.setAdjustViewBounds(true);
            adsImage.setImageResource(R.drawable.banner);
            adsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is counted, and may remove the banner, before the address opens.
                    onAdsClick();
                    //show custom ads or open default store.
                    Tools.openWeb(activity, adsID);
                }
            });
            adView = adsImage;

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height);
            fl.gravity = Gravity.CENTER;

            adsLayout.addView(adView, fl);

            adsLoadDone(activity);
        } else if (adsType.equals("soma")) {
            //soma
            BannerView bv = new BannerView(activity);

            bv.getAdSettings().setAdType(AdType.ALL);
            // Integer.valueOf throws NumberFormatException when the id is not a number.
            bv.getAdSettings().setAdspaceId(Integer.valueOf(adsID));
            bv.getAdSettings().setPublisherId(923864915);
            // The view reloads itself every 60 s, so onReceiveAd can fire repeatedly for one
            // banner.
            bv.setAutoReloadFrequency(60); // 60 secs
            bv.setAutoReloadEnabled(true);

            bv.addAdListener(new AdListenerInterface() {

                @Override
                public void onReceiveAd(AdDownloaderInterface downloaderInterface, ReceivedBannerInterface receivedBanner) throws AdReceiveFailed {
                    Log.i("SOMA onReceiveAd");
                    ErrorCode errorCode = receivedBanner.getErrorCode();
                    // Any error code other than NO_ERROR rotates to the next network; a good
                    // banner goes through adsLoadDone.
                    if(errorCode != ErrorCode.NO_ERROR){
                        AdsManager.nextAds();
                    }
                    else{
                        adsLoadDone(activity);
                    }
                }

            });

            bv.setBannerStateListener(new BannerStateListener() {

                @Override
                public void onWillOpenLandingPage(BaseView arg0) {
                    Log.i("SOMA onwillopen");
                    // Opening the landing page marks the slot filled and counts a click.
                    bGetAds = true;
                    onAdsClick();
                }

                @Override
                public void onWillCloseLandingPage(BaseView arg0) throws ClosingLandingPageFailed {
                    Log.i("SOMA onwillclose");
                }

            });
            bv.asyncLoadNewBanner();

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPixels(50));
            fl.gravity = Gravity.CENTER;

            adsLayout.addView(bv, fl);
        }
        else if (adsType.equals("startapp")) {
            //startapp
        }
        else if (adsType.equals("mopub")) {
            MoPubView mopubAdView = new MoPubView(activity);
            // Uses the shorter screen side so the width fits in both orientations, e.g. 1080x1920
            // gives 1080.
            int width   = Device.width > Device.height ? Device.height : Device.width;
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, DisplayUtils.dpToPixels(60));
            fl.gravity = Gravity.CENTER;
            adsLayout.addView(mopubAdView, fl);
            mopubAdView.setBannerAdListener(listenerMopub);
            mopubAdView.setAdUnitId(adsID);
            mopubAdView.loadAd();
        }
        else if (adsType.equals("fb")) {
            // This local adView hides the static field; the static one is assigned at the end of
            // the branch so removeAdsView can destroy it.
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(activity, adsID, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

            adView.setAdListener(listenerFacebook);

            adsLayout.addView(adView);
            adView.loadAd();

            AdsManager.adView = adView;
        }
        // Runs for every branch that got this far, including those that built no network view.
        parent.addView(adsLayout, adsLayoutParams);
    }

    /**
     * Skipped when Global.proVersionState is 1 or no interstitial item is chosen; each type loads
     * its ad, and load failures move to the next item and call this method again, stopping once
     * nextAdsInterstitial returns false at the end of the list.
     */
    public static void initInterstitial(final Activity activity) {
        if (Global.proVersionState == 1)
            return;

        String adsType = null;
        String adsID = null;
        if (adsInterstitialItem != null) {
            adsType = adsInterstitialItem.name;
            adsID   = adsInterstitialItem.id;
        }

        if (adsType == null || adsID == null)
            return;

        Log.i("init interstitial with :" + adsType + " id :" + adsID);
        if (adsType.equals("appnext")) {

        } else if (adsType.equals("airpush")) {
            Log.i("init airpush");
        } else if (adsType.equals("admob")) {
            interstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);

            interstitialAd.setAdUnitId(adsID);

            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("admob interstitial load failed");
                    if (nextAdsInterstitial()) {
                        initInterstitial(activity);
                    }
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        } else if(adsType.equals("adcolony")) {
            Log.i("init adcolony");
            // the id may carry the zone after a '*'
            String zoneID = "ADCOLONY_ZONE_ID";
            int index = adsID.indexOf("*");
            if (index != -1) {
                zoneID = adsID.substring(index + 1, adsID.length());
                adsID = adsID.substring(0, index);
            }
            // A configure failure is swallowed, and the availability listener is still registered.
            try {
                AdColony.configure(activity, "version:1.0,store:google", adsID, zoneID);
            } catch (Exception e) {

            }
            AdColony.addAdAvailabilityListener(new AdColonyAdAvailabilityListener() {
                @Override
                public void onAdColonyAdAvailabilityChange(boolean available, String zoneID) {
                    Log.i("adcolony = " + available);
                    // Only an unavailable report advances; available reports just log.
                    if (!available) {
                        if (nextAdsInterstitial()) {
                            initInterstitial(activity);
                        }
                    }
                }
            });
        } else if (adsType.equals("mmedia")) {
            Log.i("init mmedia");
            // The ad is fetched now and displayed later by showInterstitial, which fetches the
            // next one after display.
            mmInterstitial = new MMInterstitial(activity);
            mmInterstitial.setMMRequest(new MMRequest());
            mmInterstitial.setApid(adsID);
            mmInterstitial.setListener(new RequestListener.RequestListenerImpl() {
                @Override
                public void requestCompleted(MMAd mmAd) {
                    Log.i("mmedia interestitial complete");
                    super.requestCompleted(mmAd);
                }

                @Override
                public void requestFailed(MMAd mmAd, MMException e) {
                    Log.e("mmedia interstitial load failed");
                    if (nextAdsInterstitial()) {
                        initInterstitial(activity);
                    }
                    super.requestFailed(mmAd, e);
                }
            });

            mmInterstitial.fetch();
        } else if (adsType.equals("fb")) {
            // Shown later by showInterstitial once isAdLoaded is true; errors are handled by
            // listenerFacebookInterstitial.
            facebookInterstitial = new InterstitialAd(activity, adsID);
            // Set the adListener
            facebookInterstitial.setAdListener(listenerFacebookInterstitial);
            facebookInterstitial.loadAd();
        }
    }

    /**
     * With no current item picks the first and returns true; with one item, or at the last item,
     * returns false without wrapping. E.g. [admob, fb]: from admob moves to fb (true), from fb
     * stays (false); a current item missing from the list gives index -1, so the first item is
     * picked.
     */
    public static boolean nextAdsInterstitial() {
        boolean bRet = false;
        if (adsInterstitialList == null || adsInterstitialList.isEmpty())
            return bRet;
        if (adsInterstitialItem == null) {
            adsInterstitialItem = adsInterstitialList.get(0);
            bRet = true;
        } else {
            int totalAds = adsInterstitialList.size();
            if (totalAds == 1)
                return bRet;

            int curIndex = adsInterstitialList.indexOf(adsInterstitialItem);
            if ((curIndex + 1) < totalAds) {
                adsInterstitialItem = adsInterstitialList.get(curIndex + 1);
                bRet = true;
            }
        }

        return bRet;
    }

    public static void showInterstitial(final MainActivity activity) {
        String adsType = null;
        String adsID = null;
        if (adsInterstitialItem != null) {
            adsType = adsInterstitialItem.name;
            adsID   = adsInterstitialItem.id;
        }
        if (adsType == null || adsID == null)
            return;

        // Shows on every adsInterstitialInterval-th call, counting from the first. With 2, calls
        // 1, 3 and 5 show (counter 0, 2, 4) and calls 2 and 4 only count.
        if (showInterstitialCounter % adsInterstitialInterval != 0) {
            showInterstitialCounter++;
            return;
        }
        showInterstitialCounter++;
        Log.i("show interstitial");

        if (adsType.equals("admob")) {
            Log.i("show interstitial admob");
            // When not loaded yet the call still uses up its turn; the ad loaded in
            // initInterstitial waits for the next shown turn.
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                    // A shown ad can't be shown again, so a new one is loaded right away.
                    initInterstitial(activity);
                } else {
                    Log.i("admob interstitial loading...");
                }
            }
        } else if (adsType.equals("inmobi")) {

        } else if (adsType.equals("adcolony")) {
            Log.i("show adcolony");
            String zoneID = "ADCOLONY_ZONE_ID";
            // Only the zone is needed here, so adsID is not split.
            int index = adsID.indexOf("*");
            if (index != -1)
                zoneID = adsID.substring(index + 1, adsID.length());
            AdColonyVideoAd ad = new AdColonyVideoAd(zoneID);

            if (ad.isReady()) {
                ad.show();
            } else {
                Log.i("adcolony is not available, next...");
                // A not-ready video moves to the next interstitial item instead of waiting.
                if (nextAdsInterstitial()) {
                    initInterstitial(activity);
                }
            }
        } else if (adsType.equals("airpush")) {

        } else if (adsType.equals("startapp")) {
            Log.i("show startapp");

        } else if (adsType.equals("appnext")) {

        } else if (adsType.equals("mmedia")) {
            if (mmInterstitial == null)
                return;
            else {
                if (mmInterstitial.isAdAvailable()) {
                    Log.i("show mmedia");
                    mmInterstitial.display();
                    // Fetches the next ad right after display so a later turn has one.
                    mmInterstitial.fetch();
                }
            }
        } else if (adsType.equals("fb")) {
            if (facebookInterstitial == null)
                return;
            if (facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.show();
            } else {
                // Starts a load when nothing is ready; the ad will show on a later turn.
                facebookInterstitial.loadAd();
            }
        }
    }

    /**
     * Counts an error for the current type, then, only while the slot has not loaded, moves to the
     * next banner item, wrapping to the first in continuous mode when there are at least two
     * items; otherwise it stays on the last item and keeps the view. The old view is removed and
     * showAds rebuilds into the remembered target.
     */
    public static void nextAds() {
        Log.i("next ads");
        onAdsError();
        if (!bGetAds) {
            int curIndex = adsBannerList.indexOf(adsItem);
            int adsSize = adsBannerList.size();
            if ((curIndex + 1) < adsSize) {
                adsItem = adsBannerList.get(curIndex + 1);
            } else {
                if (bShowContinuously && adsSize > 1) {
                    adsItem = adsBannerList.get(0);
                } else {
                    return;
                }
            }
            removeAdsView();
            if (activity != null) {
                // showAds resets bGetAds, so the new network can rotate again on its own failure.
                AdsManager.showAds(activity, parent, lp);
            }
        }
    }

    /**
     * True whenever a container exists, even if hidden or its network has not loaded.
     */
    public static boolean isAdsAvailable() {
        return adsLayout != null;
    }

    /**
     * Hides the container but keeps it, so a later showAds brings it back with bringAdsToFront
     * unless continuous mode rotates instead.
     */
    public static void hideAds() {
        Log.i("hide ads");
        if (runShowAds != null && handler != null)
            handler.removeCallbacks(runShowAds);

        if (adsLayout != null)
            adsLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the current banner ads in the given parent layout.
     */
    public static void showAds(Activity activity, RelativeLayout parent, RelativeLayout.LayoutParams lp) {
        Log.i("show ads");
        if (Global.proVersionState == 1)
            return;

        // With no configured banners, a single local item is added so there is always something to
        // show.
        if (adsBannerList == null || adsBannerList.isEmpty()) {
            if (adsBannerList == null)
                adsBannerList = new ArrayList<AdsItem>();
            adsBannerList.add(new AdsItem("local","http://store.example"));
        }
        if (adsItem == null) {
            adsItem = adsBannerList.get(0);
        }
        // Each call starts a new load cycle, so nextAds may rotate again on the next failure.
        bGetAds = false;
        AdsManager.activity = activity;
        AdsManager.parent = parent;
        AdsManager.lp = lp;
        if (adsLayout != null) {
            // In continuous mode an existing banner is rotated through nextAds, which also counts
            // an error for the current type; otherwise the existing banner is reused.
            if (bShowContinuously) {
                nextAds();
            } else {
                bringAdsToFront();
            }
        } else {
            createAds(activity, parent, lp);
        }

        // When nextAds rebuilds from here, the inner showAds counts a request and this line counts
        // another.
        onAdsRequest();
    }

    /**
     * Moves an existing banner to a new parent without rebuilding it; does nothing when there is
     * no banner or no remembered parent.
     */
    public static void changeParentLayout(Activity activity, RelativeLayout layout, RelativeLayout.LayoutParams lp) {
        Log.i("Ads on LayoutParam Change");

        if (adsLayout != null && AdsManager.parent != null) {
            AdsManager.parent.removeView(adsLayout);
            AdsManager.lp = lp;
            AdsManager.activity = activity;
            AdsManager.parent = layout;

            adsLayout.setId(ID_ADS);

            layout.addView(adsLayout, lp);
        }
    }

    /**
     * Handles message 1 by adding the close button with the owner context; when getOwner gives
     * null the message is dropped.
     */
    private static class ADSHandler extends WeakHandler<Context> {
        public ADSHandler(Context owner) {
            super(owner);
        }
        @Override
        public void handleMessage(Message msg) {
            Context context = getOwner();
            if (context != null) {
                switch (msg.what) {
                    case 1:
                        addCloseBtn(context);
                        break;
                }
            }
        }
    }

    /**
     * Created during class initialization, when activity is still null; adsLoadDone sets the real
     * owner before each delayed message is sent.
     */
    private static ADSHandler adsHander = new ADSHandler(activity);

    static class WebViewClientEX extends WebViewClient {
        public WebViewClientEX() {

        }
        /**
         * A tapped link inside an ad web view opens the address through Tools.openWeb and counts
         * a click, and the view stays on the ad; a navigation without a tap (the ad page loading
         * or redirecting) goes on in the view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("ads Url =" + url);
            WebView.HitTestResult hit = view.getHitTestResult();
            if (hit == null || hit.getType() == WebView.HitTestResult.UNKNOWN_TYPE)
                return false;
            Tools.openWeb(activity, url);
            onAdsClick();
            return true;
        }
    }

    /**
     * Every key is optional and absent keys leave the current settings; an unknown "ads" value
     * changes nothing, and ADS_HIDDEN clears only bShowAds.
     */
    public static void fromJson(JSONObject obj) throws JSONException {
        if (obj.has("ads")) {
            int ads = obj.getInt("ads");
            switch (ads) {
                case ADS_HIDDEN:
                    bShowAds = false;
                    break;
                case ADS_SHOW:
                    bShowAds = true;
                    bShowCloseBtn = false;
                    bShowContinuously = false;
                    break;
                case ADS_SHOW_AND_CLOSE_BTN:
                    bShowAds = true;
                    bShowCloseBtn = true;
                    bShowContinuously = false;
                    break;
                case ADS_SHOW_AND_NO_CLOSE_BTN:
                    bShowAds = true;
                    bShowCloseBtn = false;
                    bShowContinuously = false;
                    break;
                case ADS_SEQUENCE:
                    bShowAds = true;
                    bShowCloseBtn = true;
                    bShowContinuously = true;
                    break;
                default:
                    break;
            }
        }

        // Both keys must be present, or the banner list is left as it was.
        if (obj.has("ads_order") && obj.has("ads_ids")) {
            setAdsType(obj.getString("ads_order"), obj.getString("ads_ids"));
        }

        if (obj.has("ads_delay")) {
            adsDelay = obj.getInt("ads_delay");
        }

        if (obj.has("ads_interstitials") && obj.has("ads_interstitial_ids")) {
            setAdsInterstitialType(obj.getString("ads_interstitials"),obj.getString("ads_interstitial_ids"));
        }

        if (obj.has("ads_interstitial_interval")) {
            // Clamped to at least 1, e.g. 0 or -3 becomes 1, which shows on every call.
            adsInterstitialInterval = Math.max(1, obj.getInt("ads_interstitial_interval"));
        }

        if (obj.has("ads_add_close_btn_delay")) {
            adsDelayAddCloseBtn = obj.getInt("ads_add_close_btn_delay");
        }
    }

    /**
     * Builds the interstitial list with the same '|' pairing as setAdsType but keeps every type
     * name; adsInterstitialItem is not reset, so nextAdsInterstitial continues from its position
     * in the new list.
     */
    private static void setAdsInterstitialType(String type, String ids) {
        Log.i("ads Interstitial id =" + ids);
        Log.i("ads Interstitial type = " + type);

        if (type == null || ids == null)
            return;

        adsInterstitialList = new ArrayList<AdsItem>();

        ArrayList<String> listTypes = new ArrayList<String>();
        ArrayList<String> listIDs = new ArrayList<String>();

        StringTokenizer st = new StringTokenizer(type, "|");
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            listTypes.add(token);
        }

        StringTokenizer st2 = new StringTokenizer(ids, "|");
        while(st2.hasMoreTokens()) {
            String token = st2.nextToken();
            listIDs.add(token);
        }

        int numTypes = listTypes.size();
        // Mismatched counts leave the new list empty, and nextAdsInterstitial then returns false.
        if (numTypes == listIDs.size()) {
            for (int i = 0; i < numTypes; i++) {
                adsInterstitialList.add(new AdsItem(listTypes.get(i), listIDs.get(i)));
            }
        }

        for (AdsItem item : adsInterstitialList) {
            item.log();
        }
    }

    /**
     * Parses "{w,h}" in dp and converts to pixels with rounding, e.g. "{320,50}" at density 1.5
     * gives 480 by 75; split with limit 2 leaves any third value inside the height, so parseInt
     * throws.
     */
    private static RelativeLayout.LayoutParams getLayoutParams(Context cx, String params) {
        final float scale = cx.getResources().getDisplayMetrics().density;
        String[] paramSet = params.replace("{","").replace("}","").split(",", 2);
        int width = (int) (Integer.parseInt(paramSet[0]) * scale + 0.5f);
        int height = (int) (Integer.parseInt(paramSet[1]) * scale + 0.5f);

        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Releases only the fb interstitial; the other interstitial types keep their objects.
     */
    public static void destroyInterstitialAds()
    {
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
    }
}
