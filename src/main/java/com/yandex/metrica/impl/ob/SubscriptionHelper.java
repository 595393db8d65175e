/*
 * Reads the device's active telephony subscriptions through a service lookup helper and turns each
 * one into a SubscriptionData holding its country and network codes, roaming flag and carrier
 * name. The codes are read through a compat helper on API 29 and above, and directly from
 * SubscriptionInfo below that. When the lookup returns null, an empty list is returned instead.
 */
package com.yandex.metrica.impl.ob;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.yandex.metrica.DoNotInline;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

@DoNotInline
@TargetApi(Build.VERSION_CODES.M)
public final class SubscriptionHelper {

    /**
     * Single shared instance; the private constructor stops other code from creating more, though
     * the one method is static.
     */
    public static final SubscriptionHelper INSTANCE = new SubscriptionHelper();

    private SubscriptionHelper() {
    }

    public static final List<SubscriptionData> getActiveSubscriptions(Context context) {
        Integer mnc;
        // Each element is cast to SubscriptionInfo below, so this list must hold only those
        // objects.
        List activeList = SystemServiceHelper.getSystemServiceSafely(
            ServiceName.SERVICE,
            context,
            Context.TELEPHONY_SUBSCRIPTION_SERVICE,
            "getting active subcription info list",
            "SubscriptionManager"
        );

        if(activeList != null){
            // Sized to the input list, since each subscription adds exactly one entry, in the same
            // order.
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(activeList, 10));

            for(Object item : activeList){
                Integer mcc;
                SubscriptionInfo subscriptionInfo = (SubscriptionInfo)item;

                // From API 29 the numeric getters are deprecated, so a compat helper reads the codes
                if (SystemServiceHelper.isApiAtLeast(Build.VERSION_CODES.Q)) {
                    mcc = SubscriptionInfoCompat.getMcc(subscriptionInfo);
                } else {
                    mcc = subscriptionInfo.getMcc();
                }

                if (SystemServiceHelper.isApiAtLeast(Build.VERSION_CODES.Q)) {
                    mnc = SubscriptionInfoCompat.getMnc(subscriptionInfo);
                } else {
                    mnc = subscriptionInfo.getMnc();
                }

                // Only DATA_ROAMING_ENABLE counts as roaming; any other value is reported as not
                // roaming.
                boolean dataRoaming = subscriptionInfo.getDataRoaming() == SubscriptionManager.DATA_ROAMING_ENABLE;

                CharSequence carrierName = subscriptionInfo.getCarrierName();
                // A missing carrier name stays null rather than becoming an empty string.
                String carrierNameText = null;
                if(carrierName != null){
                    carrierNameText = carrierName.toString();
                }
                result.add(new SubscriptionData(mcc, mnc, dataRoaming, carrierNameText));
            }
            return result;
        } else {
            // Callers get a read-only empty list here, not null, and not the mutable list built
            // above.
            return CollectionsKt.emptyList();
        }
    }
}
