package handwriting.to.text.convert.utils;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Stores dates in Room as milliseconds since the epoch; null stays null both ways.
 */
public class TimestampConverter {
    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }
}
