/*
 * Fills two lookup arrays indexed by enum ordinal: DIRECT and HTTP proxy types, and the
 * REFUSED_STREAM and CANCEL error codes, get nonzero entries, while every other ordinal keeps the
 * array default of zero.
 */
package app.util.switchmap;

import java.net.Proxy;

import okhttp3.internal.http2.ErrorCode;

/**
 * Ordinal lookup tables for switches on proxy types and HTTP/2 error codes.
 */
public final class SwitchMaps {
    public static final int[] $SwitchMap$java$net$Proxy$Type = new int[Proxy.Type.values().length];
    public static final int[] $SwitchMap$okhttp3$internal$http2$ErrorCode;

    static {
        $SwitchMap$java$net$Proxy$Type[Proxy.Type.DIRECT.ordinal()] = 1;
        $SwitchMap$java$net$Proxy$Type[Proxy.Type.HTTP.ordinal()] = 2;
        $SwitchMap$okhttp3$internal$http2$ErrorCode = new int[ErrorCode.values().length];
        $SwitchMap$okhttp3$internal$http2$ErrorCode[ErrorCode.REFUSED_STREAM.ordinal()] = 1;
        $SwitchMap$okhttp3$internal$http2$ErrorCode[ErrorCode.CANCEL.ordinal()] = 2;
    }
}
