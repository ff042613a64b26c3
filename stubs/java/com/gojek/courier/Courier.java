/*
 * Stand-in for Gojek Courier (not served here): implements a service interface whose @Subscribe methods
 * return an Observable of a topic's messages, and whose @Unsubscribe methods unsubscribe, over Paho.
 */
package com.gojek.courier;

import com.gojek.courier.annotation.Path;
import com.gojek.courier.annotation.Subscribe;
import com.gojek.courier.annotation.Unsubscribe;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;

import org.eclipse.paho.client.mqttv3.IMqttClient;

public class Courier {
    private final IMqttClient client;
    private final Function<byte[], Object> converter;

    /**
     * Takes a Paho client and one payload converter, while the library's Courier is built from a
     * configuration with message adapter factories.
     */
    public Courier(IMqttClient client, Function<byte[], Object> converter) {
        this.client = client;
        this.converter = converter;
    }

    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null) {
                String topic = fill(subscribe.topic(), method, args);
                return Observable.create(emitter -> client.subscribe(topic, subscribe.qos().ordinal(),
                        (t, message) -> emitter.onNext(converter.apply(message.getPayload()))));
            }
            Unsubscribe unsubscribe = method.getAnnotation(Unsubscribe.class);
            for (String topic : unsubscribe.topics()) {
                client.unsubscribe(fill(topic, method, args));
            }
            return null;
        });
    }

    private static String fill(String topic, Method method, Object[] args) {
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Path path = parameters[i].getAnnotation(Path.class);
            if (path != null) {
                topic = topic.replace("{" + path.value() + "}", String.valueOf(args[i]));
            }
        }
        return topic;
    }
}
