package name.dortalio.netmode.desktop

/**
 * Listens for activations signalled to the single instance and brings the existing window
 * forward each time.
 */
internal suspend fun collectActivations(instance: SingleInstance, openWindow: () -> Unit) {
    // Suspends while the flow runs; cancel the calling coroutine to stop.
    instance.activations.collect(OpenWindowOnActivation(openWindow))
}
