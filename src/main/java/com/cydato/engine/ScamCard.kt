package com.cydato.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One scam card entry. */
@Serializable
data class ScamCard(
    val id: String,
    val status: String,
    val name: Map<String, String>,
    @SerialName("they_say") val theySay: Map<String, String>,
    @SerialName("they_ask") val theyAsk: Map<String, String>,
    @SerialName("red_flag") val redFlag: Map<String, String>,
    @SerialName("do") val whatToDo: Map<String, String>,
    val added: String = "",
    val notify: Boolean = false,
    val channels: List<String> = emptyList(),
    val sources: List<Source> = emptyList(),
    val tone: String = "urgent",
) {
    /** True when the card's status is "approved". */
    val isApproved: Boolean get() = status == "approved"
}
