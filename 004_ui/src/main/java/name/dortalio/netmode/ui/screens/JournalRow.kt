/*
 * Holds one journal entry: a network mode with its subtitle text.
 */
package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.core.model.NetworkMode

/**
 * Unlike JournalProRow, mode can't be null and there is no timestamp.
 */
data class JournalRow(val mode: NetworkMode, val subtitle: String)
