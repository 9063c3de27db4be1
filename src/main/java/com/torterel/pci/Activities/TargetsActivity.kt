/*
 * Loads the user's targets from the portal each time the screen resumes and shows them in a list
 * whose rows open NewTargetActivity for editing; the add button opens it with no target. The
 * portal address and session value are the ones LoginActivity stored, and a 401 or 403 answer
 * returns to sign-in.
 */
package com.torterel.pci.Activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.Toast

import com.torterel.pci.Adapters.TargetsAdapter
import com.torterel.pci.ApiCalls.TargetsService
import com.torterel.pci.Parsers.ParseObjects
import com.torterel.pci.R
import com.torterel.pci.Utills.PreferenceHelper

import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_targets.*

import org.json.JSONObject

/**
 * Lists the user's targets; a row's edit icon opens the target for editing.
 */
class TargetsActivity : AppCompatActivity() {
    /**
     * Page size sent with the request, as a string.
     */
    private var MAX_PER_PAGE_COUNT = "1000"
    private var url = ""
    private var session_value = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_targets)
        url = PreferenceHelper().getStringPreference(this, "USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(this, "SESSION_VALUE")!!
        targets_back.setOnClickListener { finish() }
        targets_add.setOnClickListener { startActivity(Intent(this, NewTargetActivity::class.java)) }
    }

    /**
     * Reloads on every resume, so a target added or edited in NewTargetActivity shows on return.
     */
    override fun onResume() {
        super.onResume()
        getTargets()
    }

    private fun getTargets() {
        // The request may be null, and then the safe calls skip the load entirely.
        TargetsService(url, this, session_value, MAX_PER_PAGE_COUNT, "").getTargets()
                ?.subscribeOn(Schedulers.io())
                ?.subscribe({ result ->
                    Log.d("Result", result.toString())
                    // A response body can be read only once, so it is kept in response and parsed
                    // again for each field.
                    val response = result.string()
                    // JSONObject.get returns an Integer for a numeric status, which is what the
                    // 200, 401 and 403 branches match; a status sent as text falls to the else
                    // branch.
                    when (JSONObject(response).get("status")) {
                        200 -> {
                            val targets = ParseObjects().parseTarget(response)!!
                            // A new layout manager and adapter are set on every load, replacing
                            // the previous list.
                            targets_list.layoutManager = LinearLayoutManager(this)
                            targets_list.adapter = TargetsAdapter(targets, this) { target ->
                                val intent = Intent(this, NewTargetActivity::class.java)
                                intent.putExtra("TARGET_ID_FOR_EDIT", target)
                                startActivity(intent)
                            }
                        }
                        401, 403 -> {
                            startActivity(Intent(this, LoginActivity::class.java))
                            finish()
                        }
                        else -> Toast.makeText(this, JSONObject(response).get("status_text").toString(), Toast.LENGTH_LONG).show()
                    }
                }, { error ->
                    error.printStackTrace()
                })
    }
}
