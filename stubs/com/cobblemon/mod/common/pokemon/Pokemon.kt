// Stand-in for the Pokémon mod's Pokemon and Species: what a Pokémon is, apart from its entity.
package com.cobblemon.mod.common.pokemon

class Species(val name: String)

class Pokemon(speciesName: String, var level: Int = 5) {
    val species = Species(speciesName)
    /** False once a trainer owns it. */
    var isWild = true
    var shiny = false
    var isAlpha = false
    var isLegendary = false
    var isMythical = false
    var isUltraBeast = false
}
