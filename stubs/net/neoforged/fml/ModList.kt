// Stand-in for NeoForge's mod loading: ModLoader reads every META-INF/neoforge.mods.toml on the class
// path and constructs the class annotated @Mod with its id; ModList answers which mods are loaded.
// A mod that can't be had here but has a stand-in in stubs/ counts as loaded only when the system
// property standin.mods names it (for example -Dstandin.mods=cobbleoptimizer).
package net.neoforged.fml

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Optional
import net.neoforged.fml.common.Mod

class ModInfo(val modId: String, val version: String)

class ModContainer(val modInfo: ModInfo)

object ModList {
    private val mods = ArrayList<ModContainer>()

    fun get() = this

    fun add(container: ModContainer) {
        mods += container
    }

    fun isLoaded(modId: String) = getModContainerById(modId).isPresent

    fun getModContainerById(modId: String): Optional<ModContainer> =
        Optional.ofNullable(mods.firstOrNull { it.modInfo.modId == modId })
}

object ModLoader {
    private const val MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;"

    fun loadMods() {
        for (id in System.getProperty("standin.mods", "").split(',').map(String::trim).filter(String::isNotEmpty)) {
            ModList.add(ModContainer(ModInfo(id, "stand-in")))
        }
        val loader = Thread.currentThread().contextClassLoader
        for (url in loader.getResources("META-INF/neoforge.mods.toml")) {
            val root = if (url.protocol == "jar") FileSystems.newFileSystem(url.toURI(), emptyMap<String, Any>()).getPath("/")
            else Paths.get(url.toURI()).parent.parent
            for (section in url.readText().split("[[").filter { it.startsWith("mods]]") }) {
                val modId = value(section, "modId")
                ModList.add(ModContainer(ModInfo(modId, value(section, "version"))))
                modClass(root, modId, loader).getDeclaredConstructor().newInstance()
            }
        }
    }

    private fun value(section: String, key: String) =
        Regex("""(?m)^\s*$key\s*=\s*"([^"]*)"""").find(section)?.groupValues?.get(1)
            ?: throw IllegalStateException("neoforge.mods.toml has no $key")

    /** Only the class files that name the @Mod annotation are loaded to be looked at. */
    private fun modClass(root: Path, modId: String, loader: ClassLoader): Class<*> = Files.walk(root).use { paths ->
        paths.filter { it.toString().endsWith(".class") && String(Files.readAllBytes(it), Charsets.ISO_8859_1).contains(MOD_DESCRIPTOR) }
            .map { Class.forName(root.relativize(it).toString().removeSuffix(".class").replace('/', '.'), false, loader) }
            .filter { it.getAnnotation(Mod::class.java)?.value == modId }
            .findFirst().orElseThrow { IllegalStateException("No @Mod class for $modId") }
    }
}
