/* Stand-in for Gojek Courier's @Subscribe (not served here). */
package com.gojek.courier.annotation;

import com.gojek.courier.QoS;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    String topic();

    QoS qos() default QoS.ONE;
}
