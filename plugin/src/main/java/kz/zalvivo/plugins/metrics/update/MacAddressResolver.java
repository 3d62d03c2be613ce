/*
 * Gives the hardware address of the interface that holds the address from
 * IpAddressResolver.findAddress, as uppercase hex pairs joined by "-".
 */
package kz.zalvivo.plugins.metrics.update;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.StringJoiner;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;

public final class MacAddressResolver {

    private MacAddressResolver() {
        throw new IllegalStateException(getClass().getSimpleName() + " is Utility class");
    }

    /**
     * The MAC address of the interface that holds this machine's address, as "AA-BB-CC-DD-EE-FF",
     * or null.
     */
    public static String getMacAddress() {
        InetAddress address = IpAddressResolver.findAddress();
        try {
            // Maps the chosen IPv4 address back to its interface. A null address skips the lookup.
            NetworkInterface networkInterface = address == null ? null : NetworkInterface.getByInetAddress(address);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            // Also null when the interface has no hardware address or it cannot be read.
            if (mac == null) return null;
            StringJoiner joiner = new StringJoiner("-");
            // A signed byte of -1 formats as "FF", so each pair is always two hex digits.
            for (byte b : mac) joiner.add(String.format("%02X", b));
            return joiner.toString();
        } catch (SocketException e) {
            ZalviVoMetrics.log.error("Failed to read the MAC address: {}", e.getMessage());
            return null;
        }
    }
}
