/* Stand-in for Gojek Courier's @Unsubscribe (not served here). */
package com.gojek.courier.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Unsubscribe {
    String[] topics();
}
