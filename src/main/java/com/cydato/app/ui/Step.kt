package com.cydato.app.ui

import com.cydato.app.Perm

/**
 * One thing we are asking for.
 *
 * @param perm the permission this step stands for, or null for a step that has none.
 * @param also further permissions that belong to the same step.
 */
internal data class Step(
    val kind: StepKind,
    val perm: Perm? = null,
    val also: List<Perm> = emptyList(),
)
