/*
 * Proxy endpoint and optional credentials, validated at construction so that bad values throw
 * IllegalArgumentException; toString hides every field.
 */
package name.dortalio.netmode.core.checks

class ProxyConfig(
    val type: ProxyType,
    val host: String,
    val port: Int,
    val username: String = "",
    val password: String = "",
) {
    init {
        // The host must have 1 to 253 characters, each an ASCII letter, digit, dot, hyphen or
        // colon.
        require(this.host.length in 1..253 && this.host.all { (it.isLetterOrDigit() && it.code < 128) || it in ".-:" })
        require(port in 1..65535)
        // Username and password must both be set or both be empty, each at most 255 UTF-8 bytes.
        require(username.isEmpty() == password.isEmpty())
        require(username.toByteArray().size <= 255 && password.toByteArray().size <= 255)
        require(username.none { it < ' ' || it == '\u007f' || it == ':' })
        require(password.none { it < ' ' || it == '\u007f' })
    }

    val authenticated get() = username.isNotEmpty()
    override fun toString() = "ProxyConfig([hidden])"
}
