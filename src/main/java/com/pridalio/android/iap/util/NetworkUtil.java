/*
 * Answers connectivity questions for the device and registers receivers for connectivity changes.
 * The status and type methods each fetch the active network from ConnectivityManager. They fall
 * back to false, -1 or null when there is no manager or no active network. Two further methods
 * read the local host name and the first site-local IPv4 address from Java's networking classes,
 * and return null on failure. Unregistering needs the same receiver that was registered, on the
 * same Context.
 */
package com.pridalio.android.iap.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public final class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    private NetworkUtil() {
    }

    //--------------------------------------------------------------------------
    // 네트워크 데이터 수집
    //--------------------------------------------------------------------------
    /**
     * 네트워크 사용 가능 여부
     *
     * @return true 사용 가능, false 사용 불가
     */
    public static boolean isAvailable(final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Available means a connection could be made, not that one exists; isConnected is the
        // stricter check.
        return (networkInfo != null && networkInfo.isAvailable());
    }

    /**
     * 네트워크 연결 여부
     *
     * @return true 연결, false 아님
     */
    public static boolean isConnected(final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * 네트워크 연결 가능 여부 확인
     *
     * @return true 연결 가능, false 불가능
     */
    public static boolean isConnectedOrConnecting(final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * 연결된 네트워크 타입 얻기
     */
    public static int getNetworkType(final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // -1 stands for no active network; otherwise the value is a ConnectivityManager TYPE_
        // constant such as TYPE_WIFI.
        return (networkInfo == null) ? -1 : networkInfo.getType();
    }

    /**
     * 연결된 네트워크 타입 이름 얻기
     */
    public static String getNetworkTypeName(final Context context) {
        final NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null) ? networkInfo.getTypeName() : null;
    }

    private static NetworkInfo getActiveNetworkInfo(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so a missing manager and the lack of an active network
        // both come back as null here.
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * 물리적인 Host명 얻기
     */
    public static String getLocalHostName() {
        String localHostName = null;
        try {
            // getLocalHost resolves this host's own name; on failure the exception is printed and
            // null is returned.
            final InetAddress inetAddress = InetAddress.getLocalHost();
            localHostName = inetAddress.getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return localHostName;
    }

    /**
     * Host IP 주소 얻기
     */
    public static String getLocalIpAddress() {
        try {
            final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                final NetworkInterface iface = ifaces.nextElement();
                if (iface.isUp() && !iface.isLoopback()) {
                    final Enumeration<InetAddress> inetAddresses = iface.getInetAddresses();
                    while (inetAddresses.hasMoreElements()) {
                        final InetAddress inetAddress = inetAddresses.nextElement();
                        // An address qualifies only if it is site-local (private ranges such as
                        // 192.168.x.x or 10.x.x.x), not loopback and not link-local. Among those,
                        // the first IPv4 address in enumeration order is returned and IPv6
                        // addresses are passed over.
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                            final String address = inetAddress.getHostAddress();
                            if (inetAddress instanceof Inet4Address) {
                                return address;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Null when no interface has a qualifying address or the enumeration fails.
        return null;
    }

    //--------------------------------------------------------------------------
    // 네트워크 연결 BroadcastReceiver 등록
    //--------------------------------------------------------------------------

    /**
     * 네트워크 연결 BroadcastReceiver를 등록한다.
     *
     * @param callback
     */
    public static void registerConnectivityReceiver(final Context context, final ConnectivityReceiver callback) {
        // The receiver hears each CONNECTIVITY_ACTION broadcast while registered; it must be
        // unregistered on the same Context or the receiver is leaked.
        context.registerReceiver(callback, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 네트워크 연결 BroadcastReceiver를 등록 해제한다.
     *
     * @param receiver
     */
    public static void unregisterConnectivityReceiver(final Context context, final ConnectivityReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
