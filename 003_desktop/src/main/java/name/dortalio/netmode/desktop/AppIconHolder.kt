package name.dortalio.netmode.desktop

// Anchor class used to locate the application icon resource.
class AppIconHolder internal constructor()
