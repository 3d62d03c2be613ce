package kz.zalvivo.plugins.metrics.update;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;

public final class IpAddressResolver {

    private IpAddressResolver() {
        // Throwing here also stops reflection from making an instance.
        throw new IllegalStateException(getClass().getSimpleName() + " is Utility class");
    }

    public static String getIpAddress() {
        InetAddress address = findAddress();
        // Null when no usable interface or address is found.
        return address == null ? null : address.getHostAddress();
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback, or null.
     */
    static InetAddress findAddress() {
        try {
            // The first match follows the order in which the platform lists interfaces.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || !networkInterface.isUp()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped, so an interface with only IPv6 gives nothing.
                    if (address instanceof Inet4Address) return address;
                }
            }
        } catch (SocketException e) {
            // On this failure the loop stops and null is returned.
            ZalviVoMetrics.log.error("Failed to read network interfaces: {}", e.getMessage());
        }
        return null;
    }
}
