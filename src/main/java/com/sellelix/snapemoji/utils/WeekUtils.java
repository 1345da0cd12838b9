package com.sellelix.snapemoji.utils;

import java.util.Calendar;

public class WeekUtils {

    public static int getCurrentWeekDay() {
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK counts from Sunday (1) in every locale, so it is always turned into 1 for
        // Monday to 7 for Sunday.
        int result = calendar.get(Calendar.DAY_OF_WEEK);

        result--;
        if (result == 0) {
            result = 7;
        }

        return result;
    }
}
