package ru.alvonex.launcher.model

import java.util.Calendar
import java.util.TimeZone

/** Суббота или воскресенье по московскому времени (GMT+3). */
fun isMoscowWeekend(): Boolean {
    // A fixed GMT+3 zone means the device's own time zone never changes which day counts.
    val dow = Calendar.getInstance(TimeZone.getTimeZone("GMT+3")).get(Calendar.DAY_OF_WEEK)
    return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY
}
