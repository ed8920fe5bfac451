package name.dortalio.netmode.ui.components

import name.dortalio.netmode.core.model.ProbeOutcome

/** A filter chip: a title plus its failure count. */
data class FailureChip(
    val title: String,
    val count: Int,
    /** Outcome this chip filters by, or null for none. */
    val kind: ProbeOutcome? = null,
)
