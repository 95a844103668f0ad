/*
 * Holds the id and author of a photo queued for removal; getRemovals builds one from each Remove
 * row whose Deleted is 0.
 */
package com.mobile.bizo.tattoolibrary.social;

public final class RemovedPhoto {
	private int id;
	private String author;

	public RemovedPhoto(int id, String author) {
		this(id, author, false);
	}

	public RemovedPhoto(int id, String author, boolean deleted) {
		this.id = id;
		this.author = author;
	}

	public int getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}
}
