package com.sellelix.snapemoji.utils;

import java.util.Calendar;

public class WeekUtils {

    public static int getCurrentWeekDay() {
        Calendar calendar = Calendar.getInstance();
        final boolean default_is_sunday =
                calendar.getFirstDayOfWeek() == Calendar.SUNDAY;
        int result = calendar.get(Calendar.DAY_OF_WEEK);

        if (default_is_sunday) {
            result--;
            if (result == 0) {
                result = 7;
            }
        }

        return result;
    }
}
