/*
 * Serializable name-and-URL pair; kotlinx.serialization generates its serializer from the
 * annotation.
 */
package com.cydato.engine

import kotlinx.serialization.Serializable

@Serializable
data class Source(val name: String, val url: String)
