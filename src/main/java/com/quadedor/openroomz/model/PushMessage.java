/*
 * Stores push message text in the Parse local datastore, along with any URL found in the text, an
 * author and a timestamp. Messages are matched by their exact full text, not a normalised form.
 * saveOrUpdate finds messages with that text, then refreshes a single match or replaces duplicates
 * with one new message, pinning under PUSH_MESSAGE_GROUP. compareTo orders messages by their
 * stored time, so sorted lists run oldest first.
 */
package com.quadedor.openroomz.model;

import android.text.TextUtils;

import com.quadedor.openroomz.Utils;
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

@ParseClassName("PushMessage")
public class PushMessage extends ParseObject implements Comparable<PushMessage> {

	public PushMessage() {
		// A default constructor is required.
	}

	public String getText() {
		// The full text doubles as the lookup key in getMessagesWithText and getMessage.
		return getString("fullText");
	}

	public void setText(String fullText) {
		put("fullText", fullText);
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
	 * Generates a new random UUID on each call, replacing the previous value.
	 */
	public void setUuidString() {
		put("uuid", UUID.randomUUID().toString());
	}

	public String getUuidString() {
		return getString("uuid");
	}

	public static ParseQuery<PushMessage> getQuery() {
		ParseQuery<PushMessage> query = ParseQuery.getQuery(PushMessage.class);
		// Only pinned messages on this device are searched.
		query.fromLocalDatastore();
		return query;
	}

	public static ParseQueryAdapter.QueryFactory<PushMessage> getPushMessageQueryFactory() {
		// Every create() returns a new local query sorted newest createdAt first.
		return new ParseQueryAdapter.QueryFactory<PushMessage>() {
			@Override
			public ParseQuery<PushMessage> create() {
				ParseQuery<PushMessage> query = getQuery();
				query.orderByDescending("createdAt");
				return query;
			}
		};
	}

	public static PushMessage getNewMessage() {
		PushMessage msg = new PushMessage();
		msg.setUuidString();
		// The author stays unset when no user is logged in.
		if (ParseUser.getCurrentUser() != null) {
			msg.setAuthor(ParseUser.getCurrentUser());
		}
		msg.setTime(Calendar.getInstance().getTimeInMillis());
		return msg;
	}

	public static void getMessagesWithText(String text, FindCallback<PushMessage> callback) {
		ParseQuery<PushMessage> query = getQuery();
		// Matching is exact and case-sensitive; "Hello" and "hello" are different messages.
		query.whereEqualTo("fullText", text);
		query.findInBackground(callback);
	}

	/**
	 * Runs getFirst synchronously on the caller's thread; any exception is printed and turned into
	 * a null return.
	 */
	public static PushMessage getMessage(String text) {
		PushMessage message;
		ParseQuery<PushMessage> query = getQuery();
		query.whereEqualTo("fullText", text);
		try {
			message = query.getFirst();
		} catch (Exception e) {
			e.printStackTrace();
			message = null;
		}
		return message;
	}

	public static void saveOrUpdate(final String text, final SuccessListener listener) {

		// The URL is taken once, before the lookup, and reused in both the update and create
		// paths.
		final String url = Utils.getUrlInText(text);

		getMessagesWithText(text, new FindCallback<PushMessage>() {
			@Override
			public void done(List<PushMessage> messages, ParseException e) {
				if (e == null) {
					// With exactly one match the message is refreshed; with none or several a new
					// one is built.
					if (messages != null && !messages.isEmpty()) {
						if (messages.size() == 1) {
							PushMessage message = messages.get(0);
							// An empty or null URL leaves any URL already stored on the message
							// untouched.
							if (!TextUtils.isEmpty(url))
								message.setUrl(url);

							if (ParseUser.getCurrentUser() != null) {
								message.setAuthor(ParseUser.getCurrentUser());
							}
							message.setTime(Calendar.getInstance().getTimeInMillis());
							message.setText(text);
							// The listener receives true only if re-pinning the updated message
							// succeeds.
							message.pinInBackground(ORDelegate.PUSH_MESSAGE_GROUP, new SaveCallback() {
								@Override
								public void done(ParseException e) {
									if (e == null) {
										if (listener != null) listener.onFinish(true);
									} else {
										if (listener != null) listener.onFinish(false);
									}
								}
							});
							// Prevents the create path below from also running after an update.
							return;
						} else {
							// All duplicates are unpinned, e.g. two copies of the same text, and
							// creation proceeds without waiting for the unpin to finish.
							ParseObject.unpinAllInBackground(ORDelegate.PUSH_MESSAGE_GROUP, messages);
						}
					}
					PushMessage p = getNewMessage();
					// A new message gets a URL only if one was found in the text.
					if (!TextUtils.isEmpty(url))
						p.setUrl(url);
					p.setText(text);
					p.pinInBackground(ORDelegate.PUSH_MESSAGE_GROUP, new SaveCallback() {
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
					// The lookup failed, so false is reported and nothing is pinned.
					if (listener != null) listener.onFinish(false);
				}
			}
		});
	}

	@Override
	public int compareTo(PushMessage another) {
		// Ascending by timeInMillis: a message stamped 1000 sorts before one stamped 2000.
		return Long.compare(this.getTime(), another.getTime());
	}
}
