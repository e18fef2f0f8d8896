/*
 * Builds lists of game folders, each holding radio stations (one per .mp3) with optional icons,
 * from three sources: an app-private import directory, a document tree chosen through the Storage
 * Access Framework, and HTML directory listings fetched with Jsoup. Remote listings can be
 * downloaded into the import directory, which scanImportedFiles then reads back, and deleteGame
 * and clearImportedData remove it again. Every source pairs an audio file with an image of the
 * same base name, ignoring case, and takes a game image named after the game, "banner" or "logo".
 * Scan results can be written as JSON to the cache directory under a key from getCacheKey and read
 * back with loadCache.
 */
package com.sollerix.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.sollerix.model.GameFolder
import com.sollerix.model.RadioStation
import com.sollerix.model.SourceMode
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Holds no in-memory state besides the Context; everything it shares between calls lives on disk.
 */
class RadioRepository(private val context: Context) {

    /**
     * Every import, scan and delete path goes through here, so they all agree on
     * filesDir/imported_radio; the result of mkdirs is not checked.
     */
    private fun getImportDir(): File {
        val dir = File(context.filesDir, "imported_radio")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    suspend fun scanImportedFiles(): List<GameFolder> = withContext(Dispatchers.IO) {
        val importDir = getImportDir()
        // listFiles returns null when the directory can't be read, which becomes an empty result;
        // only subdirectories count as games, and loose top-level files are ignored.
        val gameDirs = importDir.listFiles { file -> file.isDirectory } ?: return@withContext emptyList()

        // Games with no .mp3 are dropped after mapping, then sorted by plain String order, which
        // is case-sensitive, so "b" sorts after "Z".
        gameDirs.map { gameDir ->
            val gameName = gameDir.name
            val stations = scanLocalDirectory(gameDir)
            
            // Cerca logo o banner automatici se presenti
            val iconOrBannerUri = gameDir.listFiles { _, name -> 
                val nameWithoutExt = name.substringBeforeLast(".").trim()
                (nameWithoutExt.equals(gameName, ignoreCase = true) || 
                 nameWithoutExt.equals("banner", ignoreCase = true) || 
                 nameWithoutExt.equals("logo", ignoreCase = true)) &&
                (name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".png", ignoreCase = true) || name.endsWith(".webp", ignoreCase = true))
            }?.firstOrNull()?.let { Uri.fromFile(it) }

            // One image serves as both icon and banner; if several images match, the unspecified
            // listFiles order decides which one wins.
            GameFolder(gameName, stations, iconOrBannerUri, iconOrBannerUri)
        }.filter { it.stations.isNotEmpty() }.sortedBy { it.name }
    }

    private fun scanLocalDirectory(gameDir: File): List<RadioStation> {
        val files = gameDir.listFiles() ?: return emptyList()
        
        // The extension check ignores case, so "Radio X.MP3" yields the station "Radio X".
        val audioFiles = files.filter { it.name.endsWith(".mp3", ignoreCase = true) }
        val iconFiles = files.filter { 
            it.name.lowercase().let { name -> name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp") }
        }

        // The station name is the file name before its last dot, trimmed; for example "Flash FM
        // .mp3" becomes "Flash FM".
        return audioFiles.map { audioFile ->
            val stationName = audioFile.name.substringBeforeLast(".").trim()
            
            // For "Flash FM", both "flash fm.PNG" and "FLASH FM.jpg" match; when both exist,
            // listFiles order picks one.
            val matchingIcon = iconFiles.firstOrNull { iconFile ->
                val iconNameWithoutExt = iconFile.name.substringBeforeLast(".").trim()
                iconNameWithoutExt.equals(stationName, ignoreCase = true)
            }

            RadioStation(
                name = stationName,
                audioUri = Uri.fromFile(audioFile),
                iconUri = matchingIcon?.let { Uri.fromFile(it) }
            )
        }.sortedBy { it.name }
    }

    /**
     * Reads a single HTML listing and turns each subdirectory link into an ImportGameInfo for
     * selection, without fetching the subdirectories themselves.
     */
    suspend fun scanRemoteUrlForImport(baseUrl: String): List<com.sollerix.ui.ImportGameInfo> = withContext(Dispatchers.IO) {
        try {
            val doc = Jsoup.connect(baseUrl).get()
            val links = doc.select("a[href]")
            
            links.mapNotNull { link ->
                val href = link.attr("href")
                // Directory links end with "/"; the current-directory, root and parent ("..")
                // links are skipped, and so is a name that decodes to "." or "..", such as
                // "%2E%2E/", which would name the import folder or its parent.
                if (href.endsWith("/") && href != "./" && href != "/" && !href.startsWith("..")) {
                    // Trailing slash removed, URL-decoded, split on either slash, last non-blank
                    // segment kept: "Vice%20City/" gives "Vice City", "/music/GTA%203/" gives "GTA
                    // 3".
                    val gameName = href.removeSuffix("/").let { URLDecoder.decode(it, "UTF-8") }.split("/", "\\").last { it.isNotBlank() }.trim()
                        .takeUnless { it == "." || it == ".." } ?: return@mapNotNull null
                    // A relative href is appended still encoded, with exactly one slash between
                    // base and href; an absolute path such as "/music/GTA%203/" is resolved
                    // against the server instead.
                    val gameUrl = if (href.startsWith("/")) link.absUrl("href") else if (baseUrl.endsWith("/")) "$baseUrl$href" else "$baseUrl/$href"
                    // The third argument is true when a folder with this decoded name already
                    // exists in the import directory; the last is a guessed cover URL (folder URL
                    // plus name plus ".jpg") whose existence is never checked.
                    com.sollerix.ui.ImportGameInfo(
                        gameName,
                        false,
                        File(getImportDir(), gameName).exists(),
                        emptyList(),
                        gameUrl,
                        Uri.parse(if (gameUrl.endsWith("/")) "$gameUrl$gameName.jpg" else "$gameUrl/$gameName.jpg")
                    )
                } else {
                    null
                }
            }.sortedBy { it.name }
        } catch (e: Exception) {
            // Any network or parse failure is logged and turned into an empty list, so callers see
            // the same result as an empty listing.
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Games are handled one after another; for each, its listing is fetched and every .mp3, .jpg,
     * .png or .webp link is copied into importDir/name, with progress reported after each file. An
     * exception from fetching a listing is not caught here and stops the remaining games.
     */
    suspend fun downloadGames(
        games: List<com.sollerix.ui.ImportGameInfo>,
        onProgress: (gameName: String, progress: Float) -> Unit
    ) = withContext(Dispatchers.IO) {
        val importDir = getImportDir()
        for (game in games) {
            val gameDir = File(importDir, game.name)
            // Created before the listing is fetched, so the folder exists even when no files
            // download.
            gameDir.mkdirs()
            
            val doc = Jsoup.connect(game.gameUrl).get()
            // Extensions are matched on the lowercased href, so case is ignored.
            val links = doc.select("a[href]").filter { 
                val href = it.attr("href").lowercase()
                href.endsWith(".mp3") || href.endsWith(".jpg") || href.endsWith(".png") || href.endsWith(".webp")
            }
            
            val totalFiles = links.size
            var downloadedFiles = 0
            
            for (link in links) {
                val href = link.attr("href")
                val fileUrl = if (game.gameUrl.endsWith("/")) "${game.gameUrl}$href" else "${game.gameUrl}/$href"
                // The local name is the decoded href: "Flash%20FM.mp3" is saved as "Flash FM.mp3".
                val fileName = URLDecoder.decode(href, "UTF-8")
                val targetFile = File(gameDir, fileName)
                
                // Comparing against the canonical path plus a separator also rejects sibling
                // folders that share a prefix, such as "GTA 3" versus "GTA 3 Extra"; a target in a
                // subfolder that doesn't exist fails to open and lands in the catch.
                try {
                    // Ignora i file che finirebbero fuori dalla cartella del gioco
                    if (targetFile.canonicalPath.startsWith(gameDir.canonicalPath + File.separator)) {
                        URL(fileUrl).openStream().use { inputStream ->
                            FileOutputStream(targetFile).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed file is logged and skipped; the counter below still advances, so
                    // progress never stalls.
                    e.printStackTrace()
                }
                
                // Progress is done divided by total, e.g. the 3rd of 12 links reports 0.25; the
                // loop only runs when total is above zero.
                downloadedFiles++
                onProgress(game.name, downloadedFiles.toFloat() / totalFiles)
            }
            // Sent even when no links matched, so every game ends at 1.
            onProgress(game.name, 1f)
        }
    }

    /**
     * Removes every imported game, then recreates the empty root so later scans find a directory.
     */
    fun clearImportedData() {
        getImportDir().deleteRecursively()
        getImportDir().mkdirs()
    }

    fun getCacheKey(mode: SourceMode, key: String): String {
        // The key is the mode name plus String.hashCode of the key; for key "abc" that is the mode
        // name followed by "_96354". Negative hashes keep their minus sign, and keys with equal
        // hashes share one file.
        return "${mode.name}_${key.hashCode()}"
    }

    /**
     * Failures are logged and swallowed, so a failed write just leaves the previous file or none.
     */
    fun saveCache(cacheKey: String, games: List<GameFolder>) {
        try {
            val cacheDir = File(context.cacheDir, "radio_cache")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val file = File(cacheDir, "$cacheKey.json")

            val jsonArray = org.json.JSONArray()
            for (game in games) {
                val gameJson = org.json.JSONObject()
                gameJson.put("name", game.name)
                // Null URIs are omitted rather than written as JSON null; loadCache relies on
                // has() to restore them as null.
                game.iconUri?.let { gameJson.put("iconUri", it.toString()) }
                game.bannerUri?.let { gameJson.put("bannerUri", it.toString()) }
                
                val stationsArray = org.json.JSONArray()
                for (station in game.stations) {
                    val stationJson = org.json.JSONObject()
                    stationJson.put("name", station.name)
                    stationJson.put("audioUri", station.audioUri.toString())
                    station.iconUri?.let { stationJson.put("iconUri", it.toString()) }
                    stationsArray.put(stationJson)
                }
                gameJson.put("stations", stationsArray)
                jsonArray.put(gameJson)
            }

            // Replaces the whole file for this key.
            file.writeText(jsonArray.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null both when no file exists and when it can't be parsed, so null means "rescan"
     * while a cached empty list comes back as empty.
     */
    fun loadCache(cacheKey: String): List<GameFolder>? {
        val file = File(context.cacheDir, "radio_cache/$cacheKey.json")
        if (!file.exists()) return null

        try {
            val content = file.readText()
            val jsonArray = org.json.JSONArray(content)
            val games = mutableListOf<GameFolder>()

            for (i in 0 until jsonArray.length()) {
                val gameJson = jsonArray.getJSONObject(i)
                // getJSONArray and getString throw when a key is missing, which makes the whole
                // load return null rather than a partial list.
                val stationsArray = gameJson.getJSONArray("stations")
                val stations = mutableListOf<RadioStation>()

                for (j in 0 until stationsArray.length()) {
                    val stationJson = stationsArray.getJSONObject(j)
                    stations.add(
                        RadioStation(
                            name = stationJson.getString("name"),
                            audioUri = Uri.parse(stationJson.getString("audioUri")),
                            iconUri = if (stationJson.has("iconUri")) Uri.parse(stationJson.getString("iconUri")) else null
                        )
                    )
                }

                games.add(
                    GameFolder(
                        name = gameJson.getString("name"),
                        stations = stations,
                        iconUri = if (gameJson.has("iconUri")) Uri.parse(gameJson.getString("iconUri")) else null,
                        bannerUri = if (gameJson.has("bannerUri")) Uri.parse(gameJson.getString("bannerUri")) else null
                    )
                )
            }

            return games
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Removes the game folder and everything in it; a missing folder is a no-op.
     */
    fun deleteGame(gameName: String) {
        val gameDir = File(getImportDir(), gameName)
        if (gameDir.exists()) {
            gameDir.deleteRecursively()
        }
    }

    suspend fun scanRootFolder(rootUri: Uri): List<GameFolder> = withContext(Dispatchers.IO) {
        // fromTreeUri can return null for an unusable URI, which yields an empty list.
        val treeRoot = DocumentFile.fromTreeUri(context, rootUri) ?: return@withContext emptyList()
        
        treeRoot.listFiles()
            .filter { it.isDirectory }
            .map { gameDir ->
                val gameName = gameDir.name ?: "Unknown Game"
                // Names are trimmed once here and the trimmed form is both stored and used to find
                // the game image.
                val trimmedGameName = gameName.trim()
                val stations = scanGameFolder(gameDir)
                
                // Cerca l'immagine del gioco (iconaApp/banner)
                val gameAsset = gameDir.listFiles().firstOrNull { file ->
                    val name = file.name?.lowercase() ?: ""
                    // Names are lowercased first, so the comparison ignores case as in
                    // scanImportedFiles.
                    val nameWithoutExt = name.substringBeforeLast(".").trim()
                    (nameWithoutExt == trimmedGameName.lowercase() || nameWithoutExt == "banner" || nameWithoutExt == "logo") && 
                    (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp"))
                }
                
                // As with imported folders, one image is used for both icon and banner.
                val uri = gameAsset?.uri
                GameFolder(
                    name = trimmedGameName,
                    stations = stations,
                    iconUri = uri,
                    bannerUri = uri
                )
            }
            .filter { it.stations.isNotEmpty() } // Rimuovi cartelle senza musica
            .sortedBy { it.name }
    }

    /**
     * Same pairing rules as scanLocalDirectory, applied to DocumentFile entries whose names may be
     * null.
     */
    private fun scanGameFolder(gameDir: DocumentFile): List<RadioStation> {
        val files = gameDir.listFiles()
        
        // Filtra file audio (.mp3)
        val audioFiles = files.filter { it.name?.endsWith(".mp3", ignoreCase = true) == true }
        
        // Filtra file immagine (.jpg, .png, .webp)
        val iconFiles = files.filter { file ->
            val name = file.name?.lowercase() ?: ""
            name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp")
        }

        return audioFiles.map { audioFile ->
            val stationName = audioFile.name?.substringBeforeLast(".")?.trim() ?: ""
            
            // Cerca un'icona che abbia lo stesso nome della stazione
            val matchingIcon = iconFiles.firstOrNull { iconFile ->
                val iconName = iconFile.name?.substringBeforeLast(".")?.trim()
                // A null iconName compares unequal to any station name, so nameless images never
                // match.
                iconName.equals(stationName, ignoreCase = true)
            }

            RadioStation(
                name = stationName,
                audioUri = audioFile.uri,
                iconUri = matchingIcon?.uri
            )
        }.sortedBy { it.name }
    }

    /**
     * Uses the same link rules as scanRemoteUrlForImport, but fetches every game folder
     * concurrently inside this coroutine scope and waits for all of them.
     */
    suspend fun scanRemoteUrl(baseUrl: String): List<GameFolder> = withContext(Dispatchers.IO) {
        try {
            val document = Jsoup.connect(baseUrl).get()
            val links = document.select("a[href]")
            
            val gameScanDeferreds = links.mapNotNull { link ->
                val href = link.attr("href")
                if (href.endsWith("/") && href != "./" && href != "/" && !href.startsWith("..")) {
                    val gameName = href.removeSuffix("/").let { URLDecoder.decode(it, "UTF-8") }.split("/", "\\").last { it.isNotBlank() }.trim()
                        .takeUnless { it == "." || it == ".." } ?: return@mapNotNull null
                    val fullUrl = if (href.startsWith("/")) link.absUrl("href") else if (baseUrl.endsWith("/")) "$baseUrl$href" else "$baseUrl/$href"
                    
                    async {
                        scanRemoteGameFolder(gameName, fullUrl)
                    }
                } else null
            }
            
            // scanRemoteGameFolder catches its own errors and returns no stations, so a failing
            // game is filtered out here instead of failing the whole scan.
            gameScanDeferreds.awaitAll()
                .filter { it.stations.isNotEmpty() }
                .sortedBy { it.name }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    private fun scanRemoteGameFolder(gameName: String, gameUrl: String): GameFolder {
        return try {
            val document = Jsoup.connect(gameUrl).get()
            val links = document.select("a[href]")
            
            // Guarantees a single trailing slash so file hrefs can be appended directly.
            val baseUrlForFiles = if (gameUrl.endsWith("/")) gameUrl else "$gameUrl/"
            
            val audioLinks = links.filter { it.attr("href").lowercase().endsWith(".mp3") }
            val imageLinks = links.filter { 
                val h = it.attr("href").lowercase()
                h.endsWith(".jpg") || h.endsWith(".png") || h.endsWith(".webp")
            }
            
            val stations = audioLinks.map { aLink ->
                val href = aLink.attr("href")
                val decodedHref = URLDecoder.decode(href, "UTF-8")
                // The last decoded path segment without its extension: "sub/Flash%20FM.mp3" gives
                // "Flash FM".
                val stationName = decodedHref.split("/", "\\").last().substringBeforeLast(".").trim()
                // The URL keeps the raw, still-encoded href, while the name uses the decoded one.
                val audioUrl = "$baseUrlForFiles$href"
                
                val iconLink = imageLinks.find { iLink ->
                    val decodedIHref = URLDecoder.decode(iLink.attr("href"), "UTF-8")
                    val iconName = decodedIHref.split("/", "\\").last().substringBeforeLast(".").trim()
                    iconName.equals(stationName, ignoreCase = true)
                }
                val iconUrl = iconLink?.let { "$baseUrlForFiles${it.attr("href")}" }
                
                RadioStation(
                    name = stationName,
                    audioUri = Uri.parse(audioUrl),
                    iconUri = iconUrl?.let { Uri.parse(it) }
                )
            }.sortedBy { it.name }
            
            // The game image rule matches the local scans: base name equal to the game name,
            // "banner" or "logo", ignoring case.
            val gameIconLink = imageLinks.find { iLink ->
                val decodedIHref = URLDecoder.decode(iLink.attr("href"), "UTF-8")
                val fileName = decodedIHref.split("/", "\\").last().substringBeforeLast(".").trim().lowercase()
                fileName == gameName.lowercase() || fileName == "banner" || fileName == "logo"
            }
            val iconUrlStr = gameIconLink?.let { "$baseUrlForFiles${it.attr("href")}" }
            val iconUriParsed = iconUrlStr?.let { Uri.parse(it) }
            
            GameFolder(
                name = gameName,
                stations = stations,
                iconUri = iconUriParsed,
                bannerUri = iconUriParsed
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // On any failure the game comes back with no stations, which the caller then drops.
            GameFolder(name = gameName, stations = emptyList())
        }
    }
}
