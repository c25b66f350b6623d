/*
 * Checks PlayerConfig: how setup options and remote-command options are read, stored and
 * defaulted. Storing the setup config keeps the remote-control settings already stored.
 * withCommands leaves unchanged whatever the map omits, drops unknown capabilities, and falls back
 * to 15 seconds for a zero skip interval.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.WakeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setupConfigIsStoredKeepingTheStoredRemoteControlSettings() {
        // The commands are stored first so the setup store below can be shown to keep them;
        // "bogus" is dropped.
        PlayerConfig.update(app) { it.withCommands(JavaOnlyMap.of("capabilities", JavaOnlyArray.of("next", "bogus"), "forwardInterval", 30.0)) }
        storeSetupConfig(app, JavaOnlyMap.of("contentType", "speech", "android", JavaOnlyMap.of("wakeMode", "network")))
        val loaded = PlayerConfig().load(app)
        assertEquals("speech", loaded.contentType)
        assertEquals(WakeMode.NETWORK, loaded.wakeMode)
        assertEquals(listOf(PlayerCommand.NEXT), loaded.availableCommands)
        // A 30-second forward interval becomes 30,000 ms.
        assertEquals(30_000L, loaded.seekForwardIncrementMs)
    }

    @Test
    fun commandsKeepWhatIsMissingAndSkipIncrementsFallBackToFifteenSeconds() {
        val config = PlayerConfig().withCommands(
            JavaOnlyMap.of("capabilities", JavaOnlyArray.of("seek", "nope"), "forwardInterval", 10.9, "backwardInterval", 0.0),
        )
        assertEquals(listOf(PlayerCommand.SEEK), config.availableCommands)
        // 10.9 seconds becomes 10,000 ms, so the fraction is cut off rather than rounded.
        assertEquals(10_000L, config.seekForwardIncrementMs)
        // A backward interval of 0 falls back to 15,000 ms.
        assertEquals(15_000L, config.seekBackIncrementMs)
        // An empty commands map leaves the config equal to itself.
        assertEquals(config, config.withCommands(JavaOnlyMap()))
    }

    @Test
    fun missingOptionsGiveTheDefaultsAndACacheMapWithoutASizeGets500MiB() {
        assertEquals(PlayerConfig(), PlayerConfig.fromReadableMap(JavaOnlyMap()))
        // The default size is 524,288,000 bytes, which is 500 × 1024 × 1024.
        assertEquals(524_288_000L, PlayerConfig.fromReadableMap(JavaOnlyMap.of("cache", JavaOnlyMap())).cacheMaxSizeBytes)
    }
}
