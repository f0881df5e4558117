/*
 * Formats a millisecond epoch as dd/MM/yy HH:mm:ss text, using the device's default locale and
 * time zone.
 */
package com.renvatro.android.vigicontrol.helper.strings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateUtils {

    companion object{
        fun epochToFormatDate(epoch: Long) : String{
            val date = Date(epoch)
            return SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault()).format(date)
        }
    }
}
