/*
 * Keeps one session's files in a directory named after its session key under the sessions root.
 * The directory holds a session info file, an optional crash flag file, attachment files, and
 * packet files of comma-terminated message strings. Messages are appended to one open packet,
 * tracked by three fields: the file, its writer and a character count. closePacket resets all
 * three together. A packet is closed and handed out as a FilePacket when the next message would
 * reach the size limit, or when nextPacket or getPackets is called. Static methods sort the
 * session directories on disk by what they contain.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.session.packet.FilePacket;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Storage {
    /**
     * The identifier of the root sessions' directory. The actual sessions are subdirectories.
     */
    public static final String SESSIONS_DIR = "applause_sessions";

    /**
     * Written on every updateSessionInfo and read back by readSessionInfoFromDisk.
     */
    public static final String SESSION_INFO_FILE = "session_info";

    /**
     * A presence-only flag with no content; listCrashedSessions selects the directories that
     * contain it.
     */
    public static final String CRASH_FILE = "has_crash";

    /**
     * The prefix of a message file. At the same time, there must not be any file starting with this
     * prefix that is *not* a message file.
     */
    public static final String MESSAGES_PREFIX = "messages";

    public static final String TAG = Storage.class.getSimpleName();

    /**
     * Used only to find the app's files directory.
     */
    private Context context;
    /**
     * The storage directory to use
     */
    private File storageDirectory = null;

    /**
     * Current packet file handle
     */
    private File currentPacketFile = null;

    /**
     * Writer for the current packet
     */
    private OutputStreamWriter currentPacketWriter = null;

    /**
     * Size of current packet file
     */
    private long currentPacketSize = 0;

    /**
     * Create a Storage object backed by the specified directory.
     *
     * @param ctx Application context.
     * @param directory A directory to back the storage on.
     * @return A storage object.
     */
    public static Storage fromDisk(Context ctx, String directory) {
        // Creates the directory if it is missing and keeps any existing contents. Session info is
        // not read here; the caller reads it afterwards.
        Storage storage = new Storage(ctx);
        LibLog.v(TAG, "Creating storage object for stored session " + directory);
        storage.createStorageDirectory(directory);
        return storage;
    }


    /**
     * storageDirectory is still null here, so updateSessionInfo skips the rename, creates a
     * directory named after the key and writes the info into it.
     */
    public static Storage fromApi(Context ctx, SessionInfo sessionInfo){
        if (sessionInfo == null) {
            throw new IllegalArgumentException("QaSession info must not be null");
        }
        LibLog.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());
        Storage storage = new Storage(ctx);
        storage.updateSessionInfo(sessionInfo);
        return storage;
    }

    private Storage(Context ctx) {
        context = ctx;
    }


    /**
     * The rename runs before the write so the info lands under the new key. For example, with a
     * key of "$local$abc" replaced by "K1", the directory is renamed to K1 and then session_info
     * is written inside it.
     */
    public void updateSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            throw new IllegalArgumentException("New session info must not be null");
        }

        changeSessionKey(sessionInfo.getSessionKey());

        // Save to disk as session info
        saveSessionInfoToDisk(sessionInfo);
    }

    /**
     * @return The root sessions' files directory
     */
    public static File getSessionsDir(Context ctx) {
        return new File(ctx.getFilesDir(), SESSIONS_DIR);
    }

    /**
     * The key only counts while storageDirectory is null; after a rename the field is already set,
     * so this just ensures the current directory exists. mkdirs also returns false when the
     * directory already exists.
     */
    private void createStorageDirectory(String sessionKey) {
        File sessionsRoot = getSessionsDir(context);
        if (storageDirectory == null) {
            storageDirectory = new File(sessionsRoot, sessionKey);
        }
        if (!storageDirectory.mkdirs()) {
            LibLog.d(TAG, "Failed to create storage directory " + storageDirectory.getAbsolutePath() + "; might already exist");
        } else {
            LibLog.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
        }
    }

    /**
     * Reads from the current directory, so it reflects the most recent successful rename.
     */
    SessionInfo readSessionInfoFromDisk() {
        return SessionInfo.readFromFile(new File(storageDirectory, SESSION_INFO_FILE));
    }

    private void saveSessionInfoToDisk(SessionInfo sessionInfo) {
        sessionInfo.writeToFile(new File(storageDirectory, SESSION_INFO_FILE));
    }

    /**
     * An empty or null key throws. If the rename fails, storageDirectory keeps its old path and
     * later writes go there.
     */
    private void changeSessionKey(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            throw new IllegalArgumentException("Cannot change session key to empty one");
        }
        LibLog.v(TAG, "Changing session key to " + sessionKey);

        // Old directory to ditch
        if (storageDirectory != null) {
            // The new directory is a sibling of the old one, inside the same sessions root.
            File dir = new File(storageDirectory.getParentFile(), sessionKey);
            if (!storageDirectory.renameTo(dir)) {
                LibLog.e(TAG, "Could not rename storage directory for session with (new) key=" + sessionKey);
            } else {
                storageDirectory = dir;
                // The open packet file moved with its directory.
                if (currentPacketFile != null) {
                    // Rebuilding the path keeps the FilePacket that is later returned for this
                    // packet pointing at the renamed location.
                    currentPacketFile = new File(dir, currentPacketFile.getName());
                }
            }
        }

        // Create the new directory if it does not exist
        createStorageDirectory(sessionKey);

        LibLog.v(TAG, "QaSession key changed to " + sessionKey);
    }

    /**
     * Touches the disk only when the requested state differs from the current one, so repeated
     * calls do nothing. It throws before any directory exists.
     */
    public void setCrashFlag(boolean state) {
        if (storageDirectory == null) {
            throw new IllegalStateException("No storage directory");
        }
        File crashFile = new File(storageDirectory, CRASH_FILE);
        boolean crashFileExists = crashFile.exists();
        if (state == true && crashFileExists == false) {
            createCrashFile(crashFile);
        } else if (state == false && crashFileExists == true) {
            deleteCrashFile(crashFile);
        }
    }

    private boolean createCrashFile(File crashFile) {
        boolean success = false;

        try {
            // createNewFile returns false if the file already exists, for example when another
            // caller created it after the exists check.
            if (!crashFile.createNewFile()) {
                LibLog.w(TAG, "Failed to create the crash flag file " + crashFile);
            } else {
                success = true;
            }
        } catch (IOException e) {
            LibLog.w(TAG, "Failed to create crash file");
        }

        return success;
    }

    private void deleteCrashFile(File crashFile) {
        if (!crashFile.delete()) {
            LibLog.w(TAG, "Failed to remove the crash flag file " + crashFile);
        }
    }

    /**
     * Store a message in the current packet.
     *
     * @param msg The message.
     * @return The packet that was closed to make room for the message, or null.
     */
    public Packet storeMessage(String msg) {
        // With a null id and no images, no attachments are moved.
        return storeMessage(null, msg, null);
    }

    /**
     * Store a message, that shall contain the given images.
     *
     * @param msg The message.
     * @param images Attached images for the message.
     * @return The packet that was closed to make room for the message, or null.
     */
    public Packet storeMessage(String id, String msg, List<Attachment> images) {
        // Holds the closed file so it can be returned after a fresh packet has been opened.
        File pk = null;

        // If the packet limit is reached with the new message, close the packet and start a new one
        if (currentPacketFile != null && currentPacketSize + msg.length() >= 819200L) {
            // The check runs before writing, and the trailing comma is left out of it. For
            // example, 819000 already written plus a 300-character message gives 819300, which is
            // at least 819200, so the old packet is closed and returned and the message starts a
            // new one. Sizes count String characters, not bytes.
            pk = currentPacketFile;
            closePacket();
        }

        // Opens a packet if none is open, either because none existed yet or because one was just
        // closed.
        ensurePacket();

        // If ensurePacket could not open a file, the writer is null and the message is not written.
        if (currentPacketWriter != null) {
            // A failure to open a packet file leaves the writer null, so the message is dropped at
            // this point.
            writeMessageContent(msg);
        }

        if (images != null) {
            // Attachments are moved even when the message text could not be written.
            moveMessageAttachments(id, images);
        }

        // Non-null only when the size limit forced a close. Session queues that packet for upload.
        return pk == null ? null : new FilePacket(pk);
    }

    private void writeMessageContent(String msg) {
        try {
            // Each message is followed by a comma, so a packet is a comma-terminated sequence with
            // no enclosing brackets. The size grows by the message length plus one.
            currentPacketWriter.write(msg);
            currentPacketWriter.write(",");
            // Flushing after every message puts each message into the file immediately instead of
            // keeping it buffered.
            currentPacketWriter.flush();
            currentPacketSize += (msg.length() + 1);
        } catch (IOException e) {
            LibLog.e(TAG, "Could not write message to packet.");
        }
    }

    private void moveMessageAttachments(String id, List<Attachment> images) {
        // Move attachment files into the storage directory
        for (int i = 0; i < images.size(); i++) {
            Attachment attachment = images.get(i);
            // Passes the attachment's position in the list and the message id; Attachment decides
            // the resulting file name.
            attachment.moveToDirectory(storageDirectory, i, id);
        }
    }

    /**
     * Ensures a packet is open first. An empty packet is returned as null and stays open for the
     * next message; otherwise the packet is closed and returned, and the next store opens a new
     * file. If no file could be opened, the size is still 0, so the result is null.
     */
    public Packet nextPacket() {
        ensurePacket();

        FilePacket ret;
        if (currentPacketSize == 0L) {
            ret = null;
        } else {
            File res = currentPacketFile;
            closePacket();
            LibLog.v(TAG, "Closing message packet " + res.getName());
            ret = new FilePacket(res);
        }

        return ret;
    }

    private void ensurePacket() {
        OutputStreamWriter fw;
        File nf;

        // Does nothing while a packet is open, so an existing writer is never replaced.
        if (currentPacketFile == null) {
            String packetIdent = Strings.randomString();
            nf = new File(storageDirectory, MESSAGES_PREFIX + "_" + packetIdent);
            LibLog.v(TAG, "Starting new package file " + nf.getName());

            try {
                if (!nf.createNewFile()) {
                    LibLog.w(TAG, "Failed to 'touch' the new packet file " + nf.getName());
                }
                // FileWriter with append false starts the new file empty.
                fw = new FileWriter(nf, false);
            } catch (IOException e) {
                LibLog.e(TAG, "Could not open messages file for writing.");
                // Returning here leaves all three packet fields unchanged, so the writer stays
                // null.
                return;
            }

            currentPacketFile = nf;
            currentPacketWriter = fw;
            currentPacketSize = 0;
        }
    }

    private void closePacket() {
        if (currentPacketFile == null) {
            throw new IllegalStateException("There is no current packet.");
        }
        try {
            // The inner finally closes the writer even when flush throws; an IOException from
            // either call is only logged.
            try {
                currentPacketWriter.flush();
            } finally {
                currentPacketWriter.close();
            }
        } catch (IOException e) {
            LibLog.w(TAG, "Could not correctly close FileWriter for packet " + currentPacketFile.getName());
        }
        // The fields are reset even after a failed close, so the next ensurePacket opens a fresh
        // file.
        currentPacketFile = null;
        currentPacketWriter = null;
        currentPacketSize = 0;
    }


    /**
     * @return A list of packets (each represented a File) stored for this session.
     */
    public List<Packet> getPackets() {

        // First, close current packet.
        if (currentPacketFile != null) {
            // Closing first makes the current file a finished packet that the scan below includes,
            // even if it is still empty; the next store opens a new file.
            closePacket();
        }

        ArrayList<Packet> ret = new ArrayList<Packet>();

        if (storageDirectory != null) {

            // Scan for stored messages and return them
            File[] res = storageDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(MESSAGES_PREFIX);
                }
            });

            if (res != null) {
                for (File f : res) {
                    ret.add(new FilePacket(f));
                }
            }
        }

        return ret;
    }

    /**
     * Collects files whose names start with "screenshot" and contain the id, dropping any for
     * which Attachment reports no screenshot.
     */
    public List<Attachment> getAttachments(final String id) {
        List<Attachment> res = new ArrayList<Attachment>();
        if (storageDirectory != null) {
            File[] files = storageDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains(id) && filename.startsWith("screenshot");
                }
            });
            if (files != null) {
                for (File f : files) {
                    Attachment a = Attachment.createFromScreenshotFile(f);
                    if (a.hasScreenshot()) {
                        res.add(a);
                    }
                }
            }
        }
        return res;
    }

    /**
     * @return Names of the sessions' storage directories that contain message packets.
     */
    public static List<String> listCurrentSessions(Context ctx) {
        // Keeps entries that list at least one message file. Plain files list as null and are
        // excluded, and a missing sessions root gives an empty list.
        File sessionsDir = getSessionsDir(ctx);
        String[] res = sessionsDir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                String[] list = f.list(new FilenameFilter() {
                    public boolean accept(File d, String fname) {
                        return fname.startsWith(MESSAGES_PREFIX);
                    }
                });
                return list != null && list.length > 0;
            }
        });
        if (res == null) {
            res = new String[] {};
        }
        return Arrays.asList(res);
    }

    /**
     * Selects the session directories that contain the crash flag file, whatever else they hold.
     */
    public static List<String> listCrashedSessions(Context context) {
        File sessionsDir = getSessionsDir(context);
        String[] res = sessionsDir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                String[] list = f.list(new FilenameFilter() {
                    public boolean accept(File d, String fname) {
                        return fname.equals(CRASH_FILE);
                    }
                });
                return list != null && list.length > 0;
            }
        });
        if (res == null) {
            res = new String[] {};
        }
          return Arrays.asList(res);
    }

    /**
     * The inverse of listCurrentSessions. Entries with no message files are included, and so are
     * entries that cannot be listed, such as plain files.
     */
    public static List<String> listCompletedSessions(Context context) {
        File sessionsDir = getSessionsDir(context);
        String[] res = sessionsDir.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                String[] list = f.list(new FilenameFilter() {
                    public boolean accept(File d, String fname) {
                        return fname.startsWith(MESSAGES_PREFIX);
                    }
                });
                return list == null || list.length == 0;
            }
        });
        if (res == null) {
            res = new String[] {};
        }
        return Arrays.asList(res);
    }

    /**
     * getPackets closes the open packet first, so it is deleted too. Session info, the crash flag
     * and attachments stay on disk.
     */
    public void discardPackets() {
        LibLog.d(TAG, "Discarding packets from " + storageDirectory);
        List<Packet> packets = getPackets();
        for (Packet packet : packets) {
            if (!packet.delete()) {
                LibLog.w(TAG, "Failed to delete packet " + packet.name());
            }
        }
    }

    /**
     * Also closes the open packet as a side effect. Only the first listed packet equal to the
     * argument is deleted.
     */
    public void discardPacket(Packet packet) {
        LibLog.d(TAG, "Discarding packet from " + storageDirectory);
        List<Packet> packets = getPackets();
        for (Packet p : packets) {
            if (p.equals(packet)) {
                if (!p.delete()) {
                    LibLog.w(TAG, "Failed to delete packet " + p.name());
                }
                break;
            }
        }
    }
}
