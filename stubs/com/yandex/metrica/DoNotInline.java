// Stand-in for a piece of an analytics SDK that is not served: the marker annotation SubscriptionHelper carries.
package com.yandex.metrica;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface DoNotInline {
}
