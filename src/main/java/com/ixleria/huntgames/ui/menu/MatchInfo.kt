package com.ixleria.huntgames.ui.menu

/**
 * One address found by a search, with the value it held then and its type ("int", "long",
 * "float" or "double").
 */
data class MatchInfo(
    val id: String,
    val address: Long,
    val value: Number,
    val dataType: String
)
