/*
 * Records places in the Parse local datastore under an upper-cased place name, with a URL, author
 * and timestamp. Queries come from getQuery and so only see objects pinned on this device.
 * saveOrUpdate finds records by name and then updates a lone match or replaces any others with one
 * new record from getNewPlace. Every write pins under PLACE_HISTORY_GROUP, and the caller learns
 * the outcome through a SuccessListener.
 */
package com.quadedor.openroomz.model;

import com.quadedor.openroomz.utils.ORDelegate;
import com.quadedor.openroomz.utils.SuccessListener;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@ParseClassName("PlaceHistory")
public class PlaceHistory extends ParseObject {

  public PlaceHistory() {
    // A default constructor is required.
  }

  public String getName() {
    // Values written by saveOrUpdate are upper-case, e.g. "Central Park" is stored as "CENTRAL
    // PARK".
    return getString("placeName");
  }

  public void setName(String title) {
    put("placeName", title);
  }

  public ParseUser getAuthor() {
    return getParseUser("author");
  }

  public void setAuthor(ParseUser currentUser) {
    put("author", currentUser);
  }

  public String getUrl() {
    return getString("url");
  }

  public void setUrl(String url) {
    put("url", url);
  }

  public long getTime() {
    return getLong("timeInMillis");
  }

  public void setTime(long timeInMillis) {
    put("timeInMillis", timeInMillis);
  }

  /**
   * A fresh random UUID is stored on each call, overwriting any previous one.
   */
  public void setUuidString() {
    put("uuid", UUID.randomUUID().toString());
  }

  public String getUuidString() {
    return getString("uuid");
  }


  public static ParseQuery<PlaceHistory> getQuery() {
    ParseQuery<PlaceHistory> query = ParseQuery.getQuery(PlaceHistory.class);
    // Restricts reads to objects pinned locally; nothing is fetched from the server.
    query.fromLocalDatastore();
    return query;
  }

  public static ParseQueryAdapter.QueryFactory<PlaceHistory> getPlaceHistoryQueryFactory() {
    return new ParseQueryAdapter.QueryFactory<PlaceHistory>() {
      // Builds a new query on each call so the adapter always lists the most recently created
      // places first.
      @Override
      public ParseQuery<PlaceHistory> create() {
        ParseQuery<PlaceHistory> query = getQuery();
        query.orderByDescending("createdAt");
        return query;
      }
    };
  }


  // get a new place stamped with the current user and time
  public static PlaceHistory getNewPlace() {
    PlaceHistory placeHistory = new PlaceHistory();
    placeHistory.setUuidString();
    // Author is set only when someone is logged in; callers must still supply name and URL.
    if (ParseUser.getCurrentUser() != null) {
      placeHistory.setAuthor(ParseUser.getCurrentUser());
    }
    placeHistory.setTime(Calendar.getInstance().getTimeInMillis());
    return placeHistory;
  }

  public static void getPlacesWithName(String name, FindCallback<PlaceHistory> callback) {
    ParseQuery<PlaceHistory> query = getQuery();
    // Upper-casing the argument matches the stored form; a null name would throw here before the
    // background find starts.
    query.whereEqualTo("placeName", name.toUpperCase());
    query.findInBackground(callback);
  }

  public static void saveOrUpdate(final String url, final String placeName, final SuccessListener listener) {
    // Reports false on a query error; otherwise updates a single match or creates a new place.
    getPlacesWithName(placeName, new FindCallback<PlaceHistory>() {
      @Override
      public void done(List<PlaceHistory> places, ParseException e) {
        if (e == null) {
          if (places != null && !places.isEmpty()) {
            // The only match is updated: URL, author when logged in, current time and an
            // upper-cased name.
            if (places.size() == 1) {
              PlaceHistory place = places.get(0);
              place.setUrl(url);
              if (ParseUser.getCurrentUser() != null) {
                place.setAuthor(ParseUser.getCurrentUser());
              }
              place.setTime(Calendar.getInstance().getTimeInMillis());
              place.setName(placeName.toUpperCase());
              // Pins the updated place back into PLACE_HISTORY_GROUP and passes the pin's success
              // or failure to the listener.
              place.pinInBackground(ORDelegate.PLACE_HISTORY_GROUP, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                  if (e == null) {
                    if (listener != null) listener.onFinish(true);
                  } else {
                    if (listener != null) listener.onFinish(false);
                  }
                }
              });
              // Stops here so an updated place is not followed by a duplicate new one.
              return;
            } else {
              // Two or more matches are all unpinned from the group, and without waiting for that
              // the code goes on to create a single replacement.
              ParseObject.unpinAllInBackground(ORDelegate.PLACE_HISTORY_GROUP, places);
            }
          }
          // Covers both the no-match case and the case where duplicates were just removed.
          PlaceHistory p = getNewPlace();
          p.setUrl(url);
          p.setName(placeName.toUpperCase());
          p.pinInBackground(ORDelegate.PLACE_HISTORY_GROUP, new SaveCallback() {
            @Override
            public void done(ParseException e) {
              if (e == null) {
                if (listener != null) listener.onFinish(true);
              } else {
                if (listener != null) listener.onFinish(false);
              }
            }
          });
        } else {
          // The find itself failed, so no place is created or changed.
          if (listener != null) listener.onFinish(false);
        }
      }
    });
  }

}
