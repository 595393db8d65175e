// Stand-in for a piece of an analytics SDK that is not served: what SubscriptionHelper reads from the
// SubscriptionManager.
package com.yandex.metrica.impl.ob;

import android.annotation.SuppressLint;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ServiceName {

    @SuppressLint("MissingPermission")
    public static final Function1<SubscriptionManager, List<SubscriptionInfo>> SERVICE =
            SubscriptionManager::getActiveSubscriptionInfoList;

    private ServiceName() {
    }
}
