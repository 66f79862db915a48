/*
 * Three helper modes; their declaration order fixes each ordinal value.
 */
package com.cydato.engine

enum class HelperMode { JUST_ME, ASK_FIRST, AUTO }
