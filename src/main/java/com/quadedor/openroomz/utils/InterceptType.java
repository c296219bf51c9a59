package com.quadedor.openroomz.utils;

/**
 * Contains available types of intercepted urls
 * Used for {@link UrlInterceptListener}
 */
public enum InterceptType {
	
	/**
	 * Profile url
	 */
	PROFILE,
	
	/**
	 * Share page url
	 */
	SHARE,
	
	/**
	 * Error page url
	 */
	ERROR

}
