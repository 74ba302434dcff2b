/*
 * Mutable bean with no logic, filled field by field through setters. Strings are null and ints are
 * 0 until they are set. Only some fields have getters; clickCount, directURL, marketing,
 * mdcStoreURL, publishDate and versionName can be written but not read through this class.
 */
package com.bridalio.ads;

/**
 * A house-ad product from the ads server: the app it advertises, its texts, images and links, and
 * where it is shown (AdsPosition 1 = player poster).
 */
public class MDCProduct {
	/**
	 * Where the ad is placed; 1 means the player poster, and no other value has a meaning inside
	 * this class.
	 */
	private int adsPosition;
	/**
	 * Identifies the advertised app, as opposed to name, which is its display text.
	 */
	private String applicationId;
	private int clickCount;
	private String directURL;
	private String marketURL;
	private int marketing;
	private String mdcStoreURL;
	private String name;
	/**
	 * Kept as a raw int code; nothing here maps it to a platform name.
	 */
	private int platform;
	private String posterImageURL;
	/**
	 * Held as the server sent it, never parsed into a date.
	 */
	private String publishDate;
	private String slogan;
	private String sloganImageURL;
	private String textButton;
	private String versionName;

	/**
	 * Read to decide placement, so a product whose position was never set reports 0, not 1.
	 */
	public int getAdsPosition() {
		return adsPosition;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getMarketURL() {
		return marketURL;
	}

	public String getName() {
		return name;
	}

	public int getPlatform() {
		return platform;
	}

	public String getPosterImageURL() {
		return posterImageURL;
	}

	public String getSlogan() {
		return slogan;
	}

	public String getSloganImageURL() {
		return sloganImageURL;
	}

	public String getTextButton() {
		return textButton;
	}

	public void setAdsPosition(int adsPosition) {
		this.adsPosition = adsPosition;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public void setDirectURL(String directURL) {
		this.directURL = directURL;
	}

	public void setMarketURL(String marketURL) {
		this.marketURL = marketURL;
	}

	public void setMarketing(int marketing) {
		this.marketing = marketing;
	}

	public void setMdcStoreURL(String mdcStoreURL) {
		this.mdcStoreURL = mdcStoreURL;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public void setPosterImageURL(String posterImageURL) {
		this.posterImageURL = posterImageURL;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public void setSloganImageURL(String sloganImageURL) {
		this.sloganImageURL = sloganImageURL;
	}

	public void setTextButton(String textButton) {
		this.textButton = textButton;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
