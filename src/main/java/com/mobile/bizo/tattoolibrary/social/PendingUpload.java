/*
 * A value object for one queued upload. All fields are set in the constructor and are only read
 * afterwards.
 */
package com.mobile.bizo.tattoolibrary.social;

/**
 * A photo queued in the Upload table until the downloading service has posted it. The author is
 * the account e-mail as picked, and the local path holds the photo's Uri string. The uploaded
 * flag read from the table is not kept: only pending rows are read.
 */
public final class PendingUpload {
	private String author;
	private String name;
	private int categoryId;
	private String localPath;
	private boolean accepted;

	public PendingUpload(String author, String name, int categoryId, String localPath, boolean accepted) {
		// The five-argument form passes false for uploaded.
		this(author, name, categoryId, localPath, accepted, false);
	}

	public PendingUpload(String author, String name, int categoryId, String localPath, boolean accepted, boolean uploaded) {
		this.author = author;
		this.name = name;
		this.categoryId = categoryId;
		this.localPath = localPath;
		this.accepted = accepted;
	}

	public String getAuthor() {
		return author;
	}

	/** The Author column; the service sends it as the author of the upload. */
	public String getAuthorHash() {
		return author;
	}

	public String getName() {
		return name;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Returns the same string as getLocalPath.
	 */
	public String getPhotoUri() {
		return localPath;
	}

	public boolean isAccepted() {
		return accepted;
	}
}
