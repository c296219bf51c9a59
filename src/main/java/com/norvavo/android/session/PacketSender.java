package com.norvavo.android.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.Network;
import com.norvavo.android.util.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A packet sender service, that uses ExecutorService & alike to send the packets.
 *
 */
public class PacketSender {
	private static final String TAG = PacketSender.class.getSimpleName();

	Session session;
	/**
	 * A single thread means packets are sent one at a time, in the order they were queued.
	 */
	ExecutorService executorService = Executors.newSingleThreadExecutor();

	public PacketSender(Session session) {
		if(session == null) {
			throw new IllegalArgumentException("Session object must not be null");
		}

		this.session = session;
	}

	public void sendPacket(List<Packet> packets, String email, String password) {
		for(Packet p : packets) {
			// Offload the packet sending to the executor service
			executorService.execute(new PacketSenderRunnable(email, password, p));
		}
	}

	public void sendPacket(Packet packet, String email, String password) {
		executorService.execute(new PacketSenderRunnable(email, password, packet));
	}

	class PacketSenderRunnable implements Runnable {
		String email, password;
		Packet packet;
		PacketSenderRunnable(String email, String password, Packet packet) {
			this.email = email;
			this.password = password;
			this.packet = packet;
		}

		@Override
		public void run() {
			__sendPacket(packet, email, password);
		}
	}

	/**
	 * A blocking version of sendPacket().
	 */
	private boolean __sendPacket(Packet packet, String email, String password) {
		boolean packetSentOk = false;

		if(packet == null) {
			throw new IllegalArgumentException("Packet cannot be null.");
		}

		String requestData = buildPacketRequest(packet);

		// A null request means the packet was empty or could not be formatted; it is counted as
		// sent and offline mode stays unchanged.
		if(requestData == null) {
			packetSentOk = true;
		} else {
			JSONObject packetResponse = sendPacketRequest(requestData, email, password);
			packetSentOk = processPacketResponse(packetResponse, packet);			

			// Any failure switches the session to offline mode
			if(!packetSentOk) {
				session.setOfflineMode(true);
			}
		}

		return packetSentOk;
	}

	private String buildPacketRequest(Packet packet) {
		String requestData = null;
		String messagesArray = null;

		if(packet.read() != null) {
			messagesArray = formatMessagesArray(packet.read(), packet);

			if(messagesArray != null) {
				requestData = formatRequestJson(messagesArray, packet);
			}
		}

		return requestData;
	}

	JSONObject sendPacketRequest(String packetData, String email, String password) {
		JSONObject jsonResponse = null;

		try {
			jsonResponse = Network.sendRequest("device/messages", packetData, email, password);
		} catch(IOException ex) {
			// Ignored
		}

		return jsonResponse;
	}

	String formatMessagesArray(String data, Packet packet) {
		String messagesArray = null;

		// No post data, remove the empty packet
		if (data.length() < 2) {
			try { packet.delete(); } catch(Exception ex) { LibLog.e(TAG, "Failed to delete empty packet "+packet.name()); };
		} else {
			data = data.trim();

			// The stored messages end with a trailing comma; removing it turns "{a},{b}," into the
			// JSON array "[{a},{b}]".
			if (data.charAt(data.length() - 1) == ',') {
				data = data.substring(0, data.length() - 1);
			}

			messagesArray = "[" + data + "]";
		}

		return messagesArray;
	}

	String formatRequestJson(String messagesArray, Packet packet) {
		String requestData = null;

		try {
			Tree treeObject = new Tree();
			// This reads getSessionInfo() before the null check below; a null session info throws
			// here and is caught, giving a null request.
			treeObject.setValue(Protocol.CC.SESSION_KEY, session.getSessionInfo().getSessionKey());
			treeObject.setValue(Protocol.MC.PACKET_ID, packet.name());
			SessionInfo info = session.getSessionInfo();
			if (info != null){
				TestCycle testCycle = info.getTestCycle();
				if (testCycle != null){
					treeObject.setValue(Protocol.MC.TEST_CYCLE, testCycle.getId());
				}
			}

			// The placeholder is replaced after minifying, so the raw messages text goes into the
			// JSON without being escaped twice.
			treeObject.setValue(Protocol.MC.MESSAGES, "#MESSAGES#");

			requestData = treeObject.toMinifiedJSON().replace("\"#MESSAGES#\"", messagesArray);

			Log.i(TAG, "packet ok");
		} catch(Exception ex) {
			Log.w(TAG, "packet failed", ex);
		}

		return requestData;
	}

	private boolean processPacketResponse(JSONObject jsonResponse, Packet packet) {
		boolean packetSentOk = false;

		if (jsonResponse == null) {
			LibLog.w(TAG, "Invalid response from the server while sending packet " + packet.name());
		} else {
			String responseStatus = retrievePacketResponseStatus(jsonResponse);

			if (responseStatus.equals(Protocol.SC.OK)) {
				packetSentOk = processSuccessfulPacketResponse(jsonResponse, packet);
			} else if (responseStatus.equals(Protocol.SC.BAD_SESSION)) {
				packetSentOk = processBadSessionPacketResponse(jsonResponse, packet);
			} else if (responseStatus.equals(Protocol.SC.INTERNAL_ERROR)) {
				LibLog.w(TAG, "Internal server error occurred while trying to send packet " + packet.name());
			} else {
				LibLog.e(TAG, "Unexpected status response from the server: " + responseStatus);
			}
		}

		return packetSentOk;
	}

	String retrievePacketResponseStatus(JSONObject jsonResponse) {
		// A response without a status string is treated as an internal error.
		String status = Protocol.SC.INTERNAL_ERROR;

		try {
			status = jsonResponse.getString(Protocol.CC.STATUS);
		} catch (JSONException ex) {
			// Ignored
		}

		return status;
	}

	boolean processSuccessfulPacketResponse(JSONObject jsonResponse, Packet packet) {
		try {
			// The packet is deleted before attachments are uploaded, so a failed upload cannot
			// resend the packet itself.
			packet.delete();
		} catch(Exception ex) {
			LibLog.e(TAG, "Failed to delete packet "+packet.name());
		}

		JSONObject uploadUrls = jsonResponse.optJSONObject(Protocol.MC.UPLOAD_URLS);

		// With no upload_urls, or an empty set, the send counts as complete without uploading
		// anything.
		return uploadUrls == null || uploadUrls.length() <= 0 || sendAttachments(uploadUrls);
	}

	private boolean processBadSessionPacketResponse(JSONObject jsonResponse, Packet packet) {
		LibLog.w(TAG, "BAD_SESSION received - removing session " + session.getSessionInfo().getSessionKey());
		session.storage.discardPacket(packet);
		return false;
	}

	protected void deleteMessageAttachments(List<Attachment> attachments) {
		if(attachments == null) {
			return;
		}

		for(Attachment a : attachments) {
			if(!a.delete()) {
				LibLog.w(TAG, "Failed to delete attachment " + a);
			}
		}
	}

	/**
	 * Retreives the list of file attachments previously saved into internal storage.
	 *
	 * @param messageId
	 * @return the attachments, or null if there are none
	 */
	protected List<Attachment> obtainMessageAttachments(String messageId) {
		synchronized (this) {
			List<Attachment> fileList = session.getStorage().getAttachments(messageId);

			// An empty list becomes null, so callers check for null only.
			if (fileList.isEmpty())
				fileList = null;

			return fileList;
		}
	}

	protected Bitmap mergeBitmaps(File screenshotFile, File overlayFile) {
		Bitmap screenshotBitmap = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());

		// decodeFile gives back an immutable bitmap, so a mutable ARGB_8888 copy is needed for the
		// Canvas to draw on.
		Bitmap resultBitmap = screenshotBitmap.copy(Bitmap.Config.ARGB_8888, true);

		Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());

		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(overlayBitmap, 0, 0, new Paint());

		screenshotBitmap.recycle();
		overlayBitmap.recycle();

		return resultBitmap;
	}

	protected boolean writeBitmap(Bitmap bitmap, File screenshotFile) {
		boolean success = false;

		FileOutputStream fOut = null;

		try {
			fOut = new FileOutputStream(screenshotFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			success = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(fOut != null) {
				try {
					fOut.close();
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return success;
	}

	/**
	 * Converts the data the given messages in the upload_urls structure returned by the server
	 * into an array (possible single element) of upload urls.
	 *
	 * @param uploadUrls
	 * @param messageId
	 * @return
	 * @throws org.json.JSONException
	 */
	protected JSONArray convertUploadUrls(JSONObject uploadUrls, String messageId) throws JSONException {
		JSONArray messageUploadUrls;

		// The upload url may be either an array or a single string.
		if(uploadUrls.get(messageId) instanceof JSONArray) {
			messageUploadUrls = uploadUrls.getJSONArray(messageId);
		} else {
			messageUploadUrls = new JSONArray();
			messageUploadUrls.put(uploadUrls.getString(messageId));
		}

		return messageUploadUrls;
	}

	/**
	 * Uploads the attachments of the given message on on the given URLs.
	 *
	 * @param uploadUrls
	 * @param messageId
	 * @return
	 * @throws JSONException
	 */
	protected boolean sendMessageAttachments(JSONObject uploadUrls, String messageId) throws JSONException {
		// Retrieve the upload URLs for the message's attachments
		JSONArray messageUploadUrls = convertUploadUrls(uploadUrls, messageId);

		List<Attachment> attachments = obtainMessageAttachments(messageId);
		LibLog.d(TAG, "Uploading " + (attachments == null ? 0 : attachments.size()) + " attachments(s)");

		// Ok, its still possible there's no image
		if(attachments != null && !attachments.isEmpty()) {
			// Perform merging of the attachments
			for(Attachment a : attachments) {
				if(a.hasOverlay()) {
					Bitmap resultBitmap = mergeBitmaps(a.getScreenshot(), a.getOverlay());
					// The merged image overwrites the screenshot file, and the write result is
					// ignored.
					writeBitmap(resultBitmap, a.getScreenshot());
				}
			}

			boolean uploadSucceeded = Network.uploadFiles(messageUploadUrls, attachments);

			if(!uploadSucceeded) {
				LibLog.e(TAG, "Error while uploading attachments");
				return false;
			}
		}

		// Cleanup
		deleteMessageAttachments(attachments);

		return true;
	}

	/**
	 * Sends the attachments referenced in the upload_urls section of the JSON representation
	 * of the server's response to sending a packet.
	 *
	 * @param uploadUrls
	 * 			JSON structure containing the upload URLs section of the server response for a packet send operation.
	 * @return
	 * 			Returns true if and only if the attachments for all messages in the response were sent successfully.
	 */
	protected boolean sendAttachments(JSONObject uploadUrls) {
		try {
			for(Iterator<?> iterator = uploadUrls.keys(); iterator.hasNext();) {
				String messageId = iterator.next().toString();

				if(!sendMessageAttachments(uploadUrls, messageId)) {
					// The first message whose upload fails stops the loop, and later messages are
					// not tried.
					return false;
				}

				LibLog.d(TAG, "Uploaded attachments for message " + messageId);
			}
		} catch(JSONException ex) {
			LibLog.e(TAG, "Error while parsing upload_urls section of server response");
			return false;
		}

		return true;
	}
}
