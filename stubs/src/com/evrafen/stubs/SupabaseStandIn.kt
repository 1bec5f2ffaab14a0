/*
 * Keeps every table, object, user and token in memory and handles each request under one lock, so
 * a test's direct calls and the app's HTTP calls share one state. Every row goes through
 * insertRow, which applies the seed's column defaults. Apart from public downloads, each request
 * is checked for the apikey and bearer first. It is then routed by path to auth, PostgREST,
 * storage or the edge function.
 */
package com.evrafen.stubs

// Stands in for the app's Supabase project: auth (sign up, password token, user, logout), the
// PostgREST tables the app calls (select, eq filters, order, limit, insert and upsert), storage
// (upload to a bucket, public download) and the edge function resolve-embed. Every answer is computed
// from its in-memory tables, seeded from stubs/data/supabase-seed.json. Like Supabase it answers 401
// to a missing or wrong apikey and to an unknown bearer token (the anon key as bearer is allowed).
// Nothing here approves a payment or activates a subscription by itself: only a test's own call does.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SupabaseStandIn private constructor(mediaHostUrl: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    val url: String = server.address.address.let { a ->
        "http://${if (a is Inet6Address) "[${a.hostAddress}]" else a.hostAddress}:${server.address.port}"
    }

    private val seed = JSONObject(
        File("stubs/data/supabase-seed.json").readText()
            .replace("{{MEDIA_HOST}}", mediaHostUrl.trimEnd('/'))
            .replace("{{SUPABASE}}", url)
    )
    val anonKey: String = seed.getString("anon_key")
    private val defaults = seed.getJSONObject("defaults")
    private val functions = seed.getJSONObject("functions")
    private val tables = LinkedHashMap<String, MutableList<JSONObject>>()
    private val buckets = seed.getJSONArray("buckets").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
    private val objects = HashMap<String, ByteArray>()
    private val users = HashMap<String, JSONObject>()   // lower-case e-mail -> user (with its password)
    private val tokens = HashMap<String, String>()      // access token -> user id
    private val lock = Any()

    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val location: String? = null)

    init {
        val seeded = seed.getJSONObject("tables")
        for (table in seeded.keys()) {
            tables[table] = mutableListOf()
            val rows = seeded.getJSONArray(table)
            for (i in 0 until rows.length()) insertRow(table, rows.getJSONObject(i))
        }
        val files = seed.getJSONObject("objects")
        for (path in files.keys()) objects[path] = Base64.getDecoder().decode(files.getString(path))
        server.createContext("/") { ex -> handle(ex) }
        server.executor = executor
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- test-only calls ----

    /** Writes an active subscription for the signed-up user with this e-mail, ending in [days] days (negative: already expired). */
    fun activateSubscription(email: String, days: Long = 30): JSONObject {
        val userId = synchronized(lock) { users[email.lowercase()]?.getString("id") } ?: error("no user signed up as $email")
        val end = Instant.now().plus(days, ChronoUnit.DAYS)
        return insert("subscriptions", JSONObject().put("user_id", userId).put("plan", "premium_monthly").put("status", "active")
            .put("amount", 29).put("start_date", stamp(end.minus(30, ChronoUnit.DAYS))).put("end_date", stamp(end)))
    }

    /** Sets the status (approved, rejected, pending) of every payment submission sent with this e-mail; returns how many. */
    fun setSubmissionStatus(email: String, status: String): Int = synchronized(lock) {
        val rows = tables.getValue("payment_submissions").filter { it.optString("email").equals(email, ignoreCase = true) }
        rows.forEach { it.put("status", status).put("reviewed_at", stamp(Instant.now())) }
        rows.size
    }

    /** Inserts a row as the database would (column defaults from the seed, {{SUPABASE}} filled in); returns the stored row. */
    fun insert(table: String, row: JSONObject): JSONObject = synchronized(lock) {
        JSONObject(insertRow(table, JSONObject(row.toString().replace("{{SUPABASE}}", url))).toString())
    }

    /** Copies of a table's rows. */
    fun rows(table: String): List<JSONObject> = synchronized(lock) { tables.getValue(table).map { JSONObject(it.toString()) } }

    /** The bytes stored at "bucket/path", or null. */
    fun storedObject(path: String): ByteArray? = synchronized(lock) { objects[path] }

    /** Forgets every issued access token, as when sessions expire: those tokens then get 401. */
    fun revokeTokens() = synchronized(lock) { tokens.clear() }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            synchronized(lock) { route(ex, body) }
        } catch (e: Exception) {
            json(500, JSONObject().put("message", e.toString()))
        }
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        if (reply.body.isNotEmpty()) ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
        ex.close()
    }

    private fun route(ex: HttpExchange, body: ByteArray): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        if (method == "GET" && path.startsWith("/storage/v1/object/public/")) {
            val bytes = objects[decode(path.removePrefix("/storage/v1/object/public/"))]
                ?: return json(404, JSONObject().put("statusCode", "404").put("error", "not_found").put("message", "Object not found"))
            return Reply(200, bytes, if (path.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream")
        }
        val key = ex.requestHeaders.getFirst("apikey") ?: query["apikey"]
            ?: return json(401, JSONObject().put("message", "No API key found in request"))
        if (key != anonKey) return json(401, JSONObject().put("message", "Invalid API key"))
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val userId = if (bearer == null || bearer == anonKey) null
            else tokens[bearer] ?: return json(401, JSONObject().put("code", 401).put("msg", "invalid JWT").put("message", "JWT expired"))
        val text = String(body)
        return when {
            path == "/auth/v1/signup" && method == "POST" -> signUp(JSONObject(text))
            path == "/auth/v1/token" && method == "POST" -> token(query["grant_type"], JSONObject(text))
            path == "/auth/v1/user" && method == "GET" -> userId?.let { id -> json(200, publicUser(users.values.first { it.getString("id") == id })) }
                ?: authError(401, "no_authorization", "This endpoint requires a valid user Bearer token")
            path == "/auth/v1/logout" && method == "POST" -> { tokens.remove(bearer); Reply(204) }
            path.startsWith("/rest/v1/") -> rest(method, path.removePrefix("/rest/v1/"), query, ex.requestHeaders.getFirst("Prefer") ?: "", text)
            path.startsWith("/storage/v1/object/") && method == "POST" -> upload(decode(path.removePrefix("/storage/v1/object/")), body)
            path == "/functions/v1/resolve-embed" -> resolveEmbed(query)
            else -> json(404, JSONObject().put("message", "no route $method $path"))
        }
    }

    // ---- auth ----

    private fun signUp(req: JSONObject): Reply {
        val email = req.optString("email").trim().lowercase()
        val password = req.optString("password")
        if (email.isEmpty()) return authError(400, "validation_failed", "To signup, please provide your email")
        if (password.length < 6) return authError(422, "weak_password", "Password should be at least 6 characters.")
        if (users.containsKey(email)) return authError(422, "user_already_exists", "User already registered")
        val user = JSONObject().put("id", UUID.randomUUID().toString()).put("aud", "authenticated").put("role", "authenticated")
            .put("email", email).put("password", password).put("user_metadata", req.optJSONObject("data") ?: JSONObject())
            .put("created_at", stamp(Instant.now()))
        users[email] = user
        return session(user)
    }

    private fun token(grantType: String?, req: JSONObject): Reply {
        // Only the password grant is served. A refresh_token grant, which Supabase accepts, gets
        // 400 here, so the returned refresh token cannot be used.
        if (grantType != "password") return authError(400, "validation_failed", "unsupported_grant_type")
        val user = users[req.optString("email").trim().lowercase()]
        if (user == null || user.getString("password") != req.optString("password")) {
            return authError(400, "invalid_credentials", "Invalid login credentials")
        }
        return session(user)
    }

    private fun session(user: JSONObject): Reply {
        val token = "standin-${UUID.randomUUID()}"
        tokens[token] = user.getString("id")
        return json(200, JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600)
            .put("refresh_token", UUID.randomUUID().toString()).put("user", publicUser(user)))
    }

    private fun publicUser(user: JSONObject) = JSONObject(user.toString()).apply { remove("password") }

    private fun authError(code: Int, errorCode: String, msg: String) =
        json(code, JSONObject().put("code", code).put("error_code", errorCode).put("msg", msg))

    // ---- PostgREST ----

    private fun rest(method: String, table: String, query: Map<String, String>, prefer: String, text: String): Reply {
        val rows = tables[table]
            ?: return json(404, JSONObject().put("code", "42P01").put("message", "relation \"public.$table\" does not exist"))
        return when (method) {
            "GET" -> {
                var result: List<JSONObject> = rows
                for ((column, filter) in query - setOf("select", "order", "limit", "offset", "apikey")) {
                    // Only eq. filters are served. PostgREST's other operators, such as gt, lt or
                    // in, get 400 here.
                    if (!filter.startsWith("eq.")) return json(400, JSONObject().put("message", "operator of $column=$filter not served"))
                    result = result.filter { cell(it.opt(column)) == filter.removePrefix("eq.") }
                }
                query["order"]?.let { order -> result = result.sortedWith(order.split(",").map(::orderBy).reduce { a, b -> a.thenComparing(b) }) }
                result = result.drop(query["offset"]?.toInt() ?: 0).take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
                // Only a flat column list is read. PostgREST's embedding or renaming inside select
                // is not parsed.
                val columns = query["select"]?.takeIf { it != "*" }?.split(",")?.map { it.trim() }
                json(200, JSONArray(result.map { row -> if (columns == null) row else JSONObject().also { o -> columns.forEach { o.put(it, row.opt(it)) } } }))
            }
            "POST" -> {
                val input = if (text.trimStart().startsWith("[")) JSONArray(text) else JSONArray().put(JSONObject(text))
                val conflictKey = query["on_conflict"] ?: "id"
                val written = (0 until input.length()).map { i ->
                    val row = input.getJSONObject(i)
                    val existing = if ("resolution=merge-duplicates" in prefer && row.has(conflictKey)) {
                        rows.firstOrNull { cell(it.opt(conflictKey)) == cell(row.opt(conflictKey)) }
                    } else null
                    existing?.also { e -> row.keys().forEach { e.put(it, row.get(it)) } } ?: insertRow(table, row)
                }
                if ("return=representation" in prefer) json(201, JSONArray(written)) else Reply(201)
            }
            else -> json(405, JSONObject().put("message", "$method not served"))
        }
    }

    private fun insertRow(table: String, input: JSONObject): JSONObject {
        val rows = tables[table] ?: error("no table $table")
        val row = JSONObject()
        defaults.optJSONObject(table)?.let { d ->
            for (k in d.keys()) row.put(k, when (d.get(k)) {
                "uuid()" -> UUID.randomUUID().toString()
                "now()" -> stamp(Instant.now())
                "serial()" -> (rows.maxOfOrNull { it.optLong(k) } ?: 0L) + 1
                else -> d.get(k)
            })
        }
        for (k in input.keys()) row.put(k, input.get(k))
        rows.add(row)
        return row
    }

    private fun orderBy(term: String): Comparator<JSONObject> {
        val parts = term.split(".")
        val byColumn = Comparator<JSONObject> { a, b ->
            val x = a.opt(parts[0]); val y = b.opt(parts[0])
            // Null cells compare as empty strings, so they sort first in ascending order, whereas
            // PostgreSQL puts nulls last by default. The nullsfirst and nullslast modifiers are
            // ignored.
            if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else cell(x).compareTo(cell(y))
        }
        return if ("desc" in parts) byColumn.reversed() else byColumn
    }

    private fun cell(value: Any?): String = if (value == null || value == JSONObject.NULL) "" else value.toString()

    // ---- storage and edge function ----

    private fun upload(path: String, bytes: ByteArray): Reply {
        if (path.substringBefore('/') !in buckets) return json(404, JSONObject().put("statusCode", "404").put("error", "Bucket not found").put("message", "Bucket not found"))
        // An upload to an existing path overwrites that object. Supabase storage refuses such an
        // upload unless upsert is requested.
        objects[path] = bytes
        return json(200, JSONObject().put("Key", path).put("Id", UUID.randomUUID().toString()))
    }

    private fun resolveEmbed(query: Map<String, String>): Reply {
        val target = functions.getJSONObject("resolve-embed").optString(query["type"] ?: "movie")
        val id = query["id"]
        if (target.isEmpty() || id.isNullOrBlank()) return json(400, JSONObject().put("error", "type (movie or tv) and id are required"))
        return Reply(302, location = target.replace("{id}", id).replace("{s}", query["s"] ?: "1").replace("{e}", query["e"] ?: "1"))
    }

    private fun decode(path: String) = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")

    private fun json(code: Int, value: Any) = Reply(code, value.toString().toByteArray())

    private fun stamp(t: Instant): String = STAMP.format(t)

    companion object {
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'+00:00'").withZone(ZoneOffset.UTC)

        fun start(mediaHostUrl: String): SupabaseStandIn = SupabaseStandIn(mediaHostUrl)
    }
}
