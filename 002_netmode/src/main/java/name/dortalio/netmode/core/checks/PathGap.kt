package name.dortalio.netmode.core.checks

/** Первый оборванный шаг цепочки контроля для IP-семейства (интерфейс→DNS→маршрут→TCP→TLS→HTTP). */
enum class PathGap { INTERFACE, DNS, ROUTE, TCP, TLS, HTTP, NONE, UNKNOWN }
