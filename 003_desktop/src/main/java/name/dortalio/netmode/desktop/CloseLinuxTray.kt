/*
 * Closes the Linux tray if one was connected; null does nothing.
 */
package name.dortalio.netmode.desktop

private fun closeLinuxTray(tray: LinuxTray?) {
    tray?.close()
}
