/*
 * Names three stages of a speed measurement: latency, download and upload.
 */
package name.dortalio.netmode.core.measure

enum class SpeedStage { LATENCY, DOWNLOAD, UPLOAD }
