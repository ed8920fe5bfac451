package name.dortalio.netmode.ui.mode

/** States of the Simple screen. */
enum class SimpleState { NONE, RESTRICTED, DOMESTIC, OPEN, SERVICE }
