package name.dortalio.netmode.ui.screens

import name.dortalio.netmode.core.model.NetworkMode

/** Одна строка журнала. */
data class JournalProRow(val at: Long, val mode: NetworkMode?, val time: String, val title: String, val detail: String?)
