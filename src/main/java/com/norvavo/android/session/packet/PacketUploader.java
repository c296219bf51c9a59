/*
 * Forwards a single packet or a list of packets to a PacketSender, adding the username and
 * password from the injected AuthStorage. The credentials are read again on each call rather than
 * kept, so a change in AuthStorage applies to the next send.
 */
package com.norvavo.android.session.packet;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.session.PacketSender;

import java.util.List;

public class PacketUploader
{
   PacketSender packetSender;
   private final AuthStorage authStorage;

   public PacketUploader(PacketSender packetSender)
   {
      this.packetSender = packetSender;
      authStorage = AppInjector.getInstance( AuthStorage.class );
   }

   public void put(Packet packet)
   {
      packetSender.sendPacket(packet, authStorage.getUsername(), authStorage.getPassword());
   }

   public void addAll(List<Packet> messages)
   {
      packetSender.sendPacket(messages, authStorage.getUsername(), authStorage.getPassword());
   }
}
