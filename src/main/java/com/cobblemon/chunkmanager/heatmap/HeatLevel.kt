package com.cobblemon.chunkmanager.heatmap

/**
 * Classification of a chunk's current activity level.
 *
 * @property colorCode Minecraft color code used in chat formatting.
 */
enum class HeatLevel(
    val colorCode: String,
    val label: String
) {
    /**
     * Each code is the character placed after the section sign. Both formatters always end with a
     * reset.
     */
    HOT("c", "HOT"),     // Red
    WARM("6", "WARM"),   // Gold / Orange
    COLD("b", "COLD");   // Aqua

    /**
     * Returns the label wrapped in the chat color code for this level.
     * e.g. "\u00a7cHOT\u00a7r"
     */
    fun formatted(): String = "\u00a7${colorCode}$label\u00a7r"

    /**
     * Returns [text] wrapped in this level's color.
     */
    fun coloredText(text: String): String = "\u00a7${colorCode}$text\u00a7r"
}
