/*
 * Fetches the first page of targets for one session, quarter and page size, all fixed at
 * construction. Each call logs a Firebase Analytics event, rebuilds RestAPI from the stored URL
 * when it is non-empty, and returns the Observable with results on the Android main thread.
 */
package com.torterel.pci.ApiCalls

import android.content.Context

import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

class TargetsService(url: String, context: Context, session_value: String, MAX_PER_PAGE_COUNT: String, selectedQuarterAndYear: String) {
    private var myApi: RestAPI = RestAPI("")
    private val _url: String
    private val _context: Context
    private val _session_value: String
    private val _MAX_PER_PAGE_COUNT: String
    private val _selectedQuarterAndYear: String


    init {
        _url = url
        _context = context
        _session_value = session_value
        _MAX_PER_PAGE_COUNT = MAX_PER_PAGE_COUNT
        _selectedQuarterAndYear = selectedQuarterAndYear

    }

    /**
     * Sends an empty query and page 1 and logs get_targets_for_new_scan. Unlike the overload
     * below, it sets no subscribeOn.
     */
    fun getTargets(): Observable<ResponseBody>? {
        FirebaseAnalytics.getInstance(_context).logEvent("get_targets_for_new_scan", null)
        if (_url.isNotEmpty())
            myApi = RestAPI(_url)

        return myApi.getTargets(_MAX_PER_PAGE_COUNT, _selectedQuarterAndYear, "API_AUTH_PLACEHOLDER", _session_value, "", 1)
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getTargets(query: String): Observable<ResponseBody>? {
        FirebaseAnalytics.getInstance(_context).logEvent("get_targets", null)
        if (_url.isNotEmpty())
            myApi = RestAPI(_url)

        // subscribeOn(Schedulers.io()) affects the upstream subscription wherever it sits in the
        // chain. The request therefore starts on an io thread, while results still arrive on the
        // main thread.
        return myApi.getTargets(_MAX_PER_PAGE_COUNT, _selectedQuarterAndYear, "API_AUTH_PLACEHOLDER", _session_value, query, 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }


}
