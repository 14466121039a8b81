/*
 * Holds one found media url, a changeable name and a numeric type.
 */
package com.oblebex.oneinstagramdownloder.content

data class ContentItem(
    val url: String,
    var name: String,
    val type: Int,

    )
