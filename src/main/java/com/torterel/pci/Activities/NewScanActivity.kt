/*
 * Lets the user create a scan, or edit and delete one passed in through the launching intent, and
 * sends the form through RestAPI. Each onResume starts two chains of requests whose replies arrive
 * on the main thread. The first is targets, then schedules, then notifications, ending in
 * populateSpinners. The second is the profile, then active scanners, then active configs, ending
 * in populateScannersConfigsSpinners. The lists are kept in fields, and every single-choice
 * spinner has a blank first item, so position minus one indexes the matching list. The create
 * button runs validateData, then saveNewScan or updateScan, depending on scan.
 */
package com.torterel.pci.Activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import com.torterel.pci.Adapters.MultiSpinnerAdapter
import com.torterel.pci.Adapters.SpinnerAdapter
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.ApiCalls.ScansService
import com.torterel.pci.Models.ActiveConfig
import com.torterel.pci.Models.ActiveScanner
import com.torterel.pci.Models.NotificationObj
import com.torterel.pci.Models.Scan
import com.torterel.pci.Models.ScheduleObj
import com.torterel.pci.Models.Static.AdapterItem
import com.torterel.pci.Models.Target
import com.torterel.pci.Models.UserDetail
import com.torterel.pci.Parsers.ParseObjects
import com.torterel.pci.R
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_new_scan.*

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.HttpException

class NewScanActivity : AppCompatActivity() {
    /**
     * Page size, as a string, sent with the target, schedule and notification list requests.
     */
    private var MAX_PER_PAGE_COUNT:String="1000"
    private var targetData=ArrayList<Target>()
    private var notificationData=ArrayList<NotificationObj>()
    private var scheduleData=ArrayList<ScheduleObj>()
    private var gson=Gson()
    /**
     * Built with an empty base address. Each request method first replaces it with RestAPI(url)
     * when url is non-empty, so every call uses the address read in onCreate.
     */
    private var myApi=RestAPI("")
    private var myApp=MyApp()
    private var url:String=""
    /**
     * The scan being edited, taken from the launching intent in initView; null means a new scan.
     * It chooses between saveNewScan and updateScan and supplies the default selections when the
     * spinners are built.
     */
    private var scan: Scan?=null
    /**
     * The lateinit adapters are assigned only when a chain reaches populateSpinners or
     * populateScannersConfigsSpinners; reading one before that throws.
     */
    lateinit var notificationSpinnerAdapter:MultiSpinnerAdapter
    lateinit var schedulesSpinnerAdapter:SpinnerAdapter
    lateinit var targetSpinnerAdapter:SpinnerAdapter
    /**
     * Session token read from preferences in onCreate and sent with every request.
     */
    private var session_value:String=""
    private var currentQuarterAndYear:String=""
    /**
     * Sent as the quarter filter of the target request.
     */
    private var selectedQuarterAndYear:String=""
    /**
     * Set only from a profile reply with status "200". While it is null, validateData skips the
     * scanner and config checks, and the save and update methods send the plain requests without
     * scanner and config.
     */
    private var userDetails:UserDetail?=null
    /**
     * Filled in the order of the scanner spinner's items after the blank one, so new_scan_scanner
     * position p maps to activeScanners[p - 1]. activeConfigs maps to the config spinner in the
     * same way.
     */
    private var activeScanners=ArrayList<ActiveScanner>()
    private var activeConfigs=ArrayList<ActiveConfig>()
    lateinit var configsSpinnerAdapter: SpinnerAdapter
    lateinit var scannersSpinnerAdapter: SpinnerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_scan)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Both preferences must already exist, because the !! throws when the helper returns null.
        url= PreferenceHelper().getStringPreference(this,"USER_SELECTED_URL")!!
        session_value= PreferenceHelper().getStringPreference(this,"SESSION_VALUE")!!
        currentQuarterAndYear= myApp.calculateCurrentQuarterAndYear()
        // initView runs before the first onResume, so scan is already set when the chains started
        // there reach the populate methods and read default selections from it.
        initView()
    }

    /**
     * Runs on first show and on every return, for example after NewTargetActivity or
     * NewScheduleActivity, so the lists are fetched again and newly added items appear. The two
     * chains run independently and may finish in either order.
     */
    override fun onResume() {
        super.onResume()
        // Only populateSpinners hides the bar again, so it stays visible unless targets, schedules
        // and notifications all come back with status 200.
        new_scan_progress.visibility= View.VISIBLE
        getTargets()
        getUserProfile()
    }

    /**
     * Checks the fields in order: name, target, schedule when Scheduled is checked, then scanner
     * and config for the vrms and penetration app types. It stops at the first failure, so at most
     * one field is marked per tap. Labels that pass on the way are reset to their normal colour.
     */
    private fun validateData():Boolean{
        val name_str=new_scan_name.text.toString()
        // Subtracting one skips the blank item. The blank item gives -1, and a spinner without an
        // adapter reports no position (-1), which gives -2, so both fail the check below.
        val target_item_pos=new_scan_target.selectedItemPosition-1
        val schedule_item_pos=new_scan_schedule_type.selectedItemPosition-1
        if(name_str.isBlank()){
            new_scan_name.error="Please fill scan name."
            new_scan_name_label.setTextColor(Color.parseColor("#f0993b"))
            return false
        }else{
            new_scan_name_label.setTextColor(Color.parseColor("#a3a3a3"))
        }
        if(target_item_pos<0){
            new_scan_target_label.setTextColor(Color.parseColor("#f0993b"))
            // The selected view here is the blank first item. Giving it an empty error string
            // shows the error icon, and its text is replaced with the message until another item
            // is selected. Before the lists have loaded there is no selected view, and only the
            // label is marked.
            val errorText = new_scan_target.selectedView as? TextView ?: return false
            errorText.error = ""
            errorText.setTextColor(Color.RED)
            errorText.text = "Please select a Target."
            return false
        }else{
            new_scan_target_label.setTextColor(Color.parseColor("#a3a3a3"))
        }
        // A schedule is required only for Scheduled. Unscheduled and Run now clear the schedule id
        // when saving, so it is not checked for them.
        if(new_scan_scheduled.isChecked && schedule_item_pos<0){
            val errorText = new_scan_schedule_type.selectedView as? TextView ?: return false
            errorText.error = ""
            errorText.setTextColor(Color.RED)
            errorText.text = "Please select a Schedule."
            return false
        }
        //Check for if to display fields for vrms
        if(userDetails!=null){
            // Same app-type test as in getUserProfile, which shows these two spinners, so only
            // spinners that are visible are checked.
            if(userDetails!!.details.app_type=="vrms" || userDetails!!.details.app_type=="penetration"){
                val scanner_pos=new_scan_scanner.selectedItemPosition-1
                val config_pos=new_scan_scanner_config.selectedItemPosition-1
                if(scanner_pos<0){
                    new_scan_scanner_label.setTextColor(Color.parseColor("#f0993b"))
                    val errorText = new_scan_scanner.selectedView as? TextView ?: return false
                    errorText.error = ""
                    errorText.setTextColor(Color.RED)
                    errorText.text = "Please select a Scanner."
                    return false
                }else{
                    new_scan_scanner_label.setTextColor(Color.parseColor("#a3a3a3"))
                }
                if(config_pos<0){
                    new_scan_config_label.setTextColor(Color.parseColor("#f0993b"))
                    val errorText = new_scan_scanner_config.selectedView as? TextView ?: return false
                    errorText.error = ""
                    errorText.setTextColor(Color.RED)
                    errorText.text = "Please select a Config."
                    return false
                }else{
                    new_scan_config_label.setTextColor(Color.parseColor("#a3a3a3"))
                }
            }
        }
        return true
    }

    /**
     * First step of the list chain. On status 200 it starts retrieveSchedules before parsing.
     * Replies are handled on the main thread and this handler is running there, so the schedules
     * reply cannot be handled until targetData has been filled.
     */
    private fun getTargets(){
        FirebaseAnalytics.getInstance(this).logEvent("get_targets_for_new_scan", null)
        if(url.isNotEmpty()){
            myApi=RestAPI(url)
        }
        // The request runs on the io scheduler and its reply is handled on the main thread, where
        // views may be touched. Network and parse exceptions reach only the error lambda, which
        // prints a trace, and the progress bar then stays visible.
        myApi.getTargets(MAX_PER_PAGE_COUNT,selectedQuarterAndYear,"YOUR_API_KEY", session_value,"",1)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({ result ->
                Log.d("Result", result.toString())
                // A fresh list on each reply, so a reload replaces the targets of an earlier reply
                // instead of appending to them.
                targetData=ArrayList<Target>()
                val response=result.string()
                // JSONObject.get returns the parsed value, an Integer for a JSON number. The when
                // below therefore matches 200 and 401 only when status is sent as a number; a
                // string status falls to the else branch.
                val status= JSONObject(response).get("status")
                val status_text= JSONObject(response).get("status_text")
                when(status){
                    200->{
                        retrieveSchedules()
                        val paginate_data=JSONObject(response).get("pagination") as JSONObject
                        val total_ips= JSONObject(response).get("ips_count") as Int
                        val total_items_count=paginate_data.get("total_count") as Int
                        // The targets array holds one object, whose entries each map a key to one
                        // target's fields. Gson reads it into a HashMap, so targets are listed in
                        // that map's iteration order, which need not follow the response.
                        val json_array: JSONArray = JSONObject(response).getJSONArray("targets")
                        val data= json_array.get(0) as JSONObject
                        val targetMap= gson.fromJson(data.toString(), HashMap::class.java)
                        if(targetMap!=null && targetMap.size>0) {
                            for (target in targetMap.entries) {
                                // A missing field reads as null, and null.toString() in Kotlin
                                // gives the text "null". Gson stores untyped JSON numbers as
                                // Double, so a numeric field sent as 5 becomes "5.0".
                                val id: String = (target.value as Map<String, String>)["id"].toString()
                                val name: String = (target.value as Map<String, String>)["name"].toString()
                                val creation_time: String = (target.value as Map<String, String>)["creation_time"].toString()
                                val modification_time: String = (target.value as Map<String, String>)["modification_time"].toString()
                                val in_use: String = (target.value as Map<String, String>)["in_use"].toString()
                                val tasks_used: String = (target.value as Map<String, String>)["tasks_used"].toString()
                                val owner: String = (target.value as Map<String, String>)["owner"].toString()
                                val hosts: String = (target.value as Map<String, String>)["hosts"].toString()
                                val exclude_hosts: String = (target.value as Map<String, String>)["exclude_hosts"].toString()
                                val max_hosts: String = (target.value as Map<String, String>)["max_hosts"].toString()
                                val comment: String = (target.value as Map<String, String>)["comment"].toString()
                                val obj=Target(id,name,creation_time,modification_time,in_use,tasks_used,owner,hosts,exclude_hosts,max_hosts,comment)
                                targetData.add(obj)
                            }
                        }
                    }
                    // The login screen is opened, but this activity is not finished, unlike the
                    // 401 branch in getUserProfile.
                    401->{
                        //Take user to the authentication page
                        val i= Intent(this, LoginActivity::class.java)
                        startActivity(i)
                    }
                    else->{
                        Toast.makeText(this,status_text.toString(),Toast.LENGTH_LONG).show()
                    }
                }
            }, { error ->
                error.printStackTrace()
            })
    }

    /**
     * Last step of the list chain, started from the 200 branch of retrieveSchedules. Only this
     * step builds the spinners, so populateSpinners runs after targets and schedules have both
     * been parsed.
     */
    private fun retrieveNotifications(){
        FirebaseAnalytics.getInstance(this).logEvent("get_notifications_for_new_scan", null)
        if(url.isNotEmpty()){
            myApi=RestAPI(url)
        }
        myApi.getNotifications(session_value, "YOUR_API_KEY", MAX_PER_PAGE_COUNT, "1")
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                Schedulers.io()).subscribe({ result ->
                Log.d("Result", result.toString())
                // Replaced on every reply, like targetData.
                notificationData=ArrayList<NotificationObj>()
                val response=result.string()
                val status= JSONObject(response).get("status")
                val status_text= JSONObject(response).get("status_text")
                if(status==200){
                    val paginate_data=JSONObject(response).get("pagination") as JSONObject
                    val total_items_count=paginate_data.get("total_count") as Int
                    val total_pages=paginate_data.get("total_pages") as Int
                    val json_array: JSONArray = JSONObject(response).getJSONArray("notifications")
                    // An empty array reads as an empty object, so populateSpinners still runs.
                    val data= json_array.optJSONObject(0) ?: JSONObject()
                    val notificationMap= gson.fromJson(data.toString(), HashMap::class.java)
                    if(notificationMap!=null && notificationMap.size>0) {
                        for (notification in notificationMap.entries) {
                            val id: String = (notification.value as Map<String, String>)["id"].toString()
                            val name: String = (notification.value as Map<String, String>)["name"].toString()
                            val owner: String = (notification.value as Map<String, String>)["owner"].toString()
                            // in_use and tasks_used are read as numbers. Gson yields a Double, so
                            // a count of 2 becomes the text "2.0" and then 2.0f.
                            val in_use: Float = (notification.value as Map<String, String>)["in_use"].toString().toFloat()
                            val tasks_used: Float = (notification.value as Map<String, String>)["tasks_used"].toString().toFloat()
                            val severity_at_least: String = (notification.value as Map<String, String>)["severity_at_least"].toString()
                            val status_changed: String = (notification.value as Map<String, String>)["status_changed"].toString()
                            val creation_time: String = (notification.value as Map<String, String>)["creation_time"].toString()
                            val modification_time: String = (notification.value as Map<String, String>)["modification_time"].toString()
                            val obj=NotificationObj(id,name,owner,in_use,tasks_used,severity_at_least,status_changed,creation_time,modification_time)
                            notificationData.add(obj)
                        }
                    }
                    // Also runs for an empty list. By this point, targetData and scheduleData have
                    // been set by the two earlier replies of the chain.
                    populateSpinners()
                }else if(status==401){
                    val i= Intent(this, LoginActivity::class.java)
                    startActivity(i)
                }else{
                    Toast.makeText(this,status_text.toString(),Toast.LENGTH_LONG).show()
                }
            },{error->
                error.printStackTrace()
            })
    }

    /**
     * Middle step of the list chain. On status 200 it starts retrieveNotifications, whose reply is
     * handled only after this handler has filled scheduleData.
     */
    private fun retrieveSchedules(){
        FirebaseAnalytics.getInstance(this).logEvent("get_schedules_for_new_scan", null)
        if(url.isNotEmpty()){
            myApi= RestAPI(url)
        }
        myApi.getSchedules(session_value, "YOUR_API_KEY", MAX_PER_PAGE_COUNT, "1")
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe({ result ->
                Log.d("Result", result.toString())
                scheduleData = ArrayList<ScheduleObj>()
                val response=result.string()
                val status= JSONObject(response).get("status")
                val status_text= JSONObject(response).get("status_text")
                if(status==200){
                    retrieveNotifications()
                    val paginate_data=JSONObject(response).get("pagination") as JSONObject
                    val total_items_count=paginate_data.get("total_count") as Int
                    val total_pages=paginate_data.get("total_pages") as Int
                    val json_array: JSONArray = JSONObject(response).getJSONArray("schedules")
                    val data= json_array.get(0) as JSONObject
                    val scheduleMap= gson.fromJson(data.toString(), HashMap::class.java)
                    if(scheduleMap!=null && scheduleMap.size>0) {
                        for (schedule in scheduleMap.entries) {
                            val id: String = (schedule.value as Map<String, String>)["id"].toString()
                            val name: String = (schedule.value as Map<String, String>)["name"].toString()
                            val owner: String = (schedule.value as Map<String, String>)["owner"].toString()
                            // Only id, name and owner come from the reply; the other ScheduleObj
                            // fields get zero or empty values. populateSpinners reads id, name and
                            // owner, and the save methods read only id.
                            val scheduleObj=ScheduleObj(id,name,owner,0f,0f,"","","",0f,"",0f,0f,"","","","")
                            scheduleData.add(scheduleObj)
                        }
                    }
                }else if(status==401){
                    //Take user to the authentication page
                    val i= Intent(this, LoginActivity::class.java)
                    startActivity(i)
                }else{
                    Toast.makeText(this,status_text.toString(),Toast.LENGTH_LONG).show()
                }
            },{error->
                error.printStackTrace()
            })
    }

    /**
     * Start of the scanner chain. On status "200" it stores the profile. For the vrms and
     * penetration app types it shows the scanner and config rows and starts getActiveScanners;
     * other types hide those rows. On "401" it opens LoginActivity and finishes this one.
     */
    private fun getUserProfile() {
        if(url.isNotEmpty()){
            this.myApi= RestAPI(url)
        }
        myApi.userDetails(MAX_PER_PAGE_COUNT, "YOUR_API_KEY",session_value)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                Log.d("Result", result.toString())
                // The profile reply is a typed UserDetail, so its status is compared as a string,
                // not as a parsed JSON number.
                if(result.status=="200"){
                    userDetails=result
                    //Check for if to display fields for vrms
                    if(result.details.app_type=="vrms" || result.details.app_type=="penetration"){
                        new_scan_scanner_layout.visibility=View.VISIBLE
                        new_scan_scanner_config_layout.visibility=View.VISIBLE
                        getActiveScanners()
                    }else{
                        new_scan_scanner_layout.visibility=View.GONE
                        new_scan_scanner_config_layout.visibility=View.GONE
                    }
                }else if(result.status=="401"){
                    val i= Intent(this, LoginActivity::class.java)
                    startActivity(i)
                    finish()
                }else{
                    val msg=result.status_text
                    Toast.makeText(this,msg,Toast.LENGTH_LONG).show()
                }
            }, { error ->
                error.printStackTrace()
            })
    }

    /**
     * Relies on userDetails, which getUserProfile sets before calling this; the !! throws
     * otherwise.
     */
    private fun getActiveScanners() {
        if(url.isNotEmpty()){
            this.myApi= RestAPI(url)
        }
        myApi.getActiveScanners(session_value, "YOUR_API_KEY", userDetails!!.details.app_type,200)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                Log.d("Result", result.toString())
                val response=result.string()
                val status= JSONObject(response).get("status")
                val status_text= JSONObject(response).get("status_text")
                if(status==200){
                    val json_array: JSONArray = JSONObject(response).getJSONArray("scanners")
                    val data= json_array.optJSONObject(0) ?: JSONObject()
                    // The first-element map only gates the parse. ParseObjects parses the whole
                    // response, and configs are requested after scanners are parsed, also when
                    // there are none, so that the spinners are built.
                    val scannerMap= gson.fromJson(data.toString(), HashMap::class.java)
                    if(scannerMap!=null && scannerMap.size>0) {
                        val parse_objects= ParseObjects()
                        activeScanners=parse_objects.parseActiveScanners(response)!!
                    }
                    getActiveConfigs()
                }else if(status==401){
                    //Take user to the authentication page
                    val i= Intent(this, LoginActivity::class.java)
                    startActivity(i)
                    finish()
                }else{
                    Toast.makeText(this,status_text.toString(),Toast.LENGTH_LONG).show()
                }
            }, { error ->
                error.printStackTrace()
            })
    }

    /**
     * Last request of the scanner chain, called only from the 200 branch of getActiveScanners, so
     * userDetails is set.
     */
    private fun getActiveConfigs() {
        if(url.isNotEmpty()){
            this.myApi= RestAPI(url)
        }
        myApi.getActiveConfigs(session_value, "YOUR_API_KEY", userDetails!!.details.app_type,200)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                Log.d("Result", result.toString())
                val response=result.string()
                val status= JSONObject(response).get("status")
                val status_text= JSONObject(response).get("status_text")
                if(status==200){
                    val json_array: JSONArray = JSONObject(response).getJSONArray("configs")
                    val data= json_array.optJSONObject(0) ?: JSONObject()
                    val configMap= gson.fromJson(data.toString(), HashMap::class.java)
                    if(configMap!=null && configMap.size>0) {
                        val parse_objects= ParseObjects()
                        activeConfigs=parse_objects.parseActiveConfigs(response)!!
                    }
                    // The spinners are built also when no configs exist, so that validation
                    // marks their blank items. populateScannersConfigsSpinners also reads
                    // activeScanners, which are already set by this point.
                    populateScannersConfigsSpinners()
                }else if(status==401){
                    //Take user to the authentication page
                    val i= Intent(this, LoginActivity::class.java)
                    startActivity(i)
                    finish()
                }else{
                    Toast.makeText(this,status_text.toString(),Toast.LENGTH_LONG).show()
                }
            }, { error ->
                error.printStackTrace()
            })
    }

    /**
     * Builds the create request from the form. It runs only after validateData has passed, and
     * that needs a target chosen from the adapter set in populateSpinners. The same method assigns
     * notificationSpinnerAdapter, so it is initialised by this point.
     */
    private fun saveNewScan(){
        val name=new_scan_name.text.toString()
        val comment=new_scan_comments.text.toString()
        // Positions minus one index the lists. For example, the third target item (position 2)
        // gives targetData[1]. The blank item gives -1, which is sent as an empty id.
        val target_id=new_scan_target.selectedItemPosition-1
        val schedule_id=new_scan_schedule_type.selectedItemPosition-1

        val t_id=if(target_id<0) "" else targetData[target_id].id
        // The notification choice is taken from the multi-select adapter and passed on as it is
        // kept there.
        val n_id=notificationSpinnerAdapter.selectedItems
        var s_id=if(schedule_id<0) "" else scheduleData[schedule_id].id
        // Only Scheduled sends a schedule. With Unscheduled or Run now the id is cleared, even if
        // the hidden schedule spinner still holds a choice, such as one preselected from an edited
        // scan.
        if(new_scan_unscheduled.isChecked || new_scan_run_now.isChecked){
            s_id=""
        }
        FirebaseAnalytics.getInstance(this).logEvent("save_new_scan", null)
        if(url.isNotEmpty()){
            myApi= RestAPI(url)
        }
        // Accounts of the vrms and penetration types send the request with scanner and config ids
        // and return early. Any other type, or a profile that never loaded, falls through to the
        // plain request below.
        if(userDetails!=null) {
            if(userDetails!!.details.app_type=="vrms" || userDetails!!.details.app_type=="penetration") {
                val scanner_pos = new_scan_scanner.selectedItemPosition - 1
                val config_pos = new_scan_scanner_config.selectedItemPosition - 1
                // validateData has already required both positions to be at least 0 for these app
                // types.
                val scanner_id = if (scanner_pos < 0) "" else activeScanners[scanner_pos].id
                val config_id = if (config_pos < 0) "" else activeConfigs[config_pos].id
                // Argument order differs from updateScanAppType: here config_id comes before the
                // session and key, and scanner_id comes last.
                myApi.saveNewScanAppType(name, comment, t_id, s_id, n_id, "", config_id,
                    session_value, "YOUR_API_KEY",scanner_id)
                    .observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                        Schedulers.io()
                    ).subscribe({ result ->
                            Log.d("Result", result.toString())
                            // Creation counts as success only for status "201"; any other value,
                            // including "200", shows status_text.
                            val status=result.status
                            val status_text=result.status_text
                            when(status){
                                "201"->{
                                    // For Run now, the new scan's id goes to
                                    // ScansService.startScan, and the screen closes only when that
                                    // call succeeds. On a start error the trace is printed and the
                                    // screen stays open, with the scan already saved. If startScan
                                    // returns null, the safe calls skip the start and the screen
                                    // also stays open.
                                    if(new_scan_run_now.isChecked){
                                        //run now
                                        ScansService(url,this,session_value).startScan(result.id)
                                            ?.subscribeOn(Schedulers.io())
                                            ?.subscribe({ started ->
                                                Log.d("Result", started.toString())
                                                finish()
                                            }, { startError ->
                                                startError.printStackTrace()
                                            })
                                    }else{
                                        Toast.makeText(this,"Scan has been successfully saved.",Toast.LENGTH_LONG).show()
                                        finish()
                                    }
                                }
                                "401"->{
                                    val i= Intent(this, LoginActivity::class.java)
                                    startActivity(i)
                                }
                                else->{
                                    Toast.makeText(this,status_text,Toast.LENGTH_LONG).show()
                                }
                            }
                        }, { error ->
                            when ((error as? HttpException)?.code()) {
                                // Non-2xx HTTP replies arrive here as HttpException, and 422 is
                                // reported as a schedule whose first run date is in the past.
                                // Other codes, and failures that are not HTTP errors (code null),
                                // show the error message.
                                422 -> {
                                    Toast.makeText(
                                        this,
                                        "Schedule has a First Time run date in the past. Please modify the schedule to have " + "a First Time run date in the future or create a new schedule.", Toast.LENGTH_LONG
                                    ).show()
                                }
                                401 -> {
                                    //Take user to the authentication page
                                    Toast.makeText(this,"Please login.",Toast.LENGTH_LONG).show()
                                    val i= Intent(this, LoginActivity::class.java)
                                    startActivity(i)
                                }
                                else -> {
                                    Toast.makeText(this,error.message,Toast.LENGTH_LONG).show()
                                }
                            }
                            error.printStackTrace()
                    })
                // Returning keeps the plain request below from also being sent.
                return
            }
        }

        // Same reply and error handling as the app-type branch above, without scanner and config
        // ids.
        myApi.saveNewScan(name, comment, t_id, s_id, n_id, "",
            session_value, "YOUR_API_KEY")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ result ->
            Log.d("Result", result.toString())
            val status=result.status
            val status_text=result.status_text
            when(status){
                "201"->{
                    if(new_scan_run_now.isChecked){
                        //run now
                        ScansService(url,this,session_value).startScan(result.id)
                            ?.subscribeOn(Schedulers.io())
                            ?.subscribe({ started ->
                                Log.d("Result", started.toString())
                                finish()
                            }, { startError ->
                                startError.printStackTrace()
                            })
                    }else{
                        Toast.makeText(this,"Scan has been successfully saved.",Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
                "401"->{
                    val i= Intent(this, LoginActivity::class.java)
                    startActivity(i)
                }
                else->{
                    Toast.makeText(this,status_text,Toast.LENGTH_LONG).show()
                }
            }
        }, { error ->
            when ((error as? HttpException)?.code()) {
                422 -> {
                    Toast.makeText(
                        this,
                        "Schedule has a First Time run date in the past. Please modify the schedule to have " + "a First Time run date in the future or create a new schedule.", Toast.LENGTH_LONG
                    ).show()
                }
                401 -> {
                    //Take user to the authentication page
                    Toast.makeText(this,"Please login.",Toast.LENGTH_LONG).show()
                    val i= Intent(this, LoginActivity::class.java)
                    startActivity(i)
                }
                else -> {
                    Toast.makeText(this,error.message,Toast.LENGTH_LONG).show()
                }
            }
            error.printStackTrace()
        })
    }

    /**
     * Mirrors saveNewScan for the edited scan. scan must be non-null, which the create button
     * ensures by calling this only when scan is set. Unlike saveNewScan, both "200" and "201"
     * count as success here.
     */
    private fun updateScan(){
        val name=new_scan_name.text.toString()
        val comment=new_scan_comments.text.toString()
        val target_id=new_scan_target.selectedItemPosition-1
        val schedule_id=new_scan_schedule_type.selectedItemPosition-1

        val t_id=if(target_id<0) "" else targetData[target_id].id
        val n_id=notificationSpinnerAdapter.selectedItems
        var s_id=if(schedule_id<0) "" else scheduleData[schedule_id].id
        if(new_scan_unscheduled.isChecked || new_scan_run_now.isChecked){
            s_id=""
        }
        FirebaseAnalytics.getInstance(this).logEvent("edit_scan", null)
        if(url.isNotEmpty()){
            this.myApi= RestAPI(url)
        }
        if(userDetails!=null) {
            if(userDetails!!.details.app_type=="vrms" || userDetails!!.details.app_type=="penetration") {
                val scanner_pos = new_scan_scanner.selectedItemPosition - 1
                val config_pos = new_scan_scanner_config.selectedItemPosition - 1
                val scanner_id = if (scanner_pos < 0) "" else activeScanners[scanner_pos].id
                val config_id = if (config_pos < 0) "" else activeConfigs[config_pos].id
                // Argument order: the scan id first, then config_id and scanner_id after the
                // session and key.
                myApi.updateScanAppType(scan!!.id,name, comment, t_id, s_id, n_id, "",
                    session_value, "YOUR_API_KEY", config_id,scanner_id)
                    .observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                        Schedulers.io()
                    ).subscribe({ result ->
                        Log.d("Result", result.toString())
                        val status=result.status
                        val status_text=result.status_text
                        when(status){
                            "200"->{
                                // For Run now the scan is started using the id from the update
                                // reply, and the screen closes only once that start succeeds.
                                if(new_scan_run_now.isChecked){
                                    //run now
                                    ScansService(url,this,session_value).startScan(result.id)
                                        ?.subscribeOn(Schedulers.io())
                                        ?.subscribe({ started ->
                                            Log.d("Result", started.toString())
                                            finish()
                                        }, { startError ->
                                            startError.printStackTrace()
                                        })
                                }else{
                                    Toast.makeText(this,"Scan has been successfully updated.",Toast.LENGTH_LONG).show()
                                    finish()
                                }
                            }
                            "201"->{
                                if(new_scan_run_now.isChecked){
                                    //run now
                                    ScansService(url,this,session_value).startScan(result.id)
                                        ?.subscribeOn(Schedulers.io())
                                        ?.subscribe({ started ->
                                            Log.d("Result", started.toString())
                                            finish()
                                        }, { startError ->
                                            startError.printStackTrace()
                                        })
                                }else{
                                    Toast.makeText(this,"Scan has been successfully updated.",Toast.LENGTH_LONG).show()
                                    finish()
                                }
                            }
                            "401"->{
                                val i= Intent(this, LoginActivity::class.java)
                                startActivity(i)
                            }
                            else->{
                                Toast.makeText(this,status_text,Toast.LENGTH_LONG).show()
                            }
                        }
                    }, { error ->
                        when ((error as? HttpException)?.code()) {
                            422 -> {
                                Toast.makeText(
                                    this,
                                    "Schedule has a First Time run date in the past. Please modify the schedule to have " + "a First Time run date in the future or create a new schedule.", Toast.LENGTH_LONG
                                ).show()
                            }
                            401 -> {
                                //Take user to the authentication page
                                Toast.makeText(this,"Please login.",Toast.LENGTH_LONG).show()
                                val i= Intent(this, LoginActivity::class.java)
                                startActivity(i)
                            }
                            else -> {
                                Toast.makeText(this, error.message,Toast.LENGTH_LONG).show()
                            }
                        }
                        error.printStackTrace()
                    })
                return
            }
        }

        // Plain update for other app types, or when no profile has loaded, with the same status
        // and error handling as the branch above.
        myApi.updateScan(scan!!.id,name, comment, t_id, s_id, n_id, "",
            session_value, "YOUR_API_KEY")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ result ->
                Log.d("Result", result.toString())
                val status=result.status
                val status_text=result.status_text
                when(status){
                    "200"->{
                        if(new_scan_run_now.isChecked){
                            //run now
                            ScansService(url,this,session_value).startScan(result.id)
                                ?.subscribeOn(Schedulers.io())
                                ?.subscribe({ started ->
                                    Log.d("Result", started.toString())
                                    finish()
                                }, { startError ->
                                    startError.printStackTrace()
                                })
                        }else{
                            Toast.makeText(this,"Scan has been successfully updated.",Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                    "201"->{
                        if(new_scan_run_now.isChecked){
                            //run now
                            ScansService(url,this,session_value).startScan(result.id)
                                ?.subscribeOn(Schedulers.io())
                                ?.subscribe({ started ->
                                    Log.d("Result", started.toString())
                                    finish()
                                }, { startError ->
                                    startError.printStackTrace()
                                })
                        }else{
                            Toast.makeText(this,"Scan has been successfully updated.",Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                    "401"->{
                        val i= Intent(this, LoginActivity::class.java)
                        startActivity(i)
                    }
                    else->{
                        Toast.makeText(this,status_text,Toast.LENGTH_LONG).show()
                    }
                }
            }, { error ->
                when ((error as? HttpException)?.code()) {
                    422 -> {
                        Toast.makeText(
                            this,
                            "Schedule has a First Time run date in the past. Please modify the schedule to have " + "a First Time run date in the future or create a new schedule.", Toast.LENGTH_LONG
                        ).show()
                    }
                    401 -> {
                        //Take user to the authentication page
                        Toast.makeText(this,"Please login.",Toast.LENGTH_LONG).show()
                        val i= Intent(this, LoginActivity::class.java)
                        startActivity(i)
                    }
                    else -> {
                        Toast.makeText(this,error.message,Toast.LENGTH_LONG).show()
                    }
                }
                error.printStackTrace()
            })
    }

    /**
     * Deletes the edited scan. It is reached only from the confirmation dialog, and the delete
     * button that opens that dialog is shown only when scan is set.
     */
    private fun deleteScan(){
        if(url.isNotEmpty()){
            this.myApi= RestAPI(url)
        }
        myApi.deleteScan(scan!!.id,session_value, "YOUR_API_KEY")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io()).subscribe({ result ->
                Log.d("Result", result.toString())
                // The analytics event is logged for any reply, before its status is read.
                FirebaseAnalytics.getInstance(this).logEvent("delete_scan", null)
                val response=result.string()
                // Status is turned into a string first, so both a JSON number 200 and a string
                // "200" match. Both 200 and 201 count as deleted and close the screen.
                val status= JSONObject(response).get("status").toString()
                val status_text= JSONObject(response).get("status_text").toString()
                when(status){
                    "200"->{
                        Toast.makeText(this,"Scan was successfuly deleted",Toast.LENGTH_LONG).show()
                        finish()
                    }
                    "201"->{
                        Toast.makeText(this,"Scan was successfuly deleted",Toast.LENGTH_LONG).show()
                        finish()
                    }
                    "401"->{
                        //Take the user to authentication page
                        val i= Intent(this, LoginActivity::class.java)
                        startActivity(i)
                    }
                    else->{
                        Toast.makeText(this,status_text,Toast.LENGTH_LONG).show()
                    }
                }
            }, { error ->
                when((error as? HttpException)?.code()){
                    // Delete has no 422 case; other HTTP codes and non-HTTP failures show the
                    // error message.
                    401->{
                        //Take the user to authentication page
                        Toast.makeText(this,"Please login.",Toast.LENGTH_LONG).show()
                        val i= Intent(this, LoginActivity::class.java)
                        startActivity(i)
                    }
                    else->{
                        Toast.makeText(this,error.message,Toast.LENGTH_LONG).show()
                    }
                }
                error.printStackTrace()
            })
    }

    /**
     * Rebuilds the target, schedule and notification spinners from the three lists and preselects
     * the edited scan's target, schedule and notifications. Setting a new adapter resets the
     * target and schedule spinners to their first item, so after a reload an earlier pick is
     * replaced by the scan's stored value or by the blank item.
     */
    private fun populateSpinners(){
        var target_spinner_list=ArrayList<AdapterItem>()
        var notification_spinner_list=ArrayList<AdapterItem>()
        var schedule_spinner_list=ArrayList<AdapterItem>()
        var spinner_index_count_schedules=0
        var spinner_index_count_targets=0
        // -1 means no match. Otherwise it holds the list index, and the spinner position is one
        // more because of the blank item.
        var spinner_default_target_pos=-1
        var spinner_default_schedule_pos=-1
        //Default spinner item
        val default_spinner_item=AdapterItem()
        // The target and schedule lists share this single blank item with id "-1". The
        // notification list has no blank item.
        default_spinner_item.name=" "
        default_spinner_item.id="-1"
        target_spinner_list.add(default_spinner_item)
        schedule_spinner_list.add(default_spinner_item)
        for(target in targetData){
            val obj=AdapterItem()
            obj.name=target.name+" ("+target.owner+")"
            obj.id=target.id
            // Example: if the scan's target matches targetData[3], the default becomes 3 and
            // setSelection(4) picks it, past the blank item at 0. If several targets match, the
            // last one wins.
            if(scan!=null && scan!!.target!=null && scan!!.target!!.id==target.id){
                spinner_default_target_pos=spinner_index_count_targets
            }
            spinner_index_count_targets++
            target_spinner_list.add(obj)
        }
        for(notification in notificationData){
            val obj=AdapterItem()
            obj.name=notification.name
            obj.id=notification.id
            obj.isSelected=false
            // A notification is preselected when its id matches any notification attached to the
            // edited scan; for a new scan, none are.
            if(scan!=null && scan!!.notifications!=null){
                for(attached in scan!!.notifications!!){
                    if(notification.id==attached.id){
                        obj.isSelected=true
                    }
                }
            }
            notification_spinner_list.add(obj)
        }
        for(schedule in scheduleData){
            val obj=AdapterItem()
            obj.name=schedule.name+" ("+schedule.owner+")"
            obj.id=schedule.id
            if(scan!=null && scan!!.schedule!=null){
                if(schedule.id==scan!!.schedule!!.id){
                    spinner_default_schedule_pos=spinner_index_count_schedules
                }
            }
            spinner_index_count_schedules++
            schedule_spinner_list.add(obj)
        }
        targetSpinnerAdapter= SpinnerAdapter(this,R.layout.support_simple_spinner_dropdown_item,target_spinner_list)
        schedulesSpinnerAdapter= SpinnerAdapter(this,R.layout.support_simple_spinner_dropdown_item,schedule_spinner_list)
        notificationSpinnerAdapter= MultiSpinnerAdapter(this,R.layout.adapter_item_item_layout,notification_spinner_list,"")
        new_scan_target.adapter=targetSpinnerAdapter
        new_scan_notification.adapter=notificationSpinnerAdapter
        new_scan_schedule_type.adapter=schedulesSpinnerAdapter
        if(spinner_default_target_pos>=0){
            new_scan_target.setSelection(spinner_default_target_pos+1)
        }
        if(spinner_default_schedule_pos>=0){
            new_scan_schedule_type.setSelection(spinner_default_schedule_pos+1)
        }
        // Hiding the bar here marks the end of the list chain; the scanner chain never changes it.
        new_scan_progress.visibility= View.GONE
    }

    /**
     * Builds the scanner and config spinners the same way, each with a blank first item, and
     * preselects the edited scan's scanner and config. The save methods map position p back to
     * activeScanners[p - 1] and activeConfigs[p - 1].
     */
    private fun populateScannersConfigsSpinners(){
        var scanners_spinner_list=ArrayList<AdapterItem>()
        var configs_spinner_list=ArrayList<AdapterItem>()
        var spinner_index_count_scanners=0
        var spinner_default_scanner_pos=-1
        var spinner_index_count_config=0
        var spinner_default_config_pos=-1
        //Default spinner item
        val default_spinner_item=AdapterItem()
        default_spinner_item.name=" "
        default_spinner_item.id="-1"
        scanners_spinner_list.add(default_spinner_item)
        configs_spinner_list.add(default_spinner_item)
        for(scanner in activeScanners){
            val obj=AdapterItem()
            obj.name=scanner.name
            obj.id=scanner.id
            // Example: a scan whose scanner matches activeScanners[0] gets default 0 and selection
            // 1.
            if(scan!=null && scan!!.scanner!=null && scanner.id==scan!!.scanner!!.id){
                spinner_default_scanner_pos=spinner_index_count_scanners
            }
            spinner_index_count_scanners++
            scanners_spinner_list.add(obj)
        }
        for(config in activeConfigs){
            val obj= AdapterItem()
            obj.name=config.name
            obj.id=config.id
            if(scan!=null && scan!!.config!=null && scan!!.config!!.id==config.id){
                spinner_default_config_pos=spinner_index_count_config
            }
            spinner_index_count_config++
            configs_spinner_list.add(obj)
        }
        scannersSpinnerAdapter= SpinnerAdapter(this,R.layout.support_simple_spinner_dropdown_item,scanners_spinner_list)
        configsSpinnerAdapter= SpinnerAdapter(this,R.layout.support_simple_spinner_dropdown_item,configs_spinner_list)
        new_scan_scanner.adapter=scannersSpinnerAdapter
        new_scan_scanner_config.adapter=configsSpinnerAdapter
        if(spinner_default_scanner_pos>=0){
            new_scan_scanner.setSelection(spinner_default_scanner_pos+1)
        }
        if(spinner_default_config_pos>=0){
            new_scan_scanner_config.setSelection(spinner_default_config_pos+1)
        }
    }

    /**
     * Asks before deleting. Only OK calls deleteScan, and both buttons dismiss the dialog.
     */
    private fun confirmScanDeleteDialogue() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Delete scan")
        builder.setMessage("Are you sure you want to delete this scan?")
        builder.setPositiveButton(getString(android.R.string.ok)) { dialog, which ->
            deleteScan()
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(android.R.string.cancel)) { dialog, which ->
            dialog.dismiss()
        }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Sets up the create-mode layout, wires the buttons, then switches to edit mode if the intent
     * carries a scan. It runs once, from onCreate, before any list has loaded.
     */
    private fun initView(){
        activity_new_scan_title.text="New Scan"
        // The schedule row starts hidden and is shown only while Scheduled is checked.
        new_scan_schedule_type_layout.visibility=View.GONE
        new_scan_delete_btn.visibility=View.GONE
        new_scan_back_btn.setOnClickListener {
            finish()
        }
        // These buttons open the screens for adding schedules, notifications and targets; onResume
        // reloads the lists when the user comes back.
        new_scan_schedule_add.setOnClickListener {
            val i= Intent(this,NewScheduleActivity::class.java)
            startActivity(i)
        }
        new_scan_notification_add.setOnClickListener {
            val i= Intent(this,NewNotificationActivity::class.java)
            startActivity(i)
        }
        new_scan_target_add.setOnClickListener {
            val i= Intent(this,NewTargetActivity::class.java)
            startActivity(i)
        }
        // Nothing is sent unless validateData passes; whether scan is set decides between create
        // and update.
        new_scan_create_scan_btn.setOnClickListener {
            if(validateData()){
                if(scan==null){
                    saveNewScan()
                }else{
                    updateScan()
                }
            }
        }
        // The three options work as one group: each handler checks its own option, unchecks the
        // other two and sets the schedule row's visibility, so only the tapped option stays
        // checked.
        new_scan_unscheduled.setOnClickListener {
            new_scan_run_now.isChecked=false
            new_scan_scheduled.isChecked=false
            new_scan_unscheduled.isChecked=true
            new_scan_schedule_type_layout.visibility=View.GONE
        }
        new_scan_run_now.setOnClickListener {
            new_scan_unscheduled.isChecked=false
            new_scan_scheduled.isChecked=false
            new_scan_run_now.isChecked=true
            new_scan_schedule_type_layout.visibility=View.GONE
        }
        new_scan_scheduled.setOnClickListener {
            new_scan_run_now.isChecked=false
            new_scan_unscheduled.isChecked=false
            new_scan_scheduled.isChecked=true
            new_scan_schedule_type_layout.visibility=View.VISIBLE
        }
        //Check for intent extra - for if this page should be used for editing an existing scan
        scan=if(intent.hasExtra("SCAN_ID_FOR_EDIT")){
            intent.getParcelableExtra<Scan>("SCAN_ID_FOR_EDIT")
        }else{
            null
        }
        if(scan!=null){
            activity_new_scan_title.text="Update Scan"
            new_scan_name.setText(scan!!.name)
            new_scan_comments.setText(scan!!.comment)
            // An edited scan must carry a schedule object, because the !! throws otherwise. An
            // empty schedule id opens the scan as Unscheduled and any other id as Scheduled; Run
            // now is never preselected.
            if(scan!!.schedule!!.id==""){
                new_scan_run_now.isChecked=false
                new_scan_scheduled.isChecked=false
                new_scan_unscheduled.isChecked=true
                new_scan_schedule_type_layout.visibility=View.GONE
            }else{
                new_scan_scheduled.isChecked=true
                new_scan_run_now.isChecked=false
                new_scan_unscheduled.isChecked=false
                new_scan_schedule_type_layout.visibility=View.VISIBLE
            }
            new_scan_create_scan_btn.text="Update"
            new_scan_delete_btn.visibility=View.VISIBLE
            new_scan_place_holder.visibility=View.GONE
            // The delete button and its listener are set up only in edit mode, so deleteScan
            // always has a scan id.
            new_scan_delete_btn.setOnClickListener {
                if(scan!=null){
                    confirmScanDeleteDialogue()
                }
            }
        }
    }

}
