package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's common library (no registry serves it): the current time, formatted.
 */
public class TimeUtil {

    public static String getSysTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
