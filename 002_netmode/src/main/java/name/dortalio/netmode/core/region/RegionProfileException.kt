package name.dortalio.netmode.core.region

/** A region profile or profile index that breaks the schema; the message says how, in Russian. */
class RegionProfileException(message: String, cause: Throwable? = null) : IllegalArgumentException(message, cause)
