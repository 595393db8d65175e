// Stand-in for a piece of an analytics SDK that is not served: one active subscription as
// SubscriptionHelper reports it.
package com.yandex.metrica.impl.ob;

public final class SubscriptionData {
    public final Integer mcc;
    public final Integer mnc;
    public final boolean dataRoaming;
    public final String carrierName;

    public SubscriptionData(Integer mcc, Integer mnc, boolean dataRoaming, String carrierName) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.dataRoaming = dataRoaming;
        this.carrierName = carrierName;
    }
}
