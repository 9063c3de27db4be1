/*
 * Wraps the start, stop and resume scan calls for one session. Each method logs a Firebase
 * Analytics event naming the scan, then rebuilds the RestAPI client from the stored URL when one
 * was given. It returns the request Observable with its results delivered on the Android main
 * thread.
 */
package com.torterel.pci.ApiCalls

import android.content.Context

import com.torterel.pci.Models.Authenticate
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ScansService(url: String, context: Context, session_value: String) {
    /**
     * Starts as RestAPI(""). Every call replaces it with a fresh RestAPI(_url) when _url is
     * non-empty; otherwise this initial instance is used.
     */
    private var myApi: RestAPI = RestAPI("")
    private val _url: String
    private val _context: Context
    private val _session_value: String


    init {
        _url = url
        _context = context
        _session_value = session_value

    }

    /**
     * The event name embeds the id, so scanId 42 logs start_Scan 42. No subscribeOn is set here,
     * so the subscribing thread is left to the caller or RestAPI.
     */
    fun startScan(scanId: String): Observable<Authenticate>? {
        FirebaseAnalytics.getInstance(_context).logEvent("start_Scan $scanId", null)
        if (_url.isNotEmpty())
            myApi = RestAPI(_url)

        return myApi.startScan(scanId, "API_AUTH_PLACEHOLDER", _session_value)
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun stopScan(scanId: String): Observable<Authenticate>? {
        FirebaseAnalytics.getInstance(_context).logEvent("stop_Scan $scanId", null)
        if (_url.isNotEmpty())
            myApi = RestAPI(_url)

        return myApi.stopScan(scanId, "API_AUTH_PLACEHOLDER", _session_value)
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun resumeScan(scanId: String): Observable<Authenticate>? {
        FirebaseAnalytics.getInstance(_context).logEvent("resume_Scan $scanId", null)
        if (_url.isNotEmpty())
            myApi = RestAPI(_url)

        return myApi.resumeScan(scanId, "API_AUTH_PLACEHOLDER", _session_value)
                .observeOn(AndroidSchedulers.mainThread())
    }


}
