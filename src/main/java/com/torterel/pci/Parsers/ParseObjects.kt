/*
 * Turns JSON response strings into lists of model objects for scans, targets, reports, scanners
 * and configs. Most parsers take the first element of a named top-level array and treat each value
 * of that object as one record, ignoring its keys. Gson converts that object into nested maps, and
 * each field is read with toString, so a missing key becomes the text "null" and a JSON number
 * becomes a Double such as "50.0". Nested objects are first built into their own model objects and
 * then passed into the outer record. The methods share no state and can be called in any order.
 */
package com.torterel.pci.Parsers

import com.torterel.pci.Models.ActiveConfig
import com.torterel.pci.Models.ActiveScanner
import com.torterel.pci.Models.Config
import com.torterel.pci.Models.File
import com.torterel.pci.Models.LastReport
import com.torterel.pci.Models.Notification
import com.torterel.pci.Models.PaginationInReports
import com.torterel.pci.Models.Report
import com.torterel.pci.Models.ReportFull
import com.torterel.pci.Models.Result
import com.torterel.pci.Models.Scan
import com.torterel.pci.Models.ScanProfile
import com.torterel.pci.Models.Scanner
import com.torterel.pci.Models.Schedule
import com.torterel.pci.Models.Target
import com.torterel.pci.Models.TargetIn
import com.torterel.pci.Models.Task
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, and each parse method creates its own Gson instance.
 */
class ParseObjects {

    /**
     * Returns null when the first object in "scans" has no entries. A missing "scans" key or an
     * empty array throws a JSONException before any parsing. Every record must contain the
     * schedule, target, config, scanner, reports, last_report and notifications keys, or getValue
     * throws.
     */
    fun parseScan(s:String) : ArrayList<Scan>? {
        var gson = Gson()
        val list = ArrayList<Scan>()
        // The entries are the values of the first object in the array
        val data = JSONObject(s).getJSONArray("scans").get(0) as JSONObject
        // Passing the raw HashMap class makes Gson fill the values with its untyped forms:
        // LinkedTreeMap for objects, ArrayList for arrays, and Double, String or Boolean for
        // scalars. The casts below depend on those forms.
        val type = HashMap<Any, Any>().javaClass
        var map: HashMap<Any, Any> = gson.fromJson(data.toString(), type)

        if(map.size>0) {
            for((key,value) in map)
            {

                // Each nested value must be a JSON object. A JSON null fails the cast, and a
                // missing key makes getValue throw.
                val in_schedule= ((value as Map<Any?,Any?>).getValue("schedule") as Map<Any?,Any?>).toMap()
                val in_target=(value.getValue("target") as Map<Any?,Any?>).toMap()
                val in_config=(value.getValue("config") as Map<Any?,Any?>).toMap()
                val in_scanner=(value.getValue("scanner") as Map<Any?,Any?>).toMap()
                val in_report=(value.getValue("reports") as Map<Any?,Any?>).toMap()
                val in_last_report=(value.getValue("last_report") as Map<Any?,Any?>).toMap()
                
                
                var task_schedule: Schedule? = null
                var task_target: TargetIn? = null
                var task_config: Config? = null
                var task_scanner: Scanner? = null
                var task_notifications: ArrayList<Notification>?
                var task_last_report: LastReport? = null
                var task_report: Report? = null
                
                task_notifications=ArrayList()
                // Missing keys inside schedule produce the string "null" rather than an empty
                // value, because Kotlin's toString on null returns "null".
                task_schedule = Schedule(in_schedule["id"].toString(), in_schedule["name"].toString(), in_schedule["next_time"].toString())


                // The third TargetIn argument is always an empty string here.
                task_target = TargetIn(in_target["id"].toString(), in_target["name"].toString(), "")


                task_config = Config(in_config["id"].toString(), in_config["name"].toString())
                task_scanner = Scanner(in_scanner["id"].toString(), in_scanner["name"].toString())
                // The counts arrive as Doubles, so a reports_count of 3 is stored as "3.0".
                task_report = Report(in_report["reports_count"].toString(), in_report["reports_finished"].toString())
                task_last_report = LastReport(in_last_report["id"].toString(), in_last_report["name"].toString(), in_last_report["scan_end"].toString(), in_last_report["timestamp"].toString())

                // Only the first element of "notifications" is read, and an empty array gives no
                // notifications. Each of its values must be an object whose "id" and "name" are JSON
                // strings.
                for (key2 in ((value.getValue("notifications") as ArrayList<*>).getOrNull(0) as LinkedTreeMap<String, Any>?)?.keys.orEmpty())
                {
                    task_notifications.add(Notification((((value.getValue("notifications") as ArrayList<*>)[0] as LinkedTreeMap<String, Any>).getValue(key2) as Map<String, String>).getValue("id"), (((value.getValue("notifications") as ArrayList<*>)[0] as LinkedTreeMap<String, Any>).getValue(key2) as Map<String, String>).getValue("name")))

                }

                // The record order follows HashMap iteration, so it can differ from the order of
                // the keys in the JSON text.
                list.add(Scan(
                    value["id"].toString(),
                    value["name"].toString(),
                    value["owner"].toString(),
                    value["in_use"].toString(),
                    value["alterable"].toString(),
                    value["creation_time"].toString(),
                    value["modification_time"].toString(),
                    value["comment"].toString(),
                    value["progress"].toString(),
                    value["status"].toString(),
                    task_notifications,
                    task_schedule,
                    task_target,
                    task_config,
                    task_scanner,
                    task_report,
                    task_last_report
                ))
            }


        }
        else
            return null

        return list
    }

    /**
     * Unlike parseScan, this returns an empty list rather than null when the first object in
     * "targets" is empty. A missing or empty "targets" array still throws.
     */
    fun parseTarget(s:String):ArrayList<Target>? {
        var gson = Gson()
        var list= ArrayList<Target>()
        val data = JSONObject(s).getJSONArray("targets").get(0) as JSONObject
        val type = HashMap<Any, Any>().javaClass
        var map: HashMap<Any, Any> = gson.fromJson(data.toString(), type)
        if(map.size>0) {

            for((key,value) in map) {

                // Any field holding an array or object is stored in its toString form; for
                // example, a hosts array becomes "[a, b]".
                list.add(Target(
                    (value as Map<Any?,Any?>)["id"].toString(),
                    value["name"].toString(),
                    value["creation_time"].toString(),
                    value["modification_time"].toString(),
                    value["in_use"].toString(),
                    value["tasks_used"].toString(),
                    value["owner"].toString(),
                    value["hosts"].toString(),
                    value["exclude_hosts"].toString(),
                    value["max_hosts"].toString(),
                    value["comment"].toString()
                ))
            }

        }
        return list
    }

    /**
     * The array may be empty, but only its first element is read. Its values are the reports, as
     * in the other parsers.
     */
    fun parseReports(s:String) : ArrayList<ReportFull>? {
        var gson = Gson()
        val list = ArrayList<ReportFull>()
        var pagination :PaginationInReports?=null
        var data:JSONArray = JSONObject(s).getJSONArray("reports")
        // getJSONObject throws a JSONException when "pagination" is absent. The single object
        // built from it is attached to every report in the result.
        var paginationData : JSONObject? =JSONObject(s).getJSONObject("pagination")
        if (paginationData!=null) {
            // Each field goes through toString and then toInt. An integer such as 10 parses to 10,
            // while a fractional value such as 10.5 throws a NumberFormatException.
            pagination = PaginationInReports(
                paginationData.get("total_count").toString().toInt(),
                paginationData.get("total_pages").toString().toInt(),
                paginationData.get("per_page").toString().toInt(),
                paginationData.get("current_page").toString().toInt(),
                paginationData.get("current_page_results").toString().toInt()
            )
        }

        // An empty "reports" array skips parsing entirely and returns an empty list.
        if (data.length()>0) {
            val type = HashMap<Any, Any>().javaClass
            var map: HashMap<Any, Any> = gson.fromJson((data.get(0) as JSONObject).toString(), type)
            if (map.size>0) {
                for ((key,value) in map)
                {
                    var in_task_scan_profile:Map<Any?,Any?>?
                    var in_results:Map<Any,Any?>?
                    var in_task:Map<Any,Any?>?
                    var in_files:Map<Any,Any?>?
                    var in_report:Map<Any?,Any?>?
                    var files_create:File
                    var new_task_scan_profile:ScanProfile
                    var new_task:Task?
                    var new_result:Result?
                    var new_files:ArrayList<File>

                    new_files= ArrayList()

                    // "files" must be an object whose values are file objects. Each file entry
                    // needs all seven keys read below, or getValue throws.
                    in_files =(value as Map<Any?,Any?>).getValue("files") as Map<Any, Any?>
                    in_report =value.toMap()
                    // "task" must contain a "scan_profile" object, which becomes the ScanProfile
                    // nested inside the Task.
                    in_task=value.getValue("task") as Map<Any, Any>
                    in_task_scan_profile=(in_task.getValue("scan_profile") as Map<Any?,Any?>).toMap()
                    new_task_scan_profile= ScanProfile(in_task_scan_profile["name"].toString(),in_task_scan_profile["id"].toString(),in_task_scan_profile["description"].toString())
                    new_task= Task(in_task["id"].toString(),in_task["name"].toString(),new_task_scan_profile)
                    in_results=(value).getValue("results") as Map<Any,Any?>
                    // A missing severity key becomes an empty string here, not "null". A present
                    // count keeps Gson's Double form, so a value of 2 is stored as "2.0".
                    new_result=Result(
                        in_results?.get("high")?.toString()?:"",
                        in_results?.get("medium")?.toString()?:"",
                        in_results?.get("low")?.toString()?:"",
                        in_results?.get("high_and_medium")?.toString()?:"",
                        in_results?.get("denial_of_service")?.toString()?:""
                    )



                    // An empty files object leaves new_files empty, and that empty list is still
                    // passed to the report.
                    if (in_files.isNotEmpty()) {
                        for ((key2,value2) in in_files) {
                            val in_file = in_files.getValue(key2) as Map<Any,Any?>
                            files_create=File(in_file.getValue("type").toString(),in_file.getValue("status").toString(),in_file.getValue("filename").toString(),in_file.getValue("elapsed_time").toString(),in_file.getValue("created_at").toString(),in_file.getValue("updated_at").toString(),in_file.getValue("exception").toString())
                            new_files.add(files_create)
                        }
                    }

                    // Each listed key must exist, or getValue throws. A key present with a JSON
                    // null becomes an empty string. Compliance is true only when the value prints
                    // as "true". The tenth argument is always an empty string.
                    list.add(ReportFull(
                        in_report.getValue("id")?.toString()?:"",
                        in_report.getValue("name")?.toString()?:"",
                        in_report.getValue("owner")?.toString()?:"",
                        in_report.getValue("timezone")?.toString()?:"",
                        in_report.getValue("timezone_abbrev")?.toString()?:"",
                        in_report.getValue("creation_time")?.toString()?:"",
                        in_report.getValue("modification_time")?.toString()?:"",
                        in_report.getValue("end_time")?.toString()?:"",
                        in_report.getValue("scan_run_status")?.toString()?:"",
                        "",
                        in_report.getValue("compliance")?.toString()=="true",
                        in_report.getValue("severity_level")?.toString()?:"",
                        in_report.getValue("vulns")?.toString()?:"",
                        new_result,
                        new_task,
                        new_files,
                        pagination
                    ))
                }
            }
        }

        return list
    }

    /**
     * Returns null when the first object in "scanners" is empty. Each entry contributes only its
     * id and name.
     */
    fun parseActiveScanners(s:String):ArrayList<ActiveScanner>? {

        var gson = Gson()
        val list = ArrayList<ActiveScanner>()
        val data = JSONObject(s).getJSONArray("scanners").get(0) as JSONObject
        val type = HashMap<Any, Any>().javaClass
        var map: HashMap<Any, Any> = gson.fromJson(data.toString(), type)


        if(map.size>0) {

            for((key,value) in map)

            {
                list.add(ActiveScanner(
                    (value as Map<Any?,Any?>)["id"].toString(),
                    value["name"].toString()
                ))
            }
        }

        else
            return null

        return list
    }

    /**
     * Returns null when the first object in "configs" is empty.
     */
    fun parseActiveConfigs(s:String):ArrayList<ActiveConfig>? {

        var gson = Gson()
        val list = ArrayList<ActiveConfig>()
        val data = JSONObject(s).getJSONArray("configs").get(0) as JSONObject
        val type = HashMap<Any, Any>().javaClass
        var map: HashMap<Any, Any> = gson.fromJson(data.toString(), type)

        if(map.size>0) {
            for ((key, value) in map)
            {
                list.add(ActiveConfig(
                    (value as Map<Any?,Any?>)["id"].toString(),
                    value["name"].toString(),
                    value["comment"].toString(),
                    value["creation_time"].toString(),
                    value["modification_time"].toString(),
                    (value["type"]!! as Number).toInt(),
                    (value["family_count"]!! as Number).toInt(),
                    (value["nvt_count"]!! as Number).toInt(),
                    value["app_type"].toString()
                ))
            }
        }
        else
            return null

        return list
    }
}
