// Stand-in for Minecraft's ResourceLocation and ResourceKey: namespaced ids such as minecraft:overworld.
package net.minecraft.resources

data class ResourceLocation(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"
}

data class ResourceKey<T>(private val location: ResourceLocation) {
    fun location() = location
}
