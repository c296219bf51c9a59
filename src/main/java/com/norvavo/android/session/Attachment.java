package com.norvavo.android.session;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.util.Files;

import java.io.File;

/**
 * This class represents information about the files to be submitted as an issue.
 * For each attachment submitted as an issue a list of files is returned on the upload URLs.
 * This class provides information about what form the files should take.
 *
 * -- The files have the form screenshot_xxxx_yyyy.png, and overlay_xxxx_yyyy.png.
 */
public class Attachment {
	final private static String TAG = Attachment.class.getSimpleName();

	private File screenshot;
    private File overlay;

    private Attachment() {}

    /**
     * Either file may be null; the single-argument parsing path depends on that.
     */
    public Attachment(File screenshot, File overlay) {
    	this.screenshot = screenshot;
    	this.overlay = overlay;
	}

    /**
     * Returns the screenshot file. May be null.
     *
     * @return
     */
	public File getScreenshot() {
		return screenshot;
	}

	/**
	 * Returns the overlay file. May be set or null, depending on whether the cached attachment data contains
	 * separate overlay data.
	 *
	 * @return
	 */
	public File getOverlay() {
		return overlay;
	}

	/**
	 * Deletes the files specified by {@link #getScreenshot()} and {@link #getOverlay()} from the file system.
	 *
	 * @return true if both screenshot and overlay files are successfully deleted from the flie system.
	 */
	public boolean delete() {
	    // A null file counts as deleted, so an attachment with no files reports success.
	    boolean screenshotSuccess = true;
	    boolean overlaySuccess    = true;

	    if(screenshot != null) {
	    	screenshotSuccess = screenshot.delete();
	    }

	    if(overlay != null) {
	    	overlaySuccess = overlay.delete();
	    }

	    return screenshotSuccess && overlaySuccess;
	}

	public boolean hasOverlay() {
		return this.overlay != null;
	}

	@Override
	public String toString() {
		return "Attachment{"+
			       "screenshot="+screenshot+
			       ", overlay="+overlay+
			    "}";
	}

	public static String createNameForFile(File f, String prefix, int id, String packetId) {
		return prefix + "_" + id + "_" + packetId + Files.getExtension(f.getName());
	}

	/**
	 * Moves the files to a given directory. The new name format is screenshot_ID_XXXXX.ext
	 * @param dir
	 * @param id Unique within a packet Id used to differentiate the attachments belonging to a message.
	 * @param packetId Unique Id of the message the attachment belongs to.
	 */
	public void moveToDirectory(File dir, int id, String packetId) {
		// Each file is moved on its own; if one move fails the other may already have moved,
		// leaving the pair split across directories.
		moveFile(this.screenshot, dir, "screenshot", id, packetId);
		moveFile(this.overlay, dir, "overlay", id, packetId);
	}

	/**
	 * Moves srcFile to destDir by renaming it.
	 * @param srcFile The original screenshot file
	 * @param destDir The destination directory
	 * @param stype Determines the storage pattern.
	 */
	private void moveFile(File srcFile, File destDir, String stype, int id, String packetId) {
		if(srcFile == null)
			return;

		// The extension comes from the source name, so "a.png" with prefix "overlay", id 2 and
		// packet "p9" becomes "overlay_2_p9" followed by whatever Files.getExtension returns for
		// "a.png".
		String dstNewFileName = createNameForFile(srcFile, stype, id, packetId);

		File dstFile = new File(destDir, dstNewFileName);

		// Sanity: check for the source file
		if(!srcFile.exists()) {
			LibLog.e(TAG, "File " + srcFile + " does not exist");
			return;
		}

		// Sanity: if a dstFile exists with the same file name - do not overwrite
		if(dstFile.exists()) {
			LibLog.e(TAG, "File " + dstFile + " already exists");
			return;
		}

		// Try to rename the file (same partition)
		if(srcFile.renameTo(dstFile)) {
			return;
		}

		LibLog.e(TAG, "Failed to move attachment file from " + srcFile + " to " + dstFile.getAbsolutePath());
	}

	/**
	 * Creates a new Attachment instance based on a file name.
	 * Example: screenshot_1_xxxx.png
	 *
	 * Assumes that the overlay file has the same name as the screenshot file but with prefix 'overlay'.
	 *
	 * @param screenshotFile
	 * @return Returns an empty attachment if the file is not a screenshot file or it is a directory.
	 */
	public static Attachment createFromScreenshotFile(File screenshotFile) {
		// Every early return hands back an attachment whose screenshot and overlay are both null,
		// so callers must check hasScreenshot().
		Attachment attachment = new Attachment();

		// Ignore directories
		if(screenshotFile.isDirectory()) {
			LibLog.d(TAG, "File " + screenshotFile + " is a directory");
			return attachment;
		}

		// Split the screenshot file on parts.
		String[] splitted = (screenshotFile.getName()).split("_");

		// Exactly three underscore-separated parts are required, so "screenshot_1_x_y.png" is
		// rejected and an id or packet id containing "_" cannot be parsed back.
		if(splitted.length != 3) {
			LibLog.d(TAG, "Not valid file name " + screenshotFile.getName());
			return attachment;
		}

		// First part should be the keyword 'screenshot'
		if(!splitted[0].equals("screenshot")) {
			LibLog.d(TAG, "File " + screenshotFile + " is not a screenshot");
			return attachment;
		}

		// Prepare the conversion data
		String id = splitted[1];
		String packetId     = splitted[2];
		// The overlay name keeps the third part whole, extension included, so
		// "screenshot_1_p9.png" looks for "overlay_1_p9.png" in the same directory.
		String overlayFileName = "overlay_" + id + "_" + packetId;

		// Try to get the overlay
		File overlayFile = new File(screenshotFile.getParentFile(), overlayFileName);

		// A missing overlay, or a directory under that name, leaves the attachment with a
		// screenshot only.
		if(!overlayFile.exists() || !overlayFile.isFile()) {
			overlayFile = null;
		}

		attachment = new Attachment(screenshotFile, overlayFile);
		LibLog.d(TAG, "From " + screenshotFile + " got " + attachment);

		return attachment;
	}

	public boolean hasScreenshot() {
		return this.screenshot != null;
	}
}
