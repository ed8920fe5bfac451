/*
 * Failure categories a proxy check reports, one per stage or cause.
 */
package name.dortalio.netmode.core.checks

enum class ProxyCheckFailure { DNS, CONNECT, AUTH, PROXY, TLS, HTTP, TIMEOUT, ERROR }
