package com.cobblemon.chunkmanager.config

/**
 * Runtime configuration loaded from cobble_chunk_manager.json on mod start.
 *
 * All numeric thresholds are validated after loading ([validated] called automatically
 * by [ConfigLoader]). Invalid values are clamped to safe minimums and a log warning
 * is emitted — the server never crashes due to a bad config file.
 */
data class ChunkManagerConfig(

    // ── Activity thresholds ───────────────────────────────────────────────────
    /** Score at which a chunk enters HOT tier. */
    val hotThreshold: Int = 12,
    /** Score at which a chunk enters WARM tier. Clamped to at most hotThreshold. */
    val warmThreshold: Int = 6,

    // ── Score decay ───────────────────────────────────────────────────────────
    /** Activity score decay rate. Range 0.0–1.0. */
    val activityDecayRate: Double = 0.005,

    // ── Bonus values ──────────────────────────────────────────────────────────
    /** Score bonus added when a Pokémon battle event occurs in a chunk. */
    val battleActivityBonus: Double = 3.0,
    /** Score bonus per tick for each player present in the chunk. */
    val playerPresenceBonus: Double = 1.0,

    // ── Budget limits ─────────────────────────────────────────────────────────
    /** Maximum wild Pokémon entities allowed per chunk before overflow action triggers. */
    val maxEntitiesPerChunk: Int = 16,

    // ── Budget enforcement ────────────────────────────────────────────────────
    /** How often (in ticks) the budget enforcer runs. Default 200 = every 10 seconds. */
    val budgetEnforcementInterval: Int = 200,
    /** What to do when a chunk exceeds maxEntitiesPerChunk. */
    val budgetOverflowStrategy: OverflowStrategy = OverflowStrategy.MIGRATE_THEN_DESPAWN,

    // ── Migration ─────────────────────────────────────────────────────────────
    /** Max chunk distance to search for a migration target. Range 1–16. */
    val migrationSearchRadius: Int = 4,
    /** Minimum free slots in the target chunk before it's eligible as a destination. */
    val migrationTargetMinFreeSlots: Int = 3,
    /** Maximum Pokémon migrated per enforcement pass per overloaded chunk. */
    val maxMigrationsPerPass: Int = 4,
    /** Which Pokémon to select for migration from an overloaded chunk. */
    val migrationSelectionStrategy: MigrationStrategy = MigrationStrategy.NEWEST_SPAWN,

    // ── Species protection ────────────────────────────────────────────────────
    /** Never migrate or despawn Shiny Pokémon. */
    val protectShiny: Boolean = true,
    /** Never migrate or despawn Alpha Pokémon. */
    val protectAlpha: Boolean = true,
    /** Never migrate or despawn Legendary-tagged species. */
    val protectLegendary: Boolean = true,
    /** Never migrate or despawn Mythical-tagged species. */
    val protectMythical: Boolean = true,
    /** Never migrate or despawn Ultra Beast species. */
    val protectUltraBeast: Boolean = true,

    // ── Performance ───────────────────────────────────────────────────────────
    /** Ticks between physics-dormancy checks for COLD chunks. */
    val coldTickInterval: Int = 5,
    /** Player presence within this many chunk radius keeps a chunk at least WARM. Range 0–4. */
    val playerNearbyChunkRadius: Int = 1,
    /** Ticks between full server chunk scans. Default 100 = every 5 seconds. */
    val heatmapScanInterval: Int = 100,
    /** Cap on chunks visited per scan batch. */
    val maxChunkScansPerTick: Int = 50,
    /** Don't apply AI dormancy in chunks that CobbleOptimizer already has sleeping. */
    val deferAiToCobbleOptimizer: Boolean = true
) {
    /**
     * Validates all fields and returns a corrected copy if any values are out of range.
     * Called by [ConfigLoader] after deserialization. Never throws.
     */
    fun validated(): ChunkManagerConfig {
        // Computed first because the warm clamp below uses it as its upper bound. At least 1, so a
        // zero or negative value cannot put every chunk into HOT.
        val hot = hotThreshold.coerceAtLeast(1)
        // WARM can never exceed HOT. For example, warm 20 with hot 12 becomes 12, and warm -3
        // becomes 0.
        val warm = warmThreshold.coerceIn(0, hot)
        // Keeps the decay a fraction. For example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val decay = activityDecayRate.coerceIn(0.0, 1.0)
        // Bonuses may be zero, which disables that source of activity, but never negative.
        val battle = battleActivityBonus.coerceAtLeast(0.0)
        val presence = playerPresenceBonus.coerceAtLeast(0.0)
        // Intervals, limits and counts below are floored at 1. A zero interval or cap would leave
        // nothing to compare or schedule against.
        val maxEntities = maxEntitiesPerChunk.coerceAtLeast(1)
        val enforceInterval = budgetEnforcementInterval.coerceAtLeast(1)
        // Gson ignores Kotlin nullability, so an explicit JSON null can reach this non-null field.
        // The default is restored here.
        val overflow = budgetOverflowStrategy ?: OverflowStrategy.MIGRATE_THEN_DESPAWN
        // For example, 0 becomes 1 and 40 becomes 16.
        val searchRadius = migrationSearchRadius.coerceIn(1, 16)
        val freeSlots = migrationTargetMinFreeSlots.coerceAtLeast(1)
        val maxMigrations = maxMigrationsPerPass.coerceAtLeast(1)
        val strategy = migrationSelectionStrategy ?: MigrationStrategy.NEWEST_SPAWN
        val coldInterval = coldTickInterval.coerceAtLeast(1)
        // Zero is allowed and limits the WARM guarantee to the player's own chunk.
        val presenceRadius = playerNearbyChunkRadius.coerceIn(0, 4)
        val scanInterval = heatmapScanInterval.coerceAtLeast(1)
        val scansPerTick = maxChunkScansPerTick.coerceAtLeast(1)

        // The protect* flags and deferAiToCobbleOptimizer are copied unchanged because they have
        // no invalid values.
        return copy(
            hotThreshold = hot,
            warmThreshold = warm,
            activityDecayRate = decay,
            battleActivityBonus = battle,
            playerPresenceBonus = presence,
            maxEntitiesPerChunk = maxEntities,
            budgetEnforcementInterval = enforceInterval,
            budgetOverflowStrategy = overflow,
            migrationSearchRadius = searchRadius,
            migrationTargetMinFreeSlots = freeSlots,
            maxMigrationsPerPass = maxMigrations,
            migrationSelectionStrategy = strategy,
            coldTickInterval = coldInterval,
            playerNearbyChunkRadius = presenceRadius,
            heatmapScanInterval = scanInterval,
            maxChunkScansPerTick = scansPerTick
        )
    }
}
