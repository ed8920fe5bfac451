/*
 * Exception that carries a ProxyCheckFailure code as its message.
 */
package name.dortalio.netmode.core.checks

import java.io.IOException

class CheckException(val failure: ProxyCheckFailure) : IOException(failure.name)
