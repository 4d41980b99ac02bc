/*
 * Holds two int arrays, indexed by enum ordinal and filled once at class initialization, that map
 * chosen proxy types and HTTP/2 error codes to case numbers; unlisted constants read 0.
 */
package app.net.enummap;

import java.net.Proxy;

import okhttp3.internal.http2.ErrorCode;

// Ordinal lookup tables used by switch statements over proxy types and HTTP/2 error codes.
public final class ProxyErrorCodeMap {
    public static final int[] $SwitchMap$java$net$Proxy$Type = new int[Proxy.Type.values().length];
    public static final int[] $SwitchMap$okhttp3$internal$http2$ErrorCode;

    static {
        // DIRECT gives 1 and HTTP gives 2, so SOCKS reads 0.
        $SwitchMap$java$net$Proxy$Type[Proxy.Type.DIRECT.ordinal()] = 1;
        $SwitchMap$java$net$Proxy$Type[Proxy.Type.HTTP.ordinal()] = 2;
        // Sized from values() so every ErrorCode ordinal is a valid index.
        $SwitchMap$okhttp3$internal$http2$ErrorCode = new int[ErrorCode.values().length];
        $SwitchMap$okhttp3$internal$http2$ErrorCode[ErrorCode.REFUSED_STREAM.ordinal()] = 1;
        $SwitchMap$okhttp3$internal$http2$ErrorCode[ErrorCode.CANCEL.ordinal()] = 2;
    }
}
