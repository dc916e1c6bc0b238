// Stand-in for the Pokémon mod's Priority: the order in which event handlers run, highest first.
package com.cobblemon.mod.common.api

enum class Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
