/*
 * Holds one users' content photo as loaded for display: its id, name, image URL and size, author,
 * flags and like count. ReportIssue lists the reasons a photo can be reported, each with a numeric
 * id and a string resource.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.memePhoto.R;

public final class UsersContentPhoto {    
    public enum ReportIssue {
        VIOLENCE(0, R.string.users_content_report_issue_violence),
        RIGHTS(1, R.string.users_content_report_issue_rights),
        SEX(2, R.string.users_content_report_issue_sex),
        ABUSE(3, R.string.users_content_report_issue_abuse),
        HARMFUL(4, R.string.users_content_report_issue_harmful),
        CHILD(5, R.string.users_content_report_issue_child),
        SPAM(6, R.string.users_content_report_issue_spam);

        /**
         * Ids run from 0 to 6 in declaration order.
         */
        public final int issueId;
        public final int nameResId;

        private ReportIssue(int issueId, int nameResId) {
            this.issueId = issueId;
            this.nameResId = nameResId;
        }

    }

    private int id;
    private String name;
    private String url;
    private int width;
    private int height;
    private boolean featured;
    private String author;
    private boolean mine;
    private boolean approved;
    private int likes;
    
    /**
     * Short form that sets the like count to 0.
     */
    public UsersContentPhoto(int id, String name, String url, int width, int height, boolean featured, String author, boolean mine, boolean approved) {
        this(id, name, url, width, height, featured, author, mine, false, 0, false, false, false, approved);

    }
    
    public UsersContentPhoto(int id, String name, String url, int width, int height, boolean featured,
            String author, boolean mine, boolean isBatch, int likes, boolean isLatest, boolean isPopular, boolean isSnapshot, boolean approved) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.width = width;
        this.height = height;
        this.featured = featured;
        this.author = author;
        this.mine = mine;
        this.likes = likes;
        this.approved = approved;
    }
    
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public boolean isFeatured() {
        return featured;
    }

    public String getAuthor() {
        return author;
    }
    
    /**
     * Splits on single spaces and returns the first token, so "first last" gives "first". A null
     * author gives null, and an author made only of spaces gives an empty string, because split
     * drops trailing empty tokens and leaves an empty array.
     */
    public String getAuthorFirstName() {
        String[] tokens = author == null ? null : author.split(" ");
        return tokens == null ? null : tokens.length > 0 ? tokens[0] : "";
    }
    
    public boolean isMine() {
        return mine;
    }
    
    public boolean isApproved() {
        return approved;
    }
    
    public int getLikes() {
        return likes;
    }
}
