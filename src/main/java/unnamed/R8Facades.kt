package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.receiveAsFlow

/** R8's name for the coroutines flow facade: `y` is `receiveAsFlow`. */
object aL {
    fun <T> y(channel: ReceiveChannel<T>) = channel.receiveAsFlow()
}

/** R8's name for the coroutine-scope facade: `f` is `ensureActive`. */
object ps {
    fun f(scope: CoroutineScope) = scope.ensureActive()
}
