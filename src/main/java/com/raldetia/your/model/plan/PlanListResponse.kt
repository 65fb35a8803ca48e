/*
 * Wraps a non-null list of Plan objects, which may be empty.
 */
package com.raldetia.your.model.plan

data class PlanListResponse(
    val list: List<Plan>
)
