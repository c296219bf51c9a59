/*
 * Keeps hotel records in the Parse local datastore, keyed by an upper-cased hotel name and
 * carrying a URL, author and timestamp. Every query starts from getQuery, so lookups only see
 * objects pinned on this device. saveOrUpdate is the write path: it looks the name up, then either
 * updates the single match or creates a fresh record from getNewHotel. Results reach the caller
 * through a SuccessListener, and several hotels with one name are collapsed into one new record.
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

@ParseClassName("Hotel")
public class Hotel extends ParseObject {

  public Hotel() {
    // A default constructor is required.
  }

  public String getName() {
    // saveOrUpdate stores names upper-cased, so a hotel saved as "Hilton" reads back as "HILTON".
    return getString("hotelName");
  }

  public void setName(String title) {
    put("hotelName", title);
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
   * Each call makes a new random UUID and replaces any earlier one, so it should only run once per
   * record, as getNewHotel does.
   */
  public void setUuidString() {
    put("uuid", UUID.randomUUID().toString());
  }

  public String getUuidString() {
    return getString("uuid");
  }

  /**
   * fromLocalDatastore limits every derived query to pinned objects, and no server round trip is
   * made.
   */
  public static ParseQuery<Hotel> getQuery() {
    ParseQuery<Hotel> query = ParseQuery.getQuery(Hotel.class);
    query.fromLocalDatastore();
    return query;
  }

  public static ParseQueryAdapter.QueryFactory<Hotel> getHotelQueryFactory() {
    // Each create() builds a fresh query, newest createdAt first, for the adapter to run.
    return new ParseQueryAdapter.QueryFactory<Hotel>() {
      @Override
      public ParseQuery<Hotel> create() {
        ParseQuery<Hotel> query = getQuery();
        query.orderByDescending("createdAt");
        return query;
      }
    };
  }

  // get a new hotel stamped with the current user and time
  public static Hotel getNewHotel() {
    Hotel hotel = new Hotel();
    hotel.setUuidString();
    // With no logged-in user the author key is left unset rather than set to null; name and URL
    // are left for the caller.
    if (ParseUser.getCurrentUser() != null) {
      hotel.setAuthor(ParseUser.getCurrentUser());
    }
    hotel.setTime(Calendar.getInstance().getTimeInMillis());
    return hotel;
  }


  public static void getHotelsWithName(String hotelName, FindCallback<Hotel> callback) {
    ParseQuery<Hotel> query = getQuery();
    // The argument is upper-cased to match the stored form, so "hilton" and "Hilton" find the same
    // rows; a null name throws before any query runs.
    query.whereEqualTo("hotelName", hotelName.toUpperCase());
    query.findInBackground(callback);
  }

  public static void getAllHotels(FindCallback<Hotel> callback) {
    ParseQuery<Hotel> query = getQuery();
    query.findInBackground(callback);
  }

  /**
   * Blocks the calling thread on getFirst; whenever getFirst throws, the trace is printed and null
   * is returned, so callers cannot tell a failed lookup from another null result.
   */
  public static Hotel getHotel(String hotelName) {
    Hotel hotel;
    ParseQuery<Hotel> query = getQuery();
    query.whereEqualTo("hotelName", hotelName.toUpperCase());
    try {
      hotel = query.getFirst();
    } catch (Exception e) {
      e.printStackTrace();
      hotel = null;
    }
    return hotel;
  }

  public static void saveOrUpdate(final String url, final String hotelName, final SuccessListener listener) {
    // Outcome by match count: query error reports false, one match is updated in place, zero or
    // several lead to a new record.
    getHotelsWithName(hotelName, new FindCallback<Hotel>() {
      @Override
      public void done(List<Hotel> hotels, ParseException e) {
        if (e == null) {
          if (hotels != null && !hotels.isEmpty()) {
            // The single match is refreshed with the new URL, current user and time, and its name
            // is rewritten upper-cased.
            if (hotels.size() == 1) {
              Hotel hotel = hotels.get(0);
              hotel.setUrl(url);
              if (ParseUser.getCurrentUser() != null) {
                hotel.setAuthor(ParseUser.getCurrentUser());
              }
              hotel.setTime(Calendar.getInstance().getTimeInMillis());
              hotel.setName(hotelName.toUpperCase());
              // Re-pinning under HOTEL_GROUP stores the edits locally; the listener learns whether
              // that pin succeeded.
              hotel.pinInBackground(ORDelegate.HOTEL_GROUP, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                  if (e == null) {
                    if (listener != null) listener.onFinish(true);
                  } else {
                    if (listener != null) listener.onFinish(false);
                  }
                }
              });
              // Returning here keeps the update path from falling through and also creating a new
              // hotel.
              return;
            } else {
              // With, say, three "HILTON" records, all three are unpinned so the new record below
              // becomes the only one; the unpin is not awaited before the create starts.
              ParseObject.unpinAllInBackground(ORDelegate.HOTEL_GROUP, hotels);
            }
          }
          // Reached for no matches or after the duplicates were unpinned.
          Hotel h = getNewHotel();
          h.setUrl(url);
          h.setName(hotelName.toUpperCase());
          h.pinInBackground(new SaveCallback() {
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
          // The lookup failed, so nothing is written and false is reported.
          if (listener != null) listener.onFinish(false);
        }
      }
    });
  }

}
