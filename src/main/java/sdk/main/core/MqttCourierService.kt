/*
 * Describes Courier MQTT subscribe and unsubscribe calls, built from these annotations.
 */
package sdk.main.core

import com.gojek.courier.QoS
import com.gojek.courier.annotation.Path
import com.gojek.courier.annotation.Subscribe
import com.gojek.courier.annotation.Unsubscribe
import io.reactivex.Observable
import sdk.main.core.inappmessaging.model.message.IAMMessage

interface MqttCourierService {

    /**
     * {topic} is filled from the argument; MQTT QoS 2 means exactly-once delivery.
     */
    @Subscribe(topic = "{topic}", qos = QoS.TWO)
    fun subscribe(@Path(value = "topic") topic: String): Observable<IAMMessage>

    @Unsubscribe(topics = ["{topic}"])
    fun unsubscribe(@Path(value = "topic") topic: String)
}
