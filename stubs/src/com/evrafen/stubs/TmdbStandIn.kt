/*
 * Serves TMDB-shaped JSON from a catalogue file read once at start, on a loopback HTTP server with
 * a random port. handle checks the offline flag and the key, then route picks a list, genre,
 * detail or season answer. List answers are sorted, filtered through hidden and cut into pages of
 * 20.
 */
package com.evrafen.stubs

// Stands in for the TMDB v3 API (api.themoviedb.org/3) as the app calls it: trending, the movie and
// TV lists, genre lists, discover with its filters and sort orders, search (multi, movie, tv, person),
// movie and TV details with append_to_response, and season details. Every answer is computed from
// stubs/data/tmdb-catalogue.json: 20 results a page, dates written T+n / T-n counted from the day the
// stand-in starts. Like TMDB it answers 401 to a missing or wrong api_key; while isDown is set every
// call answers 503. Tests may set hidden to leave titles out of the list answers of some calls.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class TmdbStandIn private constructor() {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val data = JSONObject(File("stubs/data/tmdb-catalogue.json").readText())
    private val today = LocalDate.now()
    val apiKey: String = data.getString("api_key")
    val baseUrl: String = server.address.address.let { a ->
        "http://${if (a is Inet6Address) "[${a.hostAddress}]" else a.hostAddress}:${server.address.port}/3/"
    }
    @Volatile var isDown: Boolean = false
    /** Test-only: a title for which this answers true (given the call's path) is left out of that list answer. */
    @Volatile var hidden: (path: String, title: JSONObject) -> Boolean = { _, _ -> false }

    private val genres = mapOf("movie" to genreList("movie"), "tv" to genreList("tv"))
    private val people = objects(data.getJSONArray("people")).associateBy { it.getInt("id") }
    private val movies = objects(data.getJSONArray("movies")).onEach { prepare(it, "movie") }
    private val shows = objects(data.getJSONArray("tv")).onEach { prepare(it, "tv") }

    init {
        server.createContext("/3/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        fun start(): TmdbStandIn = TmdbStandIn()
    }

    private class Reply(val code: Int, val body: JSONObject)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val query = parseQuery(exchange.requestURI.rawQuery)
            when {
                isDown -> error(503, 9, "Service offline - This service is temporarily offline, try again later.")
                // Only the api_key query parameter is checked, so a request that sends a Bearer
                // token in the Authorization header gets 401 here, although TMDB v3 accepts that
                // token.
                query["api_key"] != apiKey -> error(401, 7, "Invalid API key: You must be granted a valid key.")
                else -> route(exchange.requestURI.path.removePrefix("/3/").trim('/'), query)
                    ?: error(404, 34, "The resource you requested could not be found.")
            }
        } catch (e: Exception) {
            error(500, 11, "Internal error: ${e.message}")
        }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, q: Map<String, String>): Reply? {
        // The language parameter is never read, so answers always carry the catalogue's own text,
        // whereas TMDB localises titles and overviews by language.
        val page = q["page"]?.toIntOrNull() ?: 1
        val released = { it: JSONObject -> date(it) <= today.toString() }
        val list: List<JSONObject>? = when (path) {
            "trending/movie/week" -> sorted(movies, "popularity.desc")
            "trending/tv/week" -> sorted(shows, "popularity.desc")
            "movie/popular" -> sorted(movies, "popularity.desc")
            "movie/top_rated" -> sorted(movies.filter { it.getInt("vote_count") >= 50 }, "vote_average.desc")
            "movie/now_playing" -> sorted(movies.filter { released(it) && date(it) >= today.minusDays(42).toString() }, "popularity.desc")
            "movie/upcoming" -> sorted(movies.filter { !released(it) && date(it) <= today.plusDays(60).toString() }, "popularity.desc")
            "tv/popular" -> sorted(shows, "popularity.desc")
            "tv/top_rated" -> sorted(shows.filter { it.getInt("vote_count") >= 50 }, "vote_average.desc")
            "tv/on_the_air" -> sorted(shows.filter { s -> episodes(s).any { e -> e.date in today.toString()..today.plusDays(7).toString() } }, "popularity.desc")
            "discover/movie" -> discover(movies, q, "primary_release_year", "year")
            "discover/tv" -> discover(shows, q, "first_air_date_year")
            "search/movie" -> search(movies, q["query"]).filter { m -> q["year"].let { it == null || date(m).startsWith(it) } }
            "search/tv" -> search(shows, q["query"]).filter { s -> q["first_air_date_year"].let { it == null || date(s).startsWith(it) } }
            "search/person" -> search(people.values.toList(), q["query"])
            "search/multi" -> search(movies + shows + people.values, q["query"])
            else -> null
        }
        if (list != null) {
            val shown = list.filterNot { hidden(path, it) }
            val trending = path.startsWith("trending/") || path == "search/multi"
            return Reply(200, paged(shown.map { item -> summary(item, trending) }, page))
        }
        val parts = path.split('/')
        return when {
            path.startsWith("genre/") && parts.size == 3 && parts[2] == "list" && parts[1] in genres ->
                Reply(200, JSONObject().put("genres", JSONArray(genres.getValue(parts[1]))))
            parts.size == 2 && parts[0] == "movie" -> movies.find { it.getLong("id") == parts[1].toLongOrNull() }?.let { Reply(200, details(it, q)) }
            parts.size == 2 && parts[0] == "tv" -> shows.find { it.getLong("id") == parts[1].toLongOrNull() }?.let { Reply(200, details(it, q)) }
            parts.size == 4 && parts[0] == "tv" && parts[2] == "season" -> shows.find { it.getLong("id") == parts[1].toLongOrNull() }
                ?.let { show -> seasons(show).find { it.getInt("season_number") == parts[3].toIntOrNull() }?.let { Reply(200, seasonDetails(show, it)) } }
            else -> null
        }
    }

    // "a|b" matches either value, "a,b" needs both, as in TMDB's discover filters
    private fun matches(filter: String?, values: Collection<String>): Boolean {
        if (filter.isNullOrBlank()) return true
        return if ('|' in filter) filter.split('|').any { it.trim() in values } else filter.split(',').all { it.trim() in values }
    }

    private fun discover(items: List<JSONObject>, q: Map<String, String>, vararg yearParams: String): List<JSONObject> {
        val region = q["watch_region"]
        return sorted(items.filter { item ->
            matches(q["with_genres"], strings(item.getJSONArray("genre_ids"))) &&
                matches(q["with_original_language"], listOf(item.getString("original_language"))) &&
                matches(q["with_origin_country"], strings(item.getJSONArray("origin_country"))) &&
                matches(q["with_watch_providers"], providers(item, region)) &&
                yearParams.all { p -> q[p].let { it.isNullOrBlank() || date(item).startsWith(it) } }
        }, q["sort_by"] ?: "popularity.desc")
    }

    private fun providers(item: JSONObject, region: String?): Set<String> {
        val byRegion = item.getJSONObject("providers")
        val regions = if (region.isNullOrBlank()) byRegion.keys().asSequence().toList() else listOf(region)
        return regions.filter { byRegion.has(it) }.flatMap { strings(byRegion.getJSONArray(it)) }.toSet()
    }

    // case-insensitive substring of the title or name (or the original one)
    private fun search(items: List<JSONObject>, query: String?): List<JSONObject> {
        val needle = query?.trim()?.lowercase().orEmpty()
        if (needle.isEmpty()) return emptyList()
        return sorted(items.filter { item ->
            listOf("title", "name", "original_title", "original_name").any { item.optString(it).lowercase().contains(needle) }
        }, "popularity.desc")
    }

    private fun sorted(items: List<JSONObject>, sortBy: String): List<JSONObject> {
        val field = sortBy.substringBeforeLast('.')
        val byField: Comparator<JSONObject> = when (field) {
            "primary_release_date", "release_date", "first_air_date" -> compareBy { date(it) }
            "title", "original_title", "name", "original_name" -> compareBy { it.optString("title", it.optString("name")).lowercase() }
            else -> compareBy { it.optDouble(field, 0.0) }
        }
        val order = if (sortBy.endsWith(".asc")) byField else byField.reversed()
        return items.sortedWith(order.thenBy { it.getLong("id") })
    }

    private fun paged(items: List<JSONObject>, page: Int) = JSONObject()
        .put("page", page)
        .put("results", JSONArray(items.drop((page - 1).coerceAtLeast(0) * 20).take(20)))
        .put("total_pages", maxOf(1, (items.size + 19) / 20))
        .put("total_results", items.size)

    // The list form of a title or person; trending and multi search name the media_type
    private fun summary(item: JSONObject, withType: Boolean): JSONObject {
        val type = item.optString("media_type", "person")
        val keys = when (type) {
            "movie" -> listOf("id", "title", "original_title", "original_language", "overview", "poster_path", "backdrop_path", "release_date", "genre_ids", "popularity", "vote_average", "vote_count")
            "tv" -> listOf("id", "name", "original_name", "original_language", "origin_country", "overview", "poster_path", "backdrop_path", "first_air_date", "genre_ids", "popularity", "vote_average", "vote_count")
            else -> listOf("id", "name", "known_for_department", "profile_path", "popularity")
        }
        val out = JSONObject()
        keys.forEach { out.put(it, item.opt(it) ?: JSONObject.NULL) }
        // adult and video are always false here, while TMDB gives each title's own values.
        if (type == "movie") out.put("adult", false).put("video", false)
        if (type == "person") {
            val id = item.getInt("id")
            out.put("known_for", JSONArray((movies + shows).filter { t -> credits(t, "cast").any { it.getInt(0) == id } }.map { summary(it, true) }))
        }
        if (withType) out.put("media_type", type)
        return out
    }

    private fun details(item: JSONObject, q: Map<String, String>): JSONObject {
        val type = item.getString("media_type")
        val out = summary(item, false).apply { remove("genre_ids") }
        listOf("tagline", "status", "runtime", "budget", "revenue").filter { item.has(it) }.forEach { out.put(it, item.get(it)) }
        val genreNames = genres.getValue(type).associateBy { it.getInt("id") }
        out.put("genres", JSONArray(strings(item.getJSONArray("genre_ids")).mapNotNull { genreNames[it.toInt()] }))
        if (type == "tv") {
            val regular = seasons(item).filter { it.getInt("season_number") > 0 }
            val aired = episodes(item).map { it.date }.filter { it <= today.toString() }
            out.put("last_air_date", aired.maxOrNull() ?: JSONObject.NULL)
                .put("number_of_seasons", regular.size)
                .put("number_of_episodes", regular.sumOf { it.getJSONArray("episodes").length() })
                .put("seasons", JSONArray(seasons(item).map { season(item, it, withEpisodes = false) }))
        }
        val appended = q["append_to_response"].orEmpty().split(',').map { it.trim() }
        if ("credits" in appended) out.put("credits", JSONObject()
            .put("cast", JSONArray(credits(item, "cast").mapIndexed { order, c ->
                person(c.getInt(0)).put("character", c.getString(1)).put("order", order)
            }))
            .put("crew", JSONArray(credits(item, "crew").map { c ->
                person(c.getInt(0)).put("job", c.getString(1)).put("department", c.getString(2))
            })))
        if ("videos" in appended) out.put("videos", JSONObject().put("results", JSONArray(credits(item, "videos").map { v ->
            JSONObject().put("id", "v-" + v.getString(0)).put("key", v.getString(0)).put("name", v.getString(1))
                .put("site", "YouTube").put("type", v.getString(2)).put("official", v.getBoolean(3)).put("iso_639_1", "en")
        })))
        val others = (if (type == "movie") movies else shows).filter { it.getLong("id") != item.getLong("id") }
        val myGenres = strings(item.getJSONArray("genre_ids"))
        // similar: titles sharing a genre, most shared genres first; recommendations: same original
        // language or a shared cast member
        if ("similar" in appended) {
            val similar = others.map { it to strings(it.getJSONArray("genre_ids")).count { g -> g in myGenres } }
                .filter { it.second > 0 }.sortedWith(compareByDescending<Pair<JSONObject, Int>> { it.second }.thenByDescending { it.first.getDouble("popularity") })
                .map { summary(it.first, false) }
            out.put("similar", paged(similar, 1))
        }
        if ("recommendations" in appended) {
            val myCast = credits(item, "cast").map { it.getInt(0) }.toSet()
            val recommended = others.filter { o ->
                o.getString("original_language") == item.getString("original_language") || credits(o, "cast").any { it.getInt(0) in myCast }
            }
            out.put("recommendations", paged(sorted(recommended, "popularity.desc").map { summary(it, true) }, 1))
        }
        return out
    }

    private fun seasonDetails(show: JSONObject, season: JSONObject) = season(show, season, withEpisodes = true)

    private fun season(show: JSONObject, season: JSONObject, withEpisodes: Boolean): JSONObject {
        val number = season.getInt("season_number")
        val eps = episodes(show).filter { it.season == number }
        // Season and episode ids are derived from the show id (show 42, season 3 gives 4203, and
        // its episode 5 gives 420305), and the season overview is always empty; TMDB gives seasons
        // and episodes their own ids and overviews.
        val out = JSONObject().put("id", show.getLong("id") * 100 + number).put("name", season.getString("name"))
            .put("overview", "")
            .put("season_number", number)
            .put("poster_path", show.getString("poster_path"))
            .put("air_date", eps.firstOrNull()?.date ?: JSONObject.NULL)
        if (!withEpisodes) return out.put("episode_count", eps.size)
        return out.put("episodes", JSONArray(eps.map { e ->
            JSONObject().put("id", show.getLong("id") * 10000 + number * 100 + e.number).put("name", e.name)
                .put("overview", e.overview).put("episode_number", e.number).put("season_number", number)
                .put("still_path", JSONObject.NULL).put("vote_average", 0.0).put("air_date", e.date).put("runtime", e.runtime)
        }))
    }

    private class Episode(val season: Int, val number: Int, val name: String, val runtime: Int, val date: String, val overview: String)

    private fun episodes(show: JSONObject): List<Episode> = seasons(show).flatMap { s ->
        objectsOf(s.getJSONArray("episodes")).mapIndexed { i, e ->
            Episode(s.getInt("season_number"), i + 1, e.getString(0), e.getInt(1), e.getString(2), e.optString(3, ""))
        }
    }

    private fun seasons(show: JSONObject) = objects(show.getJSONArray("seasons"))

    private fun credits(item: JSONObject, key: String): List<JSONArray> = objectsOf(item.getJSONArray(key))

    private fun person(id: Int): JSONObject {
        val p = people.getValue(id)
        return JSONObject().put("id", id).put("name", p.getString("name"))
            .put("profile_path", p.opt("profile_path") ?: JSONObject.NULL).put("known_for_department", p.getString("known_for_department"))
    }

    // Turns T+n / T-n dates into calendar dates and tags the media type
    private fun prepare(item: JSONObject, type: String) {
        item.put("media_type", type)
        if (type == "movie") {
            item.put("release_date", resolveDate(item.getString("release_date")))
            if (!item.has("original_title")) item.put("original_title", item.getString("title"))
        } else {
            if (!item.has("original_name")) item.put("original_name", item.getString("name"))
            for (s in seasons(item)) for (e in objectsOf(s.getJSONArray("episodes"))) e.put(2, resolveDate(e.getString(2)))
            item.put("first_air_date", episodes(item).filter { it.season > 0 }.minOfOrNull { it.date } ?: "")
        }
    }

    private fun resolveDate(value: String): String =
        if (value.startsWith("T")) today.plusDays(value.substring(1).toLong()).toString() else value

    private fun date(item: JSONObject): String = item.optString("release_date", item.optString("first_air_date", ""))

    private fun genreList(type: String) = objectsOf(data.getJSONObject("genres").getJSONArray(type))
        .map { JSONObject().put("id", it.getInt(0)).put("name", it.getString(1)) }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun objectsOf(array: JSONArray) = (0 until array.length()).map { array.getJSONArray(it) }

    private fun strings(array: JSONArray) = (0 until array.length()).map { array.get(it).toString() }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun error(code: Int, statusCode: Int, message: String) =
        Reply(code, JSONObject().put("success", false).put("status_code", statusCode).put("status_message", message))
}
