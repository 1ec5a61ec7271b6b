/*
 * Supplies device details for the install request: the screen size in pixels and the first usable
 * IP address found on the device's network interfaces.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import jp.zenvanex.omotenashi.core.Component;

public class FingerprintUtil {

    public static void initialize() {
        // no-op
    }

    @NonNull
    public static String getScreenSizeDescription() {
        Context context = Component.getInstance().getContext();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Locale.US keeps the digits ASCII; a 1080 by 1920 display gives "1080x1920".
        return String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels);
    }

    @NonNull
    public static String getIpAddress() {
        try {
            final Enumeration<NetworkInterface> netIfs = NetworkInterface.getNetworkInterfaces();
            // Interfaces and addresses are scanned in the order the platform reports them, and the
            // first qualifying one wins, whether IPv4 or IPv6.
            while (netIfs.hasMoreElements()) {
                final NetworkInterface netIf = netIfs.nextElement();
                final Enumeration<InetAddress> addresses = netIf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Loopback, wildcard and link-local addresses are logged and skipped; any
                    // other address is returned at once.
                    if (address.isLoopbackAddress()) {
                        OmoteLog.v("IPAddress (Loopback): %s", address.getHostAddress());
                    } else if (address.isAnyLocalAddress()) {
                        OmoteLog.v("IPAddress (AnyLocal): %s", address.getHostAddress());
                    } else if (address.isLinkLocalAddress()) {
                        OmoteLog.v("IPAddress (LinkLocal) %s", address.getHostAddress());
                    } else {
                        OmoteLog.v("IPAddress: %s", address.getHostAddress());
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            OmoteLog.w("Failed to get network interfaces.");
        }
        // Reached when no interface has a qualifying address or the interface list cannot be read;
        // callers get "" rather than null.
        return "";
    }

    @NonNull
    public static String getDeviceInfoHash() {
        return "";
    }
}
