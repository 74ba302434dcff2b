/*
 * Bean for one rating. songId and userId can be set but have no getters in this class, so only the
 * comment and the star value are read back.
 */
package com.bridalio.data;

/**
 * A user's rating of a channel: the stars and the comment.
 */
public class Rating {
	private String comment;
	/**
	 * A float, so half stars and other fractions are kept as given.
	 */
	private float rating;
	private int songId;
	private int userId;

	public String getComment() {
		return comment;
	}

	public float getRating() {
		return rating;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void setSongId(int songId) {
		this.songId = songId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
