/*
 * Static helpers that read the caller's address from a RequestDetails. getConsumerIpAddress trusts
 * proxy headers first and falls back to the socket's remote address. isLocalCall ignores those
 * headers and uses only the remote address, which it compares against this machine's network
 * interfaces.
 */
package com.sylatix.enterprise.application.security.core.net;

import com.sylatix.enterprise.application.security.core.common.request.RequestDetails;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HostAddress {

  private HostAddress() {
  }

  private static final String UNKNOWN = "unknown";

  /**
   * Gets the consumer's IP address.
   */
  public static String getConsumerIpAddress(RequestDetails requestDetails) {
    // Headers are tried in this order: x-forwarded-for, then Proxy-Client-IP, then
    // WL-Proxy-Client-IP, then the remote address. The first usable value wins.
    String ip = requestDetails.getHeader("x-forwarded-for");

    // A header counts as unusable when it is absent, empty, or equal to "unknown" in any letter
    // case. For example, "UNKNOWN" moves on to the next header.
    if (ip == null || ip.length() == 0 || UNKNOWN.equalsIgnoreCase(ip)) {
      ip = requestDetails.getHeader("Proxy-Client-IP");
    }

    if (ip == null || ip.length() == 0 || UNKNOWN.equalsIgnoreCase(ip)) {
      ip = requestDetails.getHeader("WL-Proxy-Client-IP");
    }

    if (ip == null || ip.length() == 0 || UNKNOWN.equalsIgnoreCase(ip)) {
      ip = requestDetails.getRemoteAddr();
    }

    // The header value is returned as it was received. It is not split, so a comma-separated
    // x-forwarded-for chain comes back whole.
    return ip;
  }

  /**
   * Checks if the IP address in the request matches any interface on this machine.
   *
   * @return Returns true if the remote IP of the request matches the one set on a network interface
   * of this machine, false otherwise.
   */
  public static boolean isLocalCall(RequestDetails requestDetails) {
    String consumerIpAddress = requestDetails.getRemoteAddr();

    try {
      // A literal IP string is parsed without any name lookup. A host name may need a DNS lookup
      // and can throw UnknownHostException.
      InetAddress inetAddress = InetAddress.getByName(consumerIpAddress);

      if (inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()) {
        log.debug("Found local or loopback address.");
        return true;
      }

      // This returns null when no interface on this machine is bound to the address, and that null
      // is what makes the result false.
      NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
      boolean foundInterface = (networkInterface != null);

      if (foundInterface) {
        log.debug("Call from '{}' matched the network interface '{}'.", consumerIpAddress,
            networkInterface.getDisplayName());
      } else {
        log.warn("Did not find any matching network interfaces for call from '{}'.",
            consumerIpAddress);
      }

      return foundInterface;
    } catch (UnknownHostException | SocketException e) {
      log.error("Failed to check whether call from '" + consumerIpAddress + "' was a local call.",
          e);
    }

    // Reached only after a lookup or socket failure, so any error is treated as a call that is not
    // local.
    return false;
  }

}
