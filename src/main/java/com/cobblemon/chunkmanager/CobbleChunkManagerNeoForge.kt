/*
 * NeoForge constructs this class for the mod id, and its constructor runs the shared
 * initialization.
 */
package com.cobblemon.chunkmanager

import net.neoforged.fml.common.Mod

@Mod(CobbleChunkManager.MOD_ID)
class CobbleChunkManagerNeoForge {
    init {
        CobbleChunkManager.initialize()
    }
}
