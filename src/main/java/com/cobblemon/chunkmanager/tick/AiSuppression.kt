package com.cobblemon.chunkmanager.tick

import com.cobblemon.chunkmanager.migration.EntityProtection
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Mob

/**
 * Marks the noAi this object applies with the ccm_ai_suppressed tag.
 * noAi is only set together with adding the tag, and only cleared together with removing it;
 * a Mob that is already noAi is left alone.
 */
object AiSuppression {
  const val TAG = "ccm_ai_suppressed"

  fun suppress(entity: Mob) {
    // A Mob that is already noAi is left untagged, so release never clears noAi that something
    // else set.
    if (entity.isNoAi) return
    entity.isNoAi = true
    entity.addTag(TAG)
  }

  fun release(entity: Mob): Boolean {
    // removeTag returns false when the tag is absent, so untagged noAi stays as it is.
    if (!entity.removeTag(TAG)) return false
    entity.isNoAi = false
    return true
  }

  fun releaseAll(level: ServerLevel): Int {
    var released = 0
    for (entity in level.allEntities) {
      if (entity is Mob && release(entity)) released++
    }
    return released
  }

  /**
   * Like releaseAll, but limited to PokemonEntity instances, and additionally clears untagged
   * noAi on Pokemon that are wild and not persistenceRequired.
   */
  fun releaseIncludingLegacy(level: ServerLevel): Int {
    var released = 0
    for (entity in level.allEntities) {
      if (entity is PokemonEntity) {
        // Continue so that a tagged Pokemon is counted once and skips the legacy check.
        if (release(entity)) {
          released++
          continue
        }
        if (entity.isNoAi && !entity.isPersistenceRequired && EntityProtection.isWild(entity)) {
          entity.isNoAi = false
          released++
        }
      }
    }
    return released
  }
}
