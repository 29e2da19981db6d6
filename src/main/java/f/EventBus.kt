/*
 * Holds one PublishRelay of Messages, created the first time value is read; a subscriber gets only
 * the messages accepted after it subscribes.
 */
package f

import android.os.Message
import com.jakewharton.rxrelay3.PublishRelay

/**
 * The bus on which the accessibility service posts what it sees; every subscriber gets every message.
 */
object EventBus {

    val relay = lazy { PublishRelay.create<Message>() }
}
