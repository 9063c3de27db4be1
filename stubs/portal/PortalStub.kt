// Stand-in for the vulnerability-scan portal (its REST API under /API/v1/ and its security news and
// alerts feeds). It is not the portal and commands no scanner: it keeps one demo account, its
// targets, schedules, notifications, scans, results and reports in memory, answers each call of
// the app's PCIApiService in the JSON shape the app reads, and changes that state as the calls ask.
// Start it alone with the README command, or in-process with PortalStub.start(0).
package portal

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Target(val id: String, var name: String, var hosts: String, var comment: String, val created: String, var modified: String)

class Schedule(val id: String, var name: String, var timezone: String, var firstTime: String, var period: String,
               var periodUnit: String, var duration: String, var durationUnit: String, var comment: String, val created: String)

class Notification(val id: String, var name: String, var toAddress: String, var severityAtLeast: String,
                   var statusChanged: String, val created: String)

class Scan(val id: String, var name: String, var comment: String, var targetId: String, var scheduleId: String,
           var notificationIds: List<String>, var configId: String, var scannerId: String, var status: String,
           var progress: Int, val created: String, var modified: String, var lastEnd: String?)

class Config(val id: String, val name: String, val comment: String, val familyCount: Int, val nvtCount: Int, val appType: String)

class Scanner(val id: String, val name: String, val appType: String)

class Result(val id: String, val name: String, val family: String, val category: String, val host: String, val port: String,
             val severity: Double, val cve: String, val scanId: String, val reportId: String, val overrideStatus: String?,
             val modified: LocalDateTime)

class ReportFile(val type: String, var status: String, var filename: String, var elapsed: String, val created: String, var updated: String)

class Report(val id: String, val scanId: String, val created: String, val files: Map<String, ReportFile>)

class FeedItem(val id: Int, val title: String, val published: String, val summary: String, val url: String)

/** A refusal that the portal answers with its own status code and text. */
class Refusal(val status: Int, val text: String, val httpCode: Int = 200) : Exception(text)

class PortalStub private constructor(private val server: HttpServer) {
    // Nulls are written, as the app reads some absent values as the text "null" and others must be present.
    private val gson = GsonBuilder().serializeNulls().create()
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
    private val isoMillis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private val rangeDate = DateTimeFormatter.ofPattern("yyyy/M/d")

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    // The demo account; password and sessions change through the API.
    var password = PASSWORD
    val sessions = HashSet<String>()
    // The request lines received (method, path and query), as a server's access log keeps them.
    val requestLines = ArrayList<String>()
    val profile = LinkedHashMap<String, Any?>()

    val targets = LinkedHashMap<String, Target>()
    val schedules = LinkedHashMap<String, Schedule>()
    val notifications = LinkedHashMap<String, Notification>()
    val scans = LinkedHashMap<String, Scan>()
    val configs = LinkedHashMap<String, Config>()
    val scanners = LinkedHashMap<String, Scanner>()
    val results = LinkedHashMap<String, Result>()
    val reports = LinkedHashMap<String, Report>()
    val news = ArrayList<FeedItem>()
    val alerts = ArrayList<FeedItem>()

    companion object {
        const val USERNAME = "demo"
        const val PASSWORD = "demo-password"
        const val IP_LIMIT = 256
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        fun start(port: Int): PortalStub {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = PortalStub(server)
            stub.seed()
            server.createContext("/API/v1/") { stub.handle(it) }
            // One thread answers every call in turn, so the stored state needs no locks.
            server.executor = Executors.newSingleThreadExecutor()
            server.start()
            return stub
        }
    }

    fun stop() {
        server.stop(0)
        (server.executor as ExecutorService).shutdown()
    }

    private fun newId() = UUID.randomUUID().toString()

    private fun now() = LocalDateTime.now(ZoneOffset.UTC)

    /**
     * Seed data. Times are set within the current quarter (and a few results in the one before),
     * so that the app's quarter filter finds them whenever the stand-in runs.
     */
    private fun seed() {
        val today = LocalDate.now(ZoneOffset.UTC)
        val quarterStart = today.withMonth((today.monthValue - 1) / 3 * 3 + 1).withDayOfMonth(1).atTime(12, 0)
        val seeded = quarterStart.plusDays(1)
        val created = iso.format(seeded)
        profile.putAll(listOf(
            "id" to "1", "username" to USERNAME, "first_name" to "Dana", "last_name" to "Reyes",
            "email" to "dana.reyes@example.com", "title" to "Security lead", "timezone" to "America/Los_Angeles",
            "company_name" to "Example Retail Inc", "url" to "https://shop.example.com", "country" to "United States",
            "address" to "100 Harbor Drive", "city" to "San Diego", "state" to "California", "zipcode" to "92101",
            "phone" to "+1 619 555 0100", "mobile_phone" to "+1 619 555 0199", "comment" to "",
            "current_sign_in_at" to null, "current_sign_in_ip" to null, "last_sign_in_at" to null,
            "last_sign_in_ip" to null, "sign_in_count" to 0,
            "organization" to mapOf("name" to "Example Retail", "uuid" to "org-1", "company_name" to "Example Retail Inc",
                "unlimited_licenses" to false, "penetration" to true, "active_licenses" to true,
                "license_expired_date" to "2099-12-31",
                "available_products" to mapOf("pci" to true, "penetration" to true, "vrms" to true)),
            "app_type" to "pci", "current_app_type" to "pci"))

        for ((name, hosts) in listOf("Web front" to "203.0.113.10, 203.0.113.11", "Office network" to "198.51.100.0/28",
                "Payment gateway" to "192.0.2.25")) {
            val t = Target(newId(), name, hosts, "Seeded target", created, created)
            targets[t.id] = t
        }
        val firstRun = iso.format(quarterStart.plusMonths(3).withHour(2))
        for ((name, unit) in listOf("Weekly night run" to "week", "Monthly run" to "month")) {
            val s = Schedule(newId(), name, "Europe/London", firstRun, "1", unit, "", "", "", created)
            schedules[s.id] = s
        }
        for ((name, to) in listOf("Security team" to "security@example.com", "Operations" to "ops@example.com")) {
            val n = Notification(newId(), name, to, "", "Done", created)
            notifications[n.id] = n
        }
        for ((name, type) in listOf("Full and fast" to "pci", "PCI DSS" to "pci", "Full and very deep" to "vrms",
                "Internal network" to "vrms", "Web application" to "penetration")) {
            val c = Config(newId(), name, "$name scan config", 60, 5000, type)
            configs[c.id] = c
        }
        for ((name, type) in listOf("Default scanner" to "pci", "Internal scanner" to "vrms", "DMZ scanner" to "vrms",
                "Pen-test scanner" to "penetration")) {
            val s = Scanner(newId(), name, type)
            scanners[s.id] = s
        }

        // 22 scans, so that the scans list (20 a page) has two pages.
        val statuses = listOf("Done", "New", "Running", "Stopped", "Done", "Requested", "")
        val targetList = targets.values.toList()
        for (i in 1..22) {
            val status = statuses[(i - 1) % statuses.size]
            val target = targetList[(i - 1) % targetList.size]
            val scheduleId = if (status == "") schedules.keys.first() else ""
            val end = if (status == "Done") iso.format(seeded.plusHours(i.toLong())) else null
            val progress = when (status) { "Done" -> 100; "Running" -> 40; "Stopped" -> 65; else -> 0 }
            val scan = Scan(newId(), "%s scan %02d".format(target.name, i), "", target.id, scheduleId,
                    if (i == 1 || scheduleId != "") listOf(notifications.keys.first()) else emptyList(), configs.keys.first(),
                    scanners.keys.first(), status, progress, created, created, end)
            scans[scan.id] = scan
            val files = listOf("executive", "detailed", "attestation", "remediation").associateWith {
                val done = i == 1 && it == "executive"
                ReportFile(it, if (done) "done" else "new", if (done) "report_${i}_$it" else "", "0", created, created)
            }
            val report = Report(newId(), scan.id, isoMillis.format(seeded.plusHours(i.toLong())), files)
            reports[report.id] = report
        }

        // 105 results in this quarter (the app asks for 100 a page) and 3 in the quarter before.
        val nvts = listOf(
            listOf("PHP End of Life Detection", "Web application abuses", "Web App", "9.8", "CVE-2019-11043", "443/tcp"),
            listOf("Apache HTTP Server Range Header Denial of Service", "Web Servers", "Application", "7.8", "CVE-2011-3192", "80/tcp"),
            listOf("jQuery < 3.5.0 Cross-Site Scripting", "Web application abuses", "Web App", "6.1", "CVE-2020-11022", "443/tcp"),
            listOf("HTTP Debugging Methods (TRACE/TRACK) Enabled", "Web application abuses", "Web App", "5.8", "CVE-2004-2320", "80/tcp"),
            listOf("SSL/TLS: Deprecated TLSv1.0 and TLSv1.1 Protocol Detection", "SSL and TLS", "General", "4.3", "CVE-2011-3389", "443/tcp"),
            listOf("Weak Encryption Algorithm(s) Supported (SSH)", "General", "General", "4.3", "", "22/tcp"),
            listOf("TCP Timestamps Information Disclosure", "General", "General", "2.6", "", "general/tcp"))
        val hosts = listOf("203.0.113.10", "203.0.113.11", "192.0.2.25") + (1..12).map { "198.51.100.$it" }
        val doneScans = scans.values.filter { it.status == "Done" }
        var minute = 0L
        for (host in hosts) {
            val scan = doneScans[hosts.indexOf(host) % doneScans.size]
            val report = reports.values.first { it.scanId == scan.id }
            for (nvt in nvts) {
                val override = if (nvt[0].startsWith("TCP") && host.endsWith(".25")) "False Positive" else null
                val r = Result(newId(), nvt[0], nvt[1], nvt[2], host, nvt[5], nvt[3].toDouble(), nvt[4], scan.id,
                        report.id, override, seeded.plusMinutes(minute++))
                results[r.id] = r
            }
        }
        for (nvt in nvts.take(3)) {
            val scan = doneScans.first()
            val r = Result(newId(), nvt[0], nvt[1], nvt[2], "192.0.2.30", nvt[5], nvt[3].toDouble(), nvt[4], scan.id,
                    reports.values.first { it.scanId == scan.id }.id, null, quarterStart.minusDays(20))
            results[r.id] = r
        }

        val topics = listOf("Critical OpenSSL update released", "New PCI DSS guidance on web skimming",
                "Ransomware group targets payment processors", "Browser zero-day patched",
                "Card data exposure through misconfigured cloud storage", "Phishing campaign imitates payment providers")
        for (i in 1..22) {
            val published = isoMillis.format(quarterStart.minusDays(i.toLong()).withHour(9))
            news.add(FeedItem(i, "${topics[i % topics.size]} ($i)", published,
                    "<p>Summary of <b>news item $i</b>.</p>", "https://feeds.example.com/news/$i"))
            alerts.add(FeedItem(100 + i, "Alert: ${topics[(i + 3) % topics.size]} ($i)", published,
                    "<p>Summary of <b>alert $i</b>.</p>", "https://feeds.example.com/alerts/$i"))
        }
    }

    // ---------------------------------------------------------------- HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.removePrefix("/API/v1/").trim('/')
            requestLines.add("${ex.requestMethod} ${ex.requestURI}")
            val form = ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
            val q = query(ex.requestURI.rawQuery) + (if (form) query(String(ex.requestBody.readBytes())) else emptyMap())
            val seg = path.split("/")
            val method = ex.requestMethod
            // The lists and deletes that the app reads as a raw body compare a numeric status;
            // the typed answers carry it as a string.
            val numeric = (method == "GET" && seg[0] in setOf("results", "reports", "schedules", "targets", "scans",
                    "notifications", "configs", "scanners") && path !in setOf("results/statistics", "targets/statistics")) ||
                    (method == "DELETE" && seg[0] != "logout")
            if (seg.size == 4 && seg[0] == "reports" && seg[2] == "files") {
                return sendFile(ex, seg[1], seg[3], q)
            }
            if (seg[0] == "security_news" || seg[0] == "security_alerts") {
                return feed(ex, if (seg[0] == "security_news") news else alerts, q)
            }
            try {
                val answer = route(method, seg, q, ex)
                if (!answer.has("status")) answer.add("status", status(200, numeric))
                if (!answer.has("status_text")) answer.addProperty("status_text", "OK")
                send(ex, 200, answer)
            } catch (r: Refusal) {
                send(ex, r.httpCode, obj("status" to status(r.status, numeric), "status_text" to r.text))
            }
        } catch (e: Exception) {
            send(ex, 500, obj("status" to 500, "status_text" to e.toString()))
        }
    }

    private fun status(code: Int, numeric: Boolean): JsonElement = if (numeric) gson.toJsonTree(code) else gson.toJsonTree(code.toString())

    private fun query(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split("&").filter { it.isNotEmpty() }.associate {
            val parts = it.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: JsonElement) = sendBytes(ex, code, gson.toJson(body).toByteArray(), "application/json")

    private fun sendBytes(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
        val o = JsonObject()
        for ((k, v) in pairs) o.add(k, v as? JsonElement ?: gson.toJsonTree(v))
        return o
    }

    private fun route(method: String, seg: List<String>, q: Map<String, String>, ex: HttpExchange): JsonObject {
        val path = seg.joinToString("/")
        when {
            method == "POST" && path == "authenticate" -> return authenticate(q)
            method == "POST" && path == "reset_password" -> return resetPassword(q)
        }
        // Sessions here never expire, and a session stays valid until logout removes it, although
        // this refusal speaks of expiry as the portal does.
        if (q["session_value"] !in sessions) throw Refusal(401, "Your session has expired. Please sign in again.")
        val id = seg.getOrNull(1)
        return when {
            method == "DELETE" && path == "logout" -> { sessions.remove(q["session_value"]); obj("status_text" to "Signed out") }
            method == "PUT" && path == "user_verification" -> changePassword(q)
            method == "GET" && path == "my_details" -> { perPage(q); obj("details" to profile) }
            method == "PUT" && seg[0] == "users" -> saveUser(id!!, q)
            method == "PUT" && seg[0] == "modules" -> switchAppType(q)
            method == "GET" && path == "assets/hosts/vulnerable_assets" -> vulnerableAssets()
            method == "GET" && path == "assets/statistics" -> statistics(results.values.map { it.host }.distinct().size, results.values, "")
            method == "GET" && path == "targets/statistics" -> statistics(targets.size, results.values, "")
            method == "GET" && path == "results/statistics" -> {
                val inRange = inDateRange(results.values, q["date_range"] ?: "")
                statistics(inRange.size, inRange, q["date_range"] ?: "")
            }
            method == "GET" && path == "results" -> listResults(q)
            method == "GET" && seg[0] == "results" -> findResult(id!!).let { obj("results" to obj(it.id to resultJson(it))) }
            method == "GET" && path == "reports" -> listReports(q)
            method == "GET" && seg[0] == "reports" && seg.size == 2 -> obj("report" to reportJson(findReport(id!!)))
            method == "GET" && seg[0] == "reports" && seg[2] in setOf("generate_pdf", "generate_excel") -> generate(findReport(id!!), seg[2], q)
            method == "GET" && seg[0] == "reports" && seg[2] == "download" -> download(findReport(id!!), q, ex)
            method == "GET" && path == "schedules" -> list("schedules", schedules.values.toList(), q, { it.id }) { scheduleJson(it) }
            method == "POST" && path == "schedules" -> saveSchedule(q)
            method == "GET" && path == "targets" -> listTargets(q)
            method == "POST" && path == "targets" -> saveTarget(null, q)
            method == "PUT" && seg[0] == "targets" -> saveTarget(findTarget(id!!), q)
            method == "DELETE" && seg[0] == "targets" -> deleteTarget(findTarget(id!!))
            method == "GET" && path == "scans" -> listScans(q)
            method == "POST" && path == "scans" -> saveScan(null, q)
            method == "PUT" && seg[0] == "scans" -> saveScan(findScan(id!!), q)
            method == "DELETE" && seg[0] == "scans" -> { scans.remove(findScan(id!!).id); obj("status_text" to "Scan deleted") }
            method == "POST" && seg[0] == "scans" && seg.size == 3 -> scanAction(findScan(id!!), seg[2])
            method == "GET" && path == "notifications" -> list("notifications", notifications.values.toList(), q, { it.id }) { notificationJson(it) }
            method == "POST" && path == "notifications" -> saveNotification(q)
            method == "GET" && path == "configs/activated" -> list("configs", configs.values.filter { it.appType == q["app_type"] }, q, { it.id }) { configJson(it) }
            method == "GET" && path == "scanners/activated" -> list("scanners", scanners.values.filter { it.appType == q["app_type"] }, q, { it.id }) { obj("id" to it.id, "name" to it.name) }
            else -> throw Refusal(404, "No such call: $method $path", 404)
        }
    }

    // ---------------------------------------------------------------- account

    private fun authenticate(q: Map<String, String>): JsonObject {
        if (q["auth_username"] != USERNAME || q["auth_password"] != password) {
            throw Refusal(401, "Invalid user name or password.")
        }
        val session = newId()
        sessions.add(session)
        profile["last_sign_in_at"] = profile["current_sign_in_at"]
        profile["current_sign_in_at"] = iso.format(now())
        profile["sign_in_count"] = (profile["sign_in_count"] as Int) + 1
        return obj("status" to "200", "role" to "user", "session_value" to session, "message" to "Signed in",
                "status_text" to "Signed in", "id" to profile["id"], "error" to "",
                "settings" to obj("modifiable" to "true", "modify_targets_messages" to ""))
    }

    private fun resetPassword(q: Map<String, String>): JsonObject {
        if (q["username"] != USERNAME) throw Refusal(404, "No user is called ${q["username"]}.")
        return obj("status_text" to "Reset instructions were sent to ${profile["email"]}.")
    }

    private fun changePassword(q: Map<String, String>): JsonObject {
        val new = q["new_password"] ?: ""
        if (new.length < 8) throw Refusal(422, "The new password needs at least 8 characters.")
        if (new != q["retype_new_password"]) throw Refusal(422, "The passwords do not match.")
        password = new
        return obj("status_text" to "Password changed.")
    }

    private fun saveUser(id: String, q: Map<String, String>): JsonObject {
        if (id != profile["id"]) throw Refusal(403, "You may only change your own details.")
        val email = q["users[email]"] ?: ""
        if (!EMAIL.matches(email)) throw Refusal(422, "Email is invalid.")
        for (key in listOf("first_name", "last_name", "email", "timezone", "title", "company_name", "url", "country",
                "address", "city", "zipcode", "phone", "mobile_phone", "comment", "state")) {
            q["users[$key]"]?.let { profile[key] = it }
        }
        return obj("status_text" to "User details saved.")
    }

    private fun switchAppType(q: Map<String, String>): JsonObject {
        val type = q["app_type"] ?: ""
        @Suppress("UNCHECKED_CAST")
        val products = (profile["organization"] as Map<String, Any?>)["available_products"] as Map<String, Boolean>
        if (products[type] != true) throw Refusal(422, "Application type $type is not available.")
        profile["app_type"] = type
        profile["current_app_type"] = type
        return obj("status_text" to "Application type switched to $type.", "app_type" to type)
    }

    // ---------------------------------------------------------------- dashboards

    private fun threat(severity: Double) = when {
        severity >= 7.0 -> "High"
        severity >= 4.0 -> "Medium"
        else -> "Low"
    }

    private fun counts(list: Collection<Result>) = listOf("High", "Medium", "Low").map { t -> list.count { threat(it.severity) == t } }

    private fun vulnerableAssets(): JsonObject {
        val (high, medium, low) = counts(results.values)
        val byHost = results.values.groupBy { it.host }
        val worst = byHost.maxByOrNull { (_, list) -> list.count { threat(it.severity) == "High" } }
        val worstCounts = counts(worst?.value ?: emptyList())
        return obj("description" to "Vulnerable assets", "count" to obj("total_assets" to ipsCount(),
                "vulnerable_assets" to byHost.size, "total_high" to high, "total_medium" to medium, "total_low" to low),
                "hosts" to obj("host" to (worst?.key ?: ""), "results" to obj("high" to worstCounts[0],
                        "medium" to worstCounts[1], "low" to worstCounts[2])))
    }

    private fun statistics(totalNumber: Int, list: Collection<Result>, dateRange: String): JsonObject {
        @Suppress("UNCHECKED_CAST")
        val org = profile["organization"] as Map<String, Any?>
        return obj("statistics" to obj("total_number" to totalNumber, "total_ips" to ipsCount(),
                "total_limit_hosts" to IP_LIMIT, "unlimited_licenses" to org["unlimited_licenses"],
                "total_scans" to scans.size,
                "family_categories" to obj("Web App" to list.count { it.category == "Web App" },
                        "Application" to list.count { it.category == "Application" },
                        "General" to list.count { it.category == "General" }),
                "filters" to obj("data_range" to dateRange, "query" to "")))
    }

    // ---------------------------------------------------------------- lists

    private fun perPage(q: Map<String, String>): Int {
        val raw = q["per_page"] ?: return 20
        return raw.toIntOrNull()?.takeIf { it > 0 } ?: throw Refusal(400, "per_page must be a positive number, not \"$raw\".")
    }

    private fun <T> paginate(items: List<T>, q: Map<String, String>): Pair<List<T>, JsonObject> {
        val perPage = perPage(q)
        val page = (q["page"] ?: "1").toIntOrNull()?.takeIf { it > 0 } ?: throw Refusal(400, "page must be a positive number.")
        val totalPages = maxOf(1, (items.size + perPage - 1) / perPage)
        val slice = items.drop((page - 1) * perPage).take(perPage)
        return slice to obj("total_count" to items.size, "total_pages" to totalPages, "per_page" to perPage,
                "current_page" to page, "current_page_results" to slice.size)
    }

    /** The portal's list shape: an array holding one object keyed by id. */
    private fun <T> keyed(items: List<T>, id: (T) -> String, json: (T) -> JsonObject): JsonArray {
        val o = JsonObject()
        for (item in items) o.add(id(item), json(item))
        return JsonArray().apply { add(o) }
    }

    private fun <T> list(name: String, items: List<T>, q: Map<String, String>, id: (T) -> String, json: (T) -> JsonObject): JsonObject {
        val (slice, pagination) = paginate(items, q)
        return obj("pagination" to pagination, name to keyed(slice, id, json))
    }

    private fun matches(query: String?, vararg fields: String) =
            query.isNullOrBlank() || fields.any { it.contains(query, ignoreCase = true) }

    /** date_range as the app builds it: "modified>yyyy/MM/dd AND modified<yyyy/MM/dd", both exclusive. */
    private fun inDateRange(list: Collection<Result>, range: String): List<Result> {
        val after = Regex("modified>(\\S+)").find(range)?.groupValues?.get(1)?.let { LocalDate.parse(it, rangeDate).atStartOfDay() }
        val before = Regex("modified<(\\S+)").find(range)?.groupValues?.get(1)?.let { LocalDate.parse(it, rangeDate).atStartOfDay() }
        return list.filter { (after == null || it.modified.isAfter(after)) && (before == null || it.modified.isBefore(before)) }
    }

    private fun listResults(q: Map<String, String>): JsonObject {
        val found = inDateRange(results.values, q["date_range"] ?: "").filter { matches(q["query"], it.name, it.host) }
        val (slice, pagination) = paginate(found, q)
        val o = JsonObject()
        for (r in slice) o.add(r.id, resultJson(r))
        return obj("pagination" to pagination, "results" to o)
    }

    private fun listReports(q: Map<String, String>): JsonObject {
        val found = reports.values.filter { r -> matches(q["query"], r.id, r.scanId, scans[r.scanId]?.name ?: "") }
        return list("reports", found, q, { it.id }) { reportJson(it) }
    }

    private fun listTargets(q: Map<String, String>): JsonObject {
        val answer = list("targets", targets.values.filter { matches(q["query"], it.name, it.hosts) }, q, { it.id }) { targetJson(it) }
        answer.addProperty("ips_count", ipsCount())
        answer.add("settings", obj("modifiable" to "true", "modify_targets_messages" to ""))
        return answer
    }

    private fun listScans(q: Map<String, String>): JsonObject =
            list("scans", scans.values.filter { matches(q["query"], it.name) }, q, { it.id }) { scanJson(it) }

    // ---------------------------------------------------------------- JSON of the stored things

    private fun targetJson(t: Target): JsonObject {
        val used = scans.values.count { it.targetId == t.id }
        return obj("id" to t.id, "name" to t.name, "creation_time" to t.created, "modification_time" to t.modified,
                "in_use" to (if (used > 0) 1 else 0), "tasks_used" to used, "owner" to USERNAME, "hosts" to t.hosts,
                "exclude_hosts" to "", "max_hosts" to hostCount(t.hosts), "comment" to t.comment)
    }

    private fun scheduleJson(s: Schedule) = obj("id" to s.id, "name" to s.name, "owner" to USERNAME,
            "in_use" to (if (scans.values.any { it.scheduleId == s.id }) 1 else 0),
            "tasks_used" to scans.values.count { it.scheduleId == s.id }, "timezone" to s.timezone,
            "first_time" to s.firstTime, "next_time" to s.firstTime, "period" to s.period, "period_unit" to s.periodUnit,
            "period_months" to (if (s.periodUnit == "month") s.period else "0"), "duration" to s.duration,
            "duration_unit" to s.durationUnit, "comment" to s.comment, "creation_time" to s.created, "modification_time" to s.created)

    private fun notificationJson(n: Notification) = obj("id" to n.id, "name" to n.name, "owner" to USERNAME,
            "in_use" to (if (scans.values.any { n.id in it.notificationIds }) 1 else 0),
            "tasks_used" to scans.values.count { n.id in it.notificationIds }, "severity_at_least" to n.severityAtLeast,
            "status_changed" to n.statusChanged, "creation_time" to n.created, "modification_time" to n.created)

    private fun configJson(c: Config) = obj("id" to c.id, "name" to c.name, "comment" to c.comment,
            "creation_time" to "", "modification_time" to "", "type" to 0, "family_count" to c.familyCount,
            "nvt_count" to c.nvtCount, "app_type" to c.appType)

    private fun scanJson(s: Scan): JsonObject {
        val schedule = schedules[s.scheduleId]
        val target = targets[s.targetId]
        val scanReports = reports.values.filter { it.scanId == s.id }
        val last = scanReports.lastOrNull()
        return obj("id" to s.id, "name" to s.name, "owner" to USERNAME, "in_use" to 0, "alterable" to 0,
                "creation_time" to s.created, "modification_time" to s.modified, "comment" to s.comment,
                "progress" to s.progress.toString(), "status" to s.status,
                "notifications" to keyed(s.notificationIds.mapNotNull { notifications[it] }, { it.id }) { obj("id" to it.id, "name" to it.name) },
                "schedule" to obj("id" to s.scheduleId, "name" to (schedule?.name ?: ""), "next_time" to (schedule?.firstTime ?: "")),
                "target" to obj("id" to s.targetId, "name" to (target?.name ?: "")),
                "config" to obj("id" to s.configId, "name" to (configs[s.configId]?.name ?: "")),
                "scanner" to obj("id" to s.scannerId, "name" to (scanners[s.scannerId]?.name ?: "")),
                "reports" to obj("reports_count" to scanReports.size, "reports_finished" to scanReports.size),
                "last_report" to obj("id" to (if (s.lastEnd != null) last?.id else null), "name" to (if (s.lastEnd != null) s.name else null),
                        "scan_end" to s.lastEnd, "timestamp" to s.lastEnd))
    }

    private fun resultJson(r: Result): JsonObject {
        val time = iso.format(r.modified)
        val scan = scans[r.scanId]
        return obj("id" to r.id, "name" to r.name, "owner" to USERNAME, "creation_time" to time, "modification_time" to time,
                "scan_nvt_version" to "", "threat" to threat(r.severity), "host" to r.host, "port" to r.port,
                "severity" to r.severity, "qod" to 80, "description" to "${r.name} was found on ${r.host} (${r.port}).",
                "nvt" to obj("oid" to "1.3.6.1.4.1.25623.1.0.${Math.abs(r.name.hashCode()) % 1000000}", "name" to r.name,
                        "family" to r.family, "cvss_base" to r.severity.toString(), "cve" to r.cve, "bid" to "", "xref" to "",
                        "tags" to "summary=${r.name}", "creation_time" to time, "modification_time" to time),
                "report" to obj("id" to r.reportId), "task" to obj("id" to r.scanId, "name" to (scan?.name ?: "")),
                "overrides" to obj("status" to r.overrideStatus, "type" to (if (r.overrideStatus != null) "exception" else null)))
    }

    private fun reportJson(r: Report): JsonObject {
        val scan = scans[r.scanId]
        val own = results.values.filter { it.reportId == r.id }
        val (high, medium, low) = counts(own)
        val files = JsonObject()
        for (f in r.files.values) {
            files.add(f.type, obj("type" to f.type, "status" to f.status, "filename" to f.filename,
                    "elapsed_time" to f.elapsed, "created_at" to f.created, "updated_at" to f.updated, "exception" to null))
        }
        return obj("id" to r.id, "name" to "Report of ${scan?.name ?: "a deleted scan"}", "owner" to USERNAME,
                "timezone" to "UTC", "timezone_abbrev" to "UTC", "creation_time" to r.created, "modification_time" to r.created,
                "end_time" to r.created, "scan_run_status" to "Done", "compliance" to (high + medium == 0),
                "severity_level" to threat(own.maxOfOrNull { it.severity } ?: 0.0), "vulns" to own.size.toString(),
                "results" to obj("high" to high, "medium" to medium, "low" to low, "high_and_medium" to high + medium,
                        "denial_of_service" to 0),
                "task" to obj("id" to r.scanId, "name" to (scan?.name ?: ""),
                        "scan_profile" to obj("name" to (configs[scan?.configId]?.name ?: ""), "id" to (scan?.configId ?: ""), "description" to "")),
                "files" to files)
    }

    // ---------------------------------------------------------------- lookups

    private fun findTarget(id: String) = targets[id] ?: throw Refusal(404, "Target $id not found.")
    private fun findScan(id: String) = scans[id] ?: throw Refusal(404, "Scan $id not found.")
    private fun findReport(id: String) = reports[id] ?: throw Refusal(404, "Report $id not found.")
    private fun findResult(id: String) = results[id] ?: throw Refusal(404, "Result $id not found.")

    /** Addresses a hosts list names: single hosts count 1, a CIDR block its size. */
    private fun hostCount(hosts: String) = hosts.split(",").map { it.trim() }.filter { it.isNotEmpty() }.sumOf { h ->
        val bits = h.substringAfter("/", "").toIntOrNull()
        if (bits != null && bits in 0..32) 1L shl (32 - bits) else 1L
    }.toInt()

    private fun ipsCount() = targets.values.sumOf { hostCount(it.hosts) }

    // ---------------------------------------------------------------- changes

    private fun saveSchedule(q: Map<String, String>): JsonObject {
        val name = q["schedules[name]"] ?: ""
        val first = q["schedules[first_time]"] ?: ""
        if (name.isBlank()) throw Refusal(422, "Name can't be blank.")
        if (first.isBlank()) throw Refusal(422, "First time can't be blank.")
        val s = Schedule(newId(), name, q["schedules[timezone]"] ?: "", first, q["schedules[period]"] ?: "",
                q["schedules[period_unit]"] ?: "", q["schedules[duration]"] ?: "", q["schedules[duration_unit]"] ?: "",
                q["schedules[comment]"] ?: "", iso.format(now()))
        schedules[s.id] = s
        return obj("id" to s.id, "status_text" to "Schedule created.")
    }

    private fun saveNotification(q: Map<String, String>): JsonObject {
        val name = q["notifications[name]"] ?: ""
        val to = q["notifications[to_address]"] ?: ""
        if (name.isBlank()) throw Refusal(422, "Name can't be blank.")
        if (!EMAIL.matches(to)) throw Refusal(422, "To address is invalid.")
        val n = Notification(newId(), name, to, q["notifications[severity_at_least]"] ?: "",
                q["notifications[status_changed]"] ?: "", iso.format(now()))
        notifications[n.id] = n
        return obj("status" to "201", "id" to n.id, "status_text" to "Notification created.")
    }

    private fun saveTarget(existing: Target?, q: Map<String, String>): JsonObject {
        val name = q["targets[name]"] ?: ""
        val hosts = q["targets[hosts]"] ?: ""
        if (name.isBlank() || hosts.isBlank()) throw Refusal(422, "Name and hosts can't be blank.")
        val others = ipsCount() - (existing?.let { hostCount(it.hosts) } ?: 0)
        if (others + hostCount(hosts) > IP_LIMIT) throw Refusal(403, "Your IP address limit of $IP_LIMIT is reached.", 403)
        val time = iso.format(now())
        if (existing == null) {
            val t = Target(newId(), name, hosts, q["targets[comment]"] ?: "", time, time)
            targets[t.id] = t
            return obj("status" to "201", "id" to t.id, "status_text" to "Target created.")
        }
        existing.name = name
        existing.hosts = hosts
        existing.comment = q["targets[comment]"] ?: ""
        existing.modified = time
        return obj("id" to existing.id, "status_text" to "Target updated.")
    }

    private fun deleteTarget(t: Target): JsonObject {
        if (scans.values.any { it.targetId == t.id }) throw Refusal(422, "Target ${t.name} is used by a scan.", 422)
        targets.remove(t.id)
        return obj("status_text" to "Target deleted.")
    }

    private fun saveScan(existing: Scan?, q: Map<String, String>): JsonObject {
        val name = q["scans[name]"] ?: ""
        val targetId = q["scans[target_id]"] ?: ""
        val scheduleId = q["scans[schedule_id]"] ?: ""
        val notificationIds = (q["scans[notification_id]"] ?: q["scans[notification_ids]"] ?: "")
                .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (name.isBlank()) throw Refusal(422, "Name can't be blank.")
        if (targetId !in targets) throw Refusal(422, "Target can't be blank.")
        if (scheduleId.isNotEmpty() && scheduleId !in schedules) throw Refusal(422, "Schedule $scheduleId not found.")
        notificationIds.firstOrNull { it !in notifications }?.let { throw Refusal(422, "Notification $it not found.") }
        val configId = q["scans[config_id]"].takeUnless { it.isNullOrEmpty() } ?: existing?.configId ?: configs.keys.first()
        val scannerId = q["scans[scanner_id]"].takeUnless { it.isNullOrEmpty() } ?: existing?.scannerId ?: scanners.keys.first()
        if (configId !in configs) throw Refusal(422, "Config $configId not found.")
        if (scannerId !in scanners) throw Refusal(422, "Scanner $scannerId not found.")
        val time = iso.format(now())
        val scan = existing ?: Scan(newId(), name, "", targetId, scheduleId, notificationIds, configId, scannerId,
                if (scheduleId.isEmpty()) "New" else "", 0, time, time, null)
        scan.name = name
        scan.comment = q["scans[comment]"] ?: ""
        scan.targetId = targetId
        scan.scheduleId = scheduleId
        scan.notificationIds = notificationIds
        scan.configId = configId
        scan.scannerId = scannerId
        scan.modified = time
        scans[scan.id] = scan
        return obj("status" to (if (existing == null) "201" else "200"), "id" to scan.id,
                "status_text" to (if (existing == null) "Scan created." else "Scan updated."))
    }

    private fun scanAction(scan: Scan, action: String): JsonObject {
        val running = scan.status == "Running" || scan.status == "Requested"
        when (action) {
            "start" -> if (running) throw Refusal(409, "Scan ${scan.name} is already running.") else scan.progress = 0
            "stop" -> if (!running) throw Refusal(409, "Scan ${scan.name} is not running.")
            "resume" -> if (scan.status != "Stopped") throw Refusal(409, "Only a stopped scan can be resumed.")
            else -> throw Refusal(404, "No such scan action: $action", 404)
        }
        // Starting or resuming here only changes the stored status, and a start also sets progress
        // to 0. Nothing ever advances progress or moves a scan to "Done", whereas a started scan
        // on the portal runs and finishes on its own.
        scan.status = if (action == "stop") "Stopped" else "Running"
        scan.modified = iso.format(now())
        return obj("id" to scan.id, "status_text" to "Scan ${scan.name} is ${scan.status.lowercase()}.")
    }

    // ---------------------------------------------------------------- reports

    private fun generate(report: Report, call: String, q: Map<String, String>): JsonObject {
        val type = q["type"] ?: ""
        val file = report.files[type] ?: throw Refusal(422, "Unknown report type $type.")
        if ((type == "remediation") != (call == "generate_excel")) throw Refusal(422, "The $type report is not made by $call.")
        // The file is marked done at once under a made-up name, and no document is rendered,
        // whereas the portal builds the PDF or Excel file. So here a download call made right
        // after generating always finds the file ready.
        file.status = "done"
        file.filename = "report_${report.id.take(8)}_$type"
        file.elapsed = "1"
        file.updated = isoMillis.format(now())
        return obj("status_text" to "The $type report is being generated.")
    }

    private fun download(report: Report, q: Map<String, String>, ex: HttpExchange): JsonObject {
        val type = q["type"] ?: ""
        val file = report.files[type] ?: throw Refusal(422, "Unknown report type $type.")
        if (file.status != "done") throw Refusal(404, "The $type report has not been generated yet.")
        val host = ex.requestHeaders.getFirst("Host") ?: server.address.let { "127.0.0.1:${it.port}" }
        return obj("filename" to file.filename, "path" to "http://$host/API/v1/reports/${report.id}/files/$type")
    }

    /** The file a download path names: the report's summary as text, as no renderer runs here. */
    private fun sendFile(ex: HttpExchange, id: String, type: String, q: Map<String, String>) {
        val report = reports[id]
        val file = report?.files?.get(type)
        if (q["session_value"] !in sessions || file == null || file.status != "done") {
            return sendBytes(ex, 404, "Not found".toByteArray(), "text/plain")
        }
        val (high, medium, low) = counts(results.values.filter { it.reportId == id })
        val text = "${file.filename}\nType: $type\nScan: ${scans[report.scanId]?.name}\nHigh: $high Medium: $medium Low: $low\n"
        sendBytes(ex, 200, text.toByteArray(), "text/plain")
    }

    // ---------------------------------------------------------------- security feeds

    private fun feed(ex: HttpExchange, items: List<FeedItem>, q: Map<String, String>) {
        if (ex.requestHeaders.getFirst("authorization") !in sessions) {
            return send(ex, 401, obj("error" to "Not authorised"))
        }
        val (slice, pagination) = try {
            paginate(items, q)
        } catch (r: Refusal) {
            return send(ex, 400, obj("error" to r.text))
        }
        pagination.remove("current_page_results")
        val isNews = items === news
        val feedJson = obj("id" to (if (isNews) 1 else 2), "name" to (if (isNews) "Security news" else "Security alerts"),
                "url" to "https://feeds.example.com/${if (isNews) "news" else "alerts"}", "description" to "",
                "enabled" to true, "last_sync" to "2026-01-01T00:00:00Z", "created_at" to "2026-01-01T00:00:00Z",
                "updated_at" to "2026-01-01T00:00:00Z", "feed_type" to (if (isNews) "news" else "alert"), "sync_problem" to "")
        val data = JsonArray()
        for (item in slice) {
            data.add(obj("id" to item.id.toString(), "type" to "feed_item", "attributes" to obj("id" to item.id,
                    "feed_id" to feedJson["id"], "title" to item.title, "published" to item.published,
                    "summary" to item.summary, "content" to item.summary, "url" to item.url, "author" to "Feed desk",
                    "enabled" to true, "created_at" to item.published, "updated_at" to item.published, "feed" to feedJson)))
        }
        send(ex, 200, obj("data" to data, "meta" to obj("pagination" to pagination)))
    }
}

/** Runs the stand-in alone: `PortalStubKt [port]`, 8080 unless a port is given. */
fun main(args: Array<String>) {
    val stub = PortalStub.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Portal stand-in at ${stub.url} (user ${PortalStub.USERNAME}, password ${PortalStub.PASSWORD}); Ctrl+C stops it.")
}
