// Stand-in for the Xiaomi push SDK's logger hook: the SDK here logs nothing, so the logger is unused.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    public static void setLogger(Context context, LoggerInterface loggerInterface) {
    }
}
