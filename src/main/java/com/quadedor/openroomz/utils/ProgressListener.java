package com.quadedor.openroomz.utils;

/**
 * Used as callback for progress changes
 */
public interface ProgressListener {
	
	/**
	 * Called on progress started
	 */
	void onProgressStarted();
	
	/**
	 * Called on progress finished
	 */
	void onProgressFinished();
	
	/**
	 * Called on progress changed
	 * @param progress Current progress
	 */
	void onProgressChanged(int progress);
}
