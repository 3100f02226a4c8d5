/*
 * Sends one SNTP client packet over UDP port 123, turns the server's transmit timestamp in the
 * reply into Unix milliseconds, and keeps it for getTime; until a request succeeds, getTime
 * returns 0.
 */
package com.melsanex.platform.service;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks a time server for the time (SNTP, RFC 4330) and keeps the answer, corrected by half the
 * round trip.
 */
class NtpClient
{
  static final long SECONDS_1900_TO_1970=2208988800L;

  boolean request(String host, int timeout)
  {
    try (DatagramSocket socket=new DatagramSocket())
    {
      socket.setSoTimeout(timeout);
      byte[] buf=new byte[48];
      buf[0]=0x1B; // version 3, client mode
      long sent=System.currentTimeMillis();
      socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(host), 123));
      DatagramPacket reply=new DatagramPacket(buf, buf.length);
      socket.receive(reply);
      long received=System.currentTimeMillis();
      long server=readTime(buf, 40);
      time=server+(received-sent)/2;
      return true;
    }
    catch (Exception ex)
    {
      // A timeout or any other failure leaves the stored time as it was.
      return false;
    }
  }

  static long readTime(byte[] buf, int offset)
  {
    long seconds=0, fraction=0;
    for (int i=0; i<4; i++) seconds=(seconds<<8)|(buf[offset+i]&0xFF);
    for (int i=4; i<8; i++) fraction=(fraction<<8)|(buf[offset+i]&0xFF);
    // The low 32 bits are a binary fraction of a second: 0x80000000 gives 0x80000000*1000/2^32 =
    // 500 ms.
    return (seconds-SECONDS_1900_TO_1970)*1000L+fraction*1000L/0x100000000L;
  }

  long getTime()
  {
    return time;
  }

  private long time;
}
