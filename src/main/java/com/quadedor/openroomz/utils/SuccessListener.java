package com.quadedor.openroomz.utils;

/**
 * Callback reporting whether an operation succeeded
 */
public interface SuccessListener {
	
	/**
	 * Called when the operation is finished
	 * @param success {@code true} if the operation succeeded and {@code false} otherwise
	 */
	void onFinish(boolean success);

}
