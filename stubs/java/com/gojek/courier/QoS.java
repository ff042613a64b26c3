/* Stand-in for Gojek Courier's QoS, not served here: MQTT's delivery levels. */
package com.gojek.courier;

public enum QoS {
    ZERO,
    ONE,
    TWO
}
