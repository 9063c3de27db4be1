/*
 * Screen for creating, editing or deleting one target, made of a name, hosts and a comment. A
 * parcelable Target passed as the "TARGET_ID_FOR_EDIT" extra switches it from create mode to edit
 * mode. Each action rebuilds the RestAPI from the stored URL and runs the request on an io thread.
 * The reply is handled on the main thread, where the status string in the reply either closes the
 * screen, opens LoginActivity or shows a toast. Delete is only reachable through the confirmation
 * dialog.
 */
package com.torterel.pci.Activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.Target
import com.torterel.pci.R
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_new_target.*
import org.json.JSONObject
import retrofit2.HttpException

class NewTargetActivity : AppCompatActivity() {
    private var target: Target? = null
    private var policyText = ""
    /**
     * This default client is used unless the stored URL is non-empty, in which case each request
     * method replaces it first.
     */
    private var myApi = RestAPI("")
    private var myApp = MyApp()
    private var url = ""
    private var session_value = ""
    private var currentQuarterAndYear = ""
    // Requests still in flight are disposed in onDestroy, so no reply reaches a destroyed screen.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_target)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        policyText = getString(R.string.new_target_policy_text)

        new_target_policy.text = policyText

        //=== Get URL and token value from shared preferences === //

        url = PreferenceHelper().getStringPreference(this, "USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(this, "SESSION_VALUE")!!
        currentQuarterAndYear = myApp.calculateCurrentQuarterAndYear()

        // Null here means create mode, and the rest of the class branches on it: which request
        // runs, and whether delete is offered.
        target = if(intent.hasExtra("TARGET_ID_FOR_EDIT")) intent.getParcelableExtra("TARGET_ID_FOR_EDIT") else null

        if(target != null) {
            new_target_title.text = "Edit"
            // The policy box is pre-checked so an edit passes validateData without the user
            // re-accepting the policy.
            new_target_policy.isChecked = true
            new_target_name.setText(target!!.name)
            new_target_hosts.setText(target!!.hosts)
            new_target_comment.setText(target!!.comment)
            new_target_create_target_btn.text = "Update"
            new_target_delete_btn.visibility = View.VISIBLE
            new_target_place_holder.visibility = View.GONE
        }

        new_target_back_btn.setOnClickListener {
            finish()
        }

        new_target_create_target_btn.setOnClickListener {
            if(validateData()) {
                // updateTarget and deleteTarget use target!!, which holds only because they are
                // reached when target is non-null.
                if(target == null) saveNewTarget() else updateTarget()
            }
        }

        new_target_delete_btn.setOnClickListener {
            confirmTargetDeleteDialogue()
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error at a
     * time. isEmpty does not trim, so a name of " " passes.
     */
    private fun validateData(): Boolean {
        if(new_target_name.text.isEmpty()) {
            new_target_name.error = "can't be blank"
            return false
        }

        if(new_target_hosts.text.isEmpty()) {
            new_target_hosts.error = "can't be blank"
            return false
        }

        if(!new_target_policy.isChecked) {
            new_target_policy.error = "must be accepted"
            return false
        }

        return true
    }

    //save new target
    private fun saveNewTarget() {
        val name = new_target_name.text.toString()
        val comment = new_target_comment.text.toString()
        val hosts = new_target_hosts.text.toString()

        // The event is logged before the request, so it counts attempts and not successes.
        FirebaseAnalytics.getInstance(this).logEvent("save_new_target", null)

        if(url.isNotEmpty()){
            myApi = RestAPI(url)
        }

        // subscribeOn puts the network call on an io thread wherever it sits in the chain.
        // observeOn makes both callbacks run on the main thread, where toasts and finish are
        // allowed.
        disposables.add(myApi.saveNewTarget(name, comment, hosts, session_value, "YOUR_API_KEY")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())

                    // The status is compared as a string taken from the reply body. Only "201"
                    // counts as saved, so a body status of "200" falls to else and just shows
                    // status_text.
                    when(result.status)  {
                        "201" -> {
                            Toast.makeText(this, "Target has been successfully saved.", Toast.LENGTH_LONG).show()
                            finish()
                        }
                        "401" -> {
                            // This screen stays open under the login screen, so the form is still
                            // there on return.
                            startActivity(Intent(this, LoginActivity::class.java))
                        }
                        else -> {
                            Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                        }
                    }
                }, {err: Throwable ->
                    // Only a 403 refusal means the IP address limit is reached, and it closes the
                    // screen. Any other failure shows its cause and keeps the form for another try.
                    if ((err as? HttpException)?.code() == 403) {
                        Toast.makeText(this, "You have reached your IP Address limit. Please contact your administrator to provision additional IP Address licenses.", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        // err.message can be null for some throwables, which gives an empty toast.
                        Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
                    }
                    err.printStackTrace()
                }))
    }

    //update target
    private fun updateTarget() {
        val name = new_target_name.text.toString()
        val comment = new_target_comment.text.toString()
        val hosts = new_target_hosts.text.toString()

        FirebaseAnalytics.getInstance(this).logEvent("edit_target", null)

        if(url.isNotEmpty()){
            myApi = RestAPI(url)
        }

        // The call sends the id of the target loaded in onCreate, not anything edited on screen.
        disposables.add(myApi.updateTarget(target!!.id, name, comment, hosts, session_value, "YOUR_API_KEY")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())

                    // Both "200" and "201" close the screen. Only 200 shows the server's
                    // status_text, while 201 shows a fixed message.
                    when(result.status)  {
                        "200" -> {
                            Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                            finish()
                        }

                        "201" -> {
                            Toast.makeText(this, "Target has been successfully updated.", Toast.LENGTH_LONG).show()
                            finish()
                        }

                        "401" -> {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }

                        else -> {
                            Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                        }
                    }
                }, {err: Throwable ->
                    if ((err as? HttpException)?.code() == 403) {
                        Toast.makeText(this, "You have reached your IP Address limit. Please contact your administrator to provision additional IP Address licenses.", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this, err.message, Toast.LENGTH_LONG).show()
                    }
                    err.printStackTrace()
                }))
    }

    //DELETE TARGET
    private fun deleteTarget() {

        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }

        // Unlike the other two calls, this reply is a raw body and is parsed by hand below.
        disposables.add(myApi.deleteTarget(target!!.id,
                session_value,
                "YOUR_API_KEY")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())

                    // Logged only when a reply arrives, so failed deletes are not counted.
                    FirebaseAnalytics.getInstance(this).logEvent("delete_target", null)

                    // The body is read into a string once, and that string is parsed twice below.
                    // JSONObject.get throws if "status" or "status_text" is missing.
                    var response = result.string()

                    val status = JSONObject(response).get("status").toString()
                    val status_text = JSONObject(response).get("status_text").toString()

                    // "200" and "201" are both treated as a successful delete. A body "401" opens
                    // login without a toast, whereas an HTTP 401 below also shows "Please login.".
                    when(status)  {
                        "200" -> {
                            Toast.makeText(this, "Target was successfuly deleted", Toast.LENGTH_LONG).show()
                            finish()
                        }

                        "201" -> {
                            Toast.makeText(this, "Target was successfuly deleted", Toast.LENGTH_LONG).show()
                            finish()
                        }

                        "401" -> {
                            startActivity(Intent(this, LoginActivity::class.java))
                        }

                        else -> {
                            Toast.makeText(this, status_text, Toast.LENGTH_LONG).show()
                        }
                    }

                }, { error: Throwable ->
                    // errors without an HTTP status fall through to the generic message
                    val errorCode = (error as? HttpException)?.code()


                    // errorCode is null for non-HTTP failures such as no connection, so those
                    // reach else and show the exception message.
                    when (errorCode) {
                        401 -> {
                            //display alert to login
                            Toast.makeText(this, "Please login.", Toast.LENGTH_LONG).show()
                            val intent = Intent(this, LoginActivity::class.java)
                            startActivity(intent)
                        }

                        // A 422 keeps the screen open and only explains that another record
                        // depends on this target.
                        422 -> {
                            Toast.makeText(this, "Cannot delete record because of dependent target", Toast.LENGTH_LONG).show();
                        }

                        else -> {
                            Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                        }
                    }

                    error.printStackTrace()
                }))
    }

    /**
     * This is the only path to deleteTarget. Cancel just dismisses, so no request is sent.
     */
    private fun confirmTargetDeleteDialogue() {
        val dlgAlert = AlertDialog.Builder(this)
        dlgAlert.setTitle("Delete target")
        dlgAlert.setMessage("Are you sure you want to delete this target?")

        dlgAlert.setPositiveButton(this.getString(android.R.string.ok),
                DialogInterface.OnClickListener { dialog, _ ->
                    deleteTarget()
                    dialog.dismiss()
                })

        dlgAlert.setNegativeButton(this.getString(android.R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })

        dlgAlert.create().show()
    }
}
