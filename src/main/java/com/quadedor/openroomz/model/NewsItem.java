/*
 * Maps a news entry onto a Parse object with string fields for title, content, links, a code and
 * start and end times. It provides a query and an adapter factory listing entries newest first.
 */
package com.quadedor.openroomz.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

@ParseClassName("NewsItem")
public class NewsItem extends ParseObject {


  public NewsItem() {
    // A default constructor is required.
  }

  public String getEndDateTime() {
    // Start and end times are stored and returned as plain strings; nothing here parses or checks
    // their format.
    return getString("endDateTime");
  }

  public void setEndDateTime(String time) {
    put("endDateTime", time);
  }

  public String getStartDateTime() {
    return getString("startDateTime");
  }

  public void setStartDateTime(String time) {
    put("startDateTime", time);
  }

  public String getImageUrl() {
    return getString("imageUrl");
  }

  public void setImageUrl(String url) {
    put("imageUrl", url);
  }

  public String getNewsUrl() {
    return getString("newsUrl");
  }

  public void setNewsUrl(String url) {
    put("newsUrl", url);
  }

  public String getNewsTitle() {
    return getString("newsTitle");
  }

  public void setNewsTitle(String title) {
    put("newsTitle", title);
  }

  public String getNewsContent() {
    return getString("newsContent");
  }

  public void setNewsContent(String content) {
    put("newsContent", content);
  }


  public String getNewsCode() {
    return getString("newsCode");
  }

  public void setNewsCode(String code) {
    put("newsCode", code);
  }

  /**
   * Unlike the other model queries this one does not call fromLocalDatastore, so it runs against
   * the Parse server rather than pinned objects.
   */
  public static ParseQuery<NewsItem> getQuery() {
    ParseQuery<NewsItem> query = ParseQuery.getQuery(NewsItem.class);
    
    return query;
  }

  public static ParseQueryAdapter.QueryFactory<NewsItem> getNewsItemQueryFactory() {
    // Each adapter refresh gets a new query ordered by createdAt, latest first.
    return new ParseQueryAdapter.QueryFactory<NewsItem>() {
      @Override
      public ParseQuery<NewsItem> create() {
        ParseQuery<NewsItem> query = getQuery();
        query.orderByDescending("createdAt");
        return query;
      }
    };
  }

}
