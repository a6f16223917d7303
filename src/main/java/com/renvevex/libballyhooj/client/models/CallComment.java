/*
 * Holds one text comment with its author and time, and orders comments newest first.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.Date;

public class CallComment implements Comparable<CallComment> {

  public BriefContact author;
  public String comment;
  public Date time;

  @Override
  public int compareTo(CallComment comment) {
    // Negates the time comparison, so a 10:00 comment sorts before a 9:00 one; both times must be
    // non-null.
    return -time.compareTo(comment.getTime());
  }

  public CallComment(String comment, BriefContact author, Date time) {
    this.comment = comment;
    this.author = author;
    this.time = time;
  }

  public String getAuthorAvatarUrl() {
    return author.getAvatarUrl();
  }

  public String getAuthorName() {
    return author.getName();
  }

  public String getComment() {
    return comment;
  }

  public Date getTime() {
    return time;
  }
}
