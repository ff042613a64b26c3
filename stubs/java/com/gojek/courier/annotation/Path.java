/* Stand-in for Gojek Courier's @Path, not served here: fills a {placeholder} of a topic. */
package com.gojek.courier.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Path {
    String value();
}
