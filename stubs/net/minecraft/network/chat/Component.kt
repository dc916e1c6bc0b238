// Stand-in for Minecraft's chat Component: plain text carrying § colour codes.
package net.minecraft.network.chat

class Component private constructor(val string: String) {
    /** The text with its § codes shown as terminal colours. */
    fun ansi(): String = Regex("§([0-9a-fk-or])").replace(string) {
        "\u001b[" + ANSI[CODES.indexOf(it.groupValues[1][0])] + "m"
    } + "\u001b[0m"

    companion object {
        private const val CODES = "0123456789abcdefklmnor"
        private val ANSI = intArrayOf(30, 34, 32, 36, 31, 35, 33, 37, 90, 94, 92, 96, 91, 95, 93, 97, 5, 1, 9, 4, 3, 0)

        fun literal(text: String) = Component(text)
    }
}
