// Stand-in for a piece of an analytics SDK that is not served: looks a system service up and applies a
// function to it, turning any failure into null.
package com.yandex.metrica.impl.ob;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import kotlin.jvm.functions.Function1;

public final class SystemServiceHelper {

    private SystemServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <S, R> R getSystemServiceSafely(Function1<S, R> fn, Context context, String serviceName,
                                                  String what, String className) {
        try {
            Object service = context.getSystemService(serviceName);
            return service == null ? null : fn.invoke((S) service);
        } catch (Throwable t) {
            Log.w("SystemServiceHelper", "Exception while " + what + " with " + className, t);
            return null;
        }
    }

    public static boolean isApiAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
