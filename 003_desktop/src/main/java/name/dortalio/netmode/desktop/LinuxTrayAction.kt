/*
 * Commands a tray click or menu entry asks the application to perform.
 */
package name.dortalio.netmode.desktop

enum class LinuxTrayAction { ACTIVATE, CHECK, OPEN, PRO, LOGIN, EXIT }
