package com.lanviren.swkrylzj.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val dateFormatCompact = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

    /**
     * 格式化时长（秒）为 HH:MM:SS
     * @param seconds 秒数
     * @return 格式化后的时间字符串
     */
    fun formatDurationHms(seconds: Long): String {
        // Zero and negative durations both show as 00:00:00. Hours are not capped, so 90061
        // seconds gives 25:01:01.
        if (seconds <= 0) return "00:00:00"

        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        return String.format("%02d:%02d:%02d", hours, minutes, secs)
    }

    /**
     * 格式化时长（秒）为小时
     * @param seconds 秒数
     * @return 格式化后的小时字符串
     */
    fun formatHours(seconds: Long): String {
        val hours = seconds / 3600
        val remainingMinutes = (seconds % 3600) / 60

        return when {
            // Whole hours print with no decimals. Otherwise the minutes become a one-decimal
            // fraction, so 5400 seconds gives 1.5 in the default locale. Leftover seconds are
            // ignored.
            remainingMinutes == 0L -> hours.toString()
            else -> String.format("%.1f", hours + remainingMinutes / 60.0)
        }
    }

    /**
     * 格式化日期
     * @param timestamp 时间戳（毫秒）
     * @return 格式化后的日期字符串 yyyy-MM-dd
     */
    fun formatDate(timestamp: Long): String {
        val date = Date(timestamp)
        // The date is formatted in the device's default time zone.
        return dateFormat.format(date)
    }

    /** Whole seconds from now until the end time in milliseconds; 0 once it has passed. */
    fun computeRemainingSeconds(endTimeMs: Long): Long =
        maxOf(0L, (endTimeMs - System.currentTimeMillis()) / 1000)
}
