/*
 * Application subclass that publishes itself through the static instance in onCreate and holds the
 * app context and a FirebaseAnalytics handle. Most of its methods work on strings of the form
 * "<quarter> <year>", where the quarter is Q1–Q4 in either case. nextQrtr and prevQrtr shift such
 * a string by one quarter. quarterStartDate and quarterEndDate turn it into yyyy/MM/dd boundary
 * dates, which quarterDateRange and isQuarterValidAndInTheFuture build on. Input that does not
 * split into exactly two tokens, or has an unknown quarter label, gives an empty string, which
 * callers test for.
 */
package com.torterel.pci.Utills

import android.app.Application
import android.content.Context
import com.torterel.pci.Utills.Constants.Companion.Quarters
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MyApp: Application() {
    lateinit var mContext : Context
    lateinit var mAnalytics :FirebaseAnalytics
    var DATE_FORMAT = "yyyy-MM-dd"

    companion object {
        /**
         * Assigned in onCreate, so reading it before the Application has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApp
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        mContext = applicationContext
        mAnalytics = FirebaseAnalytics.getInstance(applicationContext)

    }

    fun  calculateCurrentQuarterAndYear():String{
        val year = (Calendar.getInstance().get(Calendar.YEAR)).toString()
        // The year comes from a separate Calendar.getInstance call in the default time zone, and a
        // single space separates it from the quarter label.
        return  calculateCurrentQuarter()+" "+year
    }

    private fun calculateCurrentQuarter():String{
        val month: Int = (Calendar.getInstance().get(Calendar.MONTH))+1;
        // Calendar.MONTH is zero-based, so adding 1 gives 1–12. For example, August is 8, and
        // (8-1)/3+1 = 3. The else branch cannot be reached from that range.
        val quarterNum = ((month - 1) / 3) + 1
        val quarter :String  = when(quarterNum){
            1->Quarters.FirstQuarter.qrtr
            2->Quarters.SecondQuarter.qrtr
            3->Quarters.ThirdQuarter.qrtr
            4->Quarters.FourthQuarter.qrtr
            else -> ""
        }
        return quarter

    }

     fun nextQrtr(quarterAndYear: String):String{
         val split = quarterAndYear.split(" ")
         val size : Int = split.size
        var qrtr = ""
        var year = ""
        if(size == 2){
            qrtr = split[0]
            year = split[1]
            // Lowercase labels are accepted, but the result always uses an uppercase Q. Only the
            // Q4 branch parses the year, so "Q4 2023" gives "Q1 2024" and "Q4 abc" throws
            // NumberFormatException, while "Q1 abc" gives "Q2 abc".
            qrtr = when (qrtr){
                "Q1" -> "Q2"
                "Q2" -> "Q3"
                "Q3" -> "Q4"
                "Q4" -> {
                    year = (year.toInt() + 1).toString()
                    "Q1"
                }
                "q1" -> "Q2"
                "q2" -> "Q3"
                "q3" -> "Q4"
                "q4" ->{
                    year = (year.toInt() + 1).toString()
                    "Q1"
                }
                else ->{
                    year = ""
                    ""
                }
            }
            // An unknown label clears both parts, so the method falls through and returns "".
            if(  qrtr.isNotEmpty() && year.isNotEmpty() ){
                    return qrtr+" "+year
            }
        }
        return ""
    }
    fun prevQrtr(quarterAndYear: String):String{
        val split = quarterAndYear.split(" ")
        if(split.size == 2){
            var qrtr = split[0]
            var year = split[1]
            // Only Q1 rolls the year back, and only there is the year parsed. For example, "q1
            // 2024" gives "Q4 2023".
            qrtr = when (qrtr){
                "Q1"->{
                    year = (year.toInt() - 1).toString()
                    "Q4"
                }
                "Q2"-> "Q1"
                "Q3"-> "Q2"
                "Q4"-> "Q3"
                "q1"->{
                    year = (year.toInt() - 1).toString()
                    "Q4"
                }
                "q2"-> "Q1"
                "q3"-> "Q2"
                "q4"-> "Q3"
                else ->{
                    year = ""
                    ""
                }
            }
            if (qrtr.isNotEmpty() && year.isNotEmpty()){
                return qrtr +" "+year
            }
        }
        return ""
    }

    fun isQuarterValidAndInTheFuture(quarterAndYear: String):Boolean{
        val startDate: String = quarterStartDate(quarterAndYear)
        if(startDate.isNotEmpty()){
            var date = Date()
            // Parses the start date to midnight in the default time zone. It returns true only
            // when that moment is strictly after now, so the current quarter and an exact match
            // both give false.
            val strDate = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).parse(startDate)
            if (date > strDate) return false
            if (date < strDate) return true
        }else{
            return false
        }
        return false
    }

    fun quarterStartDate(quarterAndYear: String):String{
        val split = quarterAndYear.split(" ")
        if(split.size == 2){
            var qrtrStartMonth = ""
            val qrtr = split[0]
            val year = split[1]
            qrtrStartMonth = when(qrtr){
                "Q1" -> "01"
                "Q2" -> "04"
                "Q3" -> "07"
                "Q4" -> "10"
                "q1" -> "01"
                "q2" -> "04"
                "q3" -> "07"
                "q4" -> "10"
                else -> ""
            }
            if(qrtrStartMonth != "")
                // The day is always 01, and the year is passed through unchecked. For example, "Q3
                // 2024" gives "2024/07/01".
                return  year +"/"+ qrtrStartMonth +"/01"
        }
        return ""
    }

    fun quarterDateRange(quarterAndYear: String):String{

        val quarterStartDate = quarterStartDate(quarterAndYear)
        val quarterEndDate = quarterEndDate(quarterAndYear)
        if(quarterStartDate.isNotEmpty() && quarterEndDate.isNotEmpty()) {
            // For example, "Q1 2024" gives "modified>2024/01/01 AND modified<2024/03/31".
            return "modified>$quarterStartDate AND modified<$quarterEndDate"
        }
        return ""
    }
    fun quarterEndDate(quarterAndYear: String):String{
        val split = quarterAndYear.split(" ")
        if(split.size == 2){
            var qrtrEndMonth = ""
            val qrtr = split[0]
            val year = split[1]
            qrtrEndMonth = when(qrtr){
                "Q1" -> "03"
                "Q2" -> "06"
                "Q3" -> "09"
                "Q4" -> "12"
                "q1" -> "03"
                "q2" -> "06"
                "q3" -> "09"
                "q4" -> "12"
                else -> ""
            }
            if (qrtrEndMonth != "") {
                // Builds an unpadded string such as "2024-3-1", which SimpleDateFormat still
                // parses with yyyy-MM-dd. A non-numeric year throws NumberFormatException here.
                val dateInString = year.toInt().toString()+"-"+qrtrEndMonth.toInt()+"-"+1
                val date = SimpleDateFormat(DATE_FORMAT).parse(dateInString)

                val calendar = Calendar.getInstance()
                calendar.time = date
                // getActualMaximum gives that month's length in that year. For example, "Q2 2024"
                // gives "2024/06/30".
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                return  year +"/"+ qrtrEndMonth +"/"+calendar.get(Calendar.DAY_OF_MONTH)

            }
        }
        return ""
    }

}
