package com.quadedor.openroomz.utils;

/**
 * Interface for intercepting url's
 */
public interface UrlInterceptListener {

    /**
     * Called when url intercepted and handled
     *
     * @param argType - type of the intercepted url
     */
    void onUrlIntercept(InterceptType argType);

    /**
     * Called when url is about to load.
     *
     * @param url - url that loads
     */
    void onUrlLoading(String url);

    /**
     * Called when url loading and replaced for another
     *
     * @param url - url that loads
     */
    void onSwapUrl(String url);

    /**
     * Called when a hotel url is loading
     *
     * @param hotelName - name of the hotel
     * @param fullUrl - original url of the hotel
     */
    void onHotel(String hotelName, String fullUrl);

    /**
     * Called when a place url is loading
     *
     * @param placeName - name of the place
     * @param fullUrl - original url of the place
     */
    void onPlace(String placeName, String fullUrl);
}
