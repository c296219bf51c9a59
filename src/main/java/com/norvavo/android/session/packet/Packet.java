package com.norvavo.android.session.packet;

/**
 * One stored packet of messages waiting to be sent.
 */
public interface Packet {

    /**
     * @return the whole content, or null when it cannot be read
     */
    String read();

    /**
     * @return the packet's id, also sent to the server as packet_id
     */
    String name();

    boolean delete();
}
