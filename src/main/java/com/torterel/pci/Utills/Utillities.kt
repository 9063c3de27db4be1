/*
 * Email check: empty input is rejected first, and anything else must fully match Android's
 * Patterns.EMAIL_ADDRESS.
 */
package com.torterel.pci.Utills

import android.text.TextUtils
import android.util.Patterns

class Utillities {
    companion object Factory {
        fun isValidEmail(target: CharSequence):Boolean{
            when{
                TextUtils.isEmpty(target) -> return false
                else -> return Patterns.EMAIL_ADDRESS.matcher(target).matches()
            }
        }
    }
}
