/*
 * Serializable record of an author's rank, name, photo URI, total likes, hash and whether the
 * author is the current user.
 */
package com.mobile.bizo.tattoolibrary.social;

import java.io.Serializable;

public class UsersContentAuthor implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int rank;
	private String name;
	private String photoUri;
	private int allLikesCount;
	private String authorHash;
	private boolean me;
	
	public UsersContentAuthor(int rank, String name, String photoUri, int allLikesCount, String authorHash, boolean me) {
		this.rank = rank;
		this.name = name;
		this.photoUri = photoUri;
		this.allLikesCount = allLikesCount;
		this.authorHash = authorHash;
		this.me = me;
	}

	public int getRank() {
		return rank;
	}

	public String getName() {
		// Removes, case-insensitively, an @ followed by g or q, "ma", two letters from i/l/f,
		// optional dots and "com", with spaces allowed between. A null name stays null.
		return name == null ? name : name.replaceAll("(?i)@( )*[gq]ma[ilf][ilf]( )*(\\.)*( )*com", "");
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public int getAllLikesCount() {
		return allLikesCount;
	}

	public String getAuthorHash() {
		return authorHash;
	}

	public boolean isMe() {
		return me;
	}
	
}
