/*
 * Declares the Retrofit endpoints of a REST backend as RxJava Observables, grouped into
 * authentication, dashboard statistics, vulnerabilities, reports, schedules, targets, scans,
 * notifications, user account and security feeds. Most calls carry session_value and api_auth as
 * URL query parameters, while the two security feed calls send an authorization header instead.
 * Creates and updates put their payload in bracketed query keys such as targets[name] rather than
 * in a request body; authenticate and userVerify send passwords as form fields. Responses are
 * parsed into model classes where a type is given, or returned raw as ResponseBody or JsonElement
 * for the caller to parse.
 */
package com.torterel.pci.ApiCalls

import com.torterel.pci.Models.Authenticate
import com.torterel.pci.Models.Pen_Dashboard_Response
import com.torterel.pci.Models.SecurityResponse
import com.torterel.pci.Models.Statistics
import com.torterel.pci.Models.TargetStats
import com.torterel.pci.Models.UserDetail
import com.torterel.pci.Models.vrms_dashboard_response
import com.torterel.pci.Utills.Constants
import com.google.gson.JsonElement

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation from these annotations, and each returned Observable performs
 * its HTTP request when subscribed. Several methods share a path and differ only in the query
 * parameters they send or in the model they parse into.
 */
interface PCIApiService {

    @FormUrlEncoded
    @POST("authenticate")
    fun authenticate(@Query("auth_username") auth_username: String, @Field("auth_password") auth_password: String, @Query("api_auth") api_auth: String, @Query("timeout") timeout: Int): Observable<Authenticate>

    /*Dashboard*/
    @GET("assets/hosts/vulnerable_assets")
    fun getVrmsDashboardAssets(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<vrms_dashboard_response>

    /**
     * Uses the same response type as the targets and results statistics calls below, so one model
     * parses all three pen-testing dashboard requests.
     */
    @GET("assets/statistics")
    fun getPenTestingDashboardAssets(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<Pen_Dashboard_Response>

    /**
     * Unlike getTargetsStatistics, which sends GET targets and parses into TargetStats, this hits
     * targets/statistics.
     */
    @GET("targets/statistics")
    fun getPenTestingDashboardTargets(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<Pen_Dashboard_Response>

    /**
     * Shares its path with getVulnerabilitiesAndScanStatistics. This form adds the cache and
     * family_categories flags, written as true or false, and parses into Pen_Dashboard_Response
     * instead of Statistics.
     */
    @GET("results/statistics")
    fun getPenTestingDashboardResults(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("cache") cache: Boolean, @Query("family_categories") family_categories: Boolean, @Query("date_range") date_range: String): Observable<Pen_Dashboard_Response>

    /**
     * Hits my_details, as userDetails does, but also passes date_range; both parse into
     * UserDetail.
     */
    @GET("my_details")
    fun getAlerts(@Query("per_page") per_page: String, @Query("date_range") date_range: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<UserDetail>
    /*End Dashboard*/

    /*Vulnerability*/
    @GET("results")
    fun getVulnerabilities(@Query("per_page") per_page: String, @Query("date_range") date_range: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String, @Query("query") query: String, @Query("page") page: String): Observable<ResponseBody>

    /**
     * objectID is placed into the path and URL-encoded by Retrofit, so a value containing a slash
     * stays within one segment.
     */
    @GET("results/{objectID}")
    fun vulnerabilityDetails(@Path("objectID") objectID: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<ResponseBody>

    /*End Vulnerability*/

    /*Report*/
    @GET("reports")
    fun getAllReports(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("per_page") per_page: String, @Query("page") page: String): Observable<ResponseBody>

    /**
     * Same path as downloadPdfReport; only the type query value differs between the two formats,
     * and the ResponseBody is returned unparsed for the caller to read.
     */
    @GET("reports/{report_uuid}/download")
    fun downloadExcelReport(@Path("report_uuid") report_uuid: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("type") type: String): Observable<ResponseBody>

    /**
     * Identical request to downloadExcelReport apart from the placeholder name, so the format
     * depends entirely on the type argument.
     */
    @GET("reports/{report_id}/download")
    fun downloadPdfReport(@Path("report_id") report_id: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("type") type: String): Observable<ResponseBody>

    /**
     * The format is fixed by the generate_excel path segment, yet type is still sent as a query
     * value.
     */
    @GET("reports/{report_uuid}/generate_excel")
    fun generateExcelReport(@Path("report_uuid") report_uuid: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("type") type: String): Observable<ResponseBody>

    @GET("reports/{report_id}/generate_pdf")
    fun generatePdfReport(@Path("report_id") report_id: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("type") type: String): Observable<ResponseBody>

    /**
     * Fetches one report by uuid and leaves the body raw, so parsing is up to the caller.
     */
    @GET("reports/{report_uuid}")
    fun getReportById(@Path("report_uuid") report_uuid: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<ResponseBody>


    /*End Report*/

    /*Schedule*/
    @GET("schedules")
    fun getSchedules(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("per_page") per_page: String, @Query("page") page: String): Observable<ResponseBody>

    /**
     * Each schedule field is a query value keyed schedules[...] and declared as a non-null String.
     * The reply is parsed with the Authenticate model.
     */
    @POST("schedules")
    fun saveNewSchedule(@Query("schedules[name]") name: String, @Query("schedules[first_time]") first_time: String, @Query("schedules[timezone]") timezone: String, @Query("schedules[period]") period: String, @Query("schedules[period_unit]") period_unit: String, @Query("schedules[duration]") duration: String, @Query("schedules[duration_unit]") duration_unit: String, @Query("schedules[comment]") comment: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<Authenticate>
    /*End Schedule*/

    /*Targets*/
    @GET("targets")
    fun getTargets(@Query("per_page") per_page: String, @Query("date_range") date_range: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String, @Query("query") query: String, @Query("page") page: String): Observable<ResponseBody>

    /**
     * Deletes by uuid in the path and returns the reply body raw.
     */
    @DELETE("targets/{uuid}")
    fun deleteTarget(@Path("uuid") uuid: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<ResponseBody>

    /**
     * Creates a target from name, comment and hosts, sent as targets[...] query keys. hosts is a
     * single string, so several hosts have to be combined into one value before the call.
     */
    @POST("targets")
    fun saveNewTarget(
            @Query("targets[name]") name: String,
            @Query("targets[comment]") comment: String,
            @Query("targets[hosts]") hosts: String,
            @Query("session_value") session_value: String,
            @Query("api_auth") api_auth: String
    ): Observable<Authenticate>

    /**
     * Sends the same keys as saveNewTarget with a PUT to targets/{id}, so an update resends every
     * field, not only the changed ones.
     */
    @PUT("targets/{id}")
    fun updateTarget(
            @Path("id") id: String,
            @Query("targets[name]") name: String,
            @Query("targets[comment]") comment: String,
            @Query("targets[hosts]") hosts: String,
            @Query("session_value") session_value: String,
            @Query("api_auth") api_auth: String
    ): Observable<Authenticate>

    /*End Targets*/

    /*Scan*/
    @GET("scans")
    fun getScans(@Query("per_page") per_page: String, @Query("date_range") date_range: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String, @Query("query") query: String, @Query("page") page: String): Observable<ResponseBody>

    /**
     * Creates a scan without config_id or scanner_id. saveNewScanAppType posts to the same path
     * with both added.
     */
    @POST("scans")
    fun saveNewScan(
            @Query("scans[name]") name: String,
            @Query("scans[comment]") comment: String,
            @Query("scans[target_id]") target_id: String,
            @Query("scans[schedule_id]") schedule_id: String,
            @Query("scans[notification_id]") notification_id: String,
            @Query("scans[config_name]") config_name: String,
            @Query("session_value") session_value: String,
            @Query("api_auth") api_auth: String
    ): Observable<Authenticate>

    /**
     * scanner_id is declared last, after api_auth, so positional callers must pass it there.
     * Retrofit writes query parameters in declaration order.
     */
    @POST("scans")
    fun saveNewScanAppType(
            @Query("scans[name]") name: String,
            @Query("scans[comment]") comment: String,
            @Query("scans[target_id]") target_id: String,
            @Query("scans[schedule_id]") schedule_id: String,
            @Query("scans[notification_id]") notification_id: String,
            @Query("scans[config_name]") config_name: String,
            @Query("scans[config_id]") config_id: String,
            @Query("session_value") session_value: String,
            @Query("api_auth") api_auth: String,
            @Query("scans[scanner_id]") scanner_id: String
    ): Observable<Authenticate>


    /**
     * Deletes a scan by uuid and returns the reply raw.
     */
    @DELETE("scans/{scan_uuid}")
    fun deleteScan(@Path("scan_uuid") scan_uuid: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<ResponseBody>

    /**
     * The notification_id parameter is sent under the key scans[notification_ids], not the
     * singular key that saveNewScan uses.
     */
    @PUT("scans/{id}")
    fun updateScan(
            @Path("id") id: String,
            @Query("scans[name]") name: String,
            @Query("scans[comment]") comment: String,
            @Query("scans[target_id]") target_id: String,
            @Query("scans[schedule_id]") schedule_id: String,
            @Query("scans[notification_ids]") notification_id: String,
            @Query("scans[config_name]") config_name: String,
            @Query("session_value") session_value: String,
            @Query("api_auth") api_auth: String
    ): Observable<Authenticate>

    /**
     * Like updateScan, with config_id and scanner_id appended after api_auth. Both update methods
     * PUT to the same scans/{id} path.
     */
    @PUT("scans/{id}")
    fun updateScanAppType(
            @Path("id") id: String,
            @Query("scans[name]") name: String,
            @Query("scans[comment]") comment: String,
            @Query("scans[target_id]") target_id: String,
            @Query("scans[schedule_id]") schedule_id: String,
            @Query("scans[notification_ids]") notification_id: String,
            @Query("scans[config_name]") config_name: String,
            @Query("session_value") session_value: String,
            @Query("api_auth") api_auth: String,
            @Query("scans[config_id]") config_id: String,
            @Query("scans[scanner_id]") scanner_id: String
    ): Observable<Authenticate>


    /*Notifications*/
    @GET("notifications")
    fun getNotifications(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String, @Query("per_page") per_page: String, @Query("page") page: String): Observable<ResponseBody>

    /**
     * Notification settings, including addresses, subject and content, all travel in the URL query
     * string, so they are URL-encoded and add to the URL's length.
     */
    @POST("notifications")
    fun saveNewNotification(@Query("notifications[name]") name: String, @Query("notifications[to_address]") to_address: String, @Query("notifications[severity_at_least]") severity_at_least: String, @Query("notifications[status_changed]") status_changed: String, @Query("notifications[from_address]") from_address: String, @Query("notifications[subject]") subject: String, @Query("notifications[content]") content: String, @Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<Authenticate>
    /*End Notifications*/

    /*User*/
    @DELETE("logout")
    fun logout(@Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<Authenticate>

    /**
     * Resends the whole profile as users[...] query keys in one PUT. Each field is a non-null
     * String, so every field needs a value even when it is unchanged.
     */
    @PUT("users/{userId}")
    fun saveUserDetails(
            @Path("userId") userId: String,
            @Query("users[first_name]") first_name: String,
            @Query("users[last_name]") last_name: String,
            @Query("users[email]") email: String,
            @Query("users[timezone]") timezone: String,
            @Query("users[title]") title: String,
            @Query("users[company_name]") company_name: String,
            @Query("users[url]") url: String,
            @Query("users[country]") country: String,
            @Query("users[address]") address: String,
            @Query("users[city]") city: String,
            @Query("users[zipcode]") zipcode: String,
            @Query("users[phone]") phone: String,
            @Query("users[mobile_phone]") mobile_phone: String,
            @Query("users[comment]") comment: String,
            @Query("users[state]") state: String,
            @Query("api_auth") api_auth: String,
            @Query("session_value") session_value: String
    ): Observable<Authenticate>

    /**
     * Takes only username and api_auth and needs no session_value.
     */
    @POST("reset_password")
    fun resetPassword(@Query("username") username: String, @Query("api_auth") api_auth: String): Observable<Authenticate>

    @FormUrlEncoded
    @PUT("user_verification")
    fun userVerify(
            @Query("session_value") session_value: String,
            @Query("api_auth") api_auth: String,
            @Field("new_password") new_password: String,
            @Field("retype_new_password") retype_new_password: String
    ): Observable<Authenticate>

    /**
     * Same my_details path as getAlerts, but without date_range.
     */
    @GET("my_details")
    fun userDetails(@Query("per_page") per_page: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<UserDetail>
    /*End User*/


    @GET("targets")
    fun getTargetsStatistics(@Query("session_value") session_value: String, @Query("api_auth") api_auth: String): Observable<TargetStats>

    /**
     * Shares results/statistics with getPenTestingDashboardResults but omits cache and
     * family_categories and parses into Statistics.
     */
    @GET("results/statistics")
    fun getVulnerabilitiesAndScanStatistics(@Query("date_range") date_range: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<Statistics>

    /**
     * Authenticates with the authorization header instead of session_value and api_auth. per_page
     * and page are Ints, written into the query as decimal strings.
     */
    @GET("security_news")
    fun getSecurityNews(@Header("authorization") token: String, @Query("per_page") per_page: Int, @Query("page") page: Int): Observable<SecurityResponse>

    /**
     * Same shape as getSecurityNews, aimed at security_alerts; both parse into SecurityResponse.
     */
    @GET("security_alerts")
    fun getSecurityAlerts(@Header("authorization") token: String, @Query("per_page") per_page: Int, @Query("page") page: Int): Observable<SecurityResponse>

    /**
     * POST with no body; scan_id in the path is the only scan-specific input.
     */
    @POST("scans/{scan_id}/start")
    fun startScan(@Path("scan_id") scan_id: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<Authenticate>

    /**
     * Same shape as startScan, differing only in the resume action segment.
     */
    @POST("scans/{scan_id}/resume")
    fun resumeScan(@Path("scan_id") scan_id: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<Authenticate>

    /**
     * Same shape as startScan, with the stop action segment.
     */
    @POST("scans/{scan_id}/stop")
    fun stopScan(@Path("scan_id") scan_id: String, @Query("api_auth") api_auth: String, @Query("session_value") session_value: String): Observable<Authenticate>

    /**
     * per_page is an Int here, unlike the String per_page used elsewhere. app_type is sent as
     * given, and the body is returned raw.
     */
    @GET("configs/activated")
    fun getActiveConfigs(@Query("session_value") session_value: String,
                         @Query("api_auth") api_auth: String,
                         @Query("app_type") app_type: String,
                         @Query("per_page") per_page: Int): Observable<ResponseBody>

    /**
     * Mirror of getActiveConfigs, aimed at scanners/activated.
     */
    @GET("scanners/activated")
    fun getActiveScanners(@Query("session_value") session_value: String,
                          @Query("api_auth") api_auth: String,
                          @Query("app_type") app_type: String,
                          @Query("per_page") per_page: Int): Observable<ResponseBody>


    /**
     * Same reports path as getAllReports, but sends the id as the query parameter and no paging
     * values.
     */
    @GET("reports")
    fun getScanReport(@Query("session_value") session_value: String,
                      @Query("api_auth") api_auth: String,
                      @Query("query") id: String
    ): Observable<ResponseBody>

    /**
     * app_type takes the Constants.Companion.ApplicationTypes enum, which Retrofit writes as the
     * value's toString() when no string converter applies. The trailing slash in modules/ is kept
     * when the path is resolved against the base URL.
     */
    @PUT("modules/")
    fun switchAppType(@Query("session_value") session_value: String,
                      @Query("api_auth") api_auth: String,
                      @Query("app_type") app_type: Constants.Companion.ApplicationTypes): Observable<JsonElement>

}
