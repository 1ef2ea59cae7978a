/*
 * Decodes reply frames from a bracelet into Java values. Each parser checks the first byte against
 * its own header value and, where present, a length bound, then reads fixed byte offsets. It
 * returns null when the frame is not its kind, so a caller can offer one frame to several parsers
 * and keep the non-null answer. Some headers are shared, so one frame feeds several parsers at
 * different offsets. Multi-byte integers are big-endian and unsigned, and temperatures are a whole
 * byte plus a hundredths byte. The static templates and the shared builder are reused on every
 * call.
 */
package app.util;

import androidx.annotation.Nullable;

import app.model.AlarmConfig;
import app.model.DateTimeInfo;
import app.model.SeriesData;

import com.dallarex.bracelet.entity.db.BraceletDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BraceletParser {


    public static final BraceletDevice mBraceletDeviceTemplate = new BraceletDevice();
    public static final StringBuilder mStringBuilderTemplate = new StringBuilder();

    /**
     * 时间格式化
     */
    public static String formatTime(Calendar mCalendar) {
        // The builder is shared across calls, so clearing it drops text left by the previous call.
        // The returned String is built fresh from it; 9:05 gives "09:05".
        mStringBuilderTemplate.setLength(0);
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        mStringBuilderTemplate.append(hour < 10 ? "0" + hour : hour).append(":");
        mStringBuilderTemplate.append(minute < 10 ? "0" + minute : minute);
        return mStringBuilderTemplate.toString();
    }


    @Nullable
    public static Boolean parseRemoveWhiteListResult(byte[] data) {
        // The header byte is read before the length test, so data must hold at least one byte; the
        // same holds for every parser here.
        if (data[0] == (byte) 0x62 && data.length >= 2) {
            return data[1] == 0x01;
        } else {
            return null;
        }
    }


    @Nullable
    public static Integer parseReadProgress(byte[] data) {
        // Frames with header 0x52 also feed parseTemperature: byte 3 is read here, and bytes 1 and
        // 2 are read there. The byte is signed, so values above 127 come back negative.
        if ((byte) 0x52 == data[0] && data.length >= 4) {
            return (int) data[3];
        } else {
            return null;
        }
    }

    @Nullable
    public static Float parseTemperature(byte[] data) {
        if ((byte) 0x52 == data[0] && data.length >= 4) {
            // Whole part plus hundredths: bytes 36 and 50 give 36 + 0.5 = 36.5. Both bytes are
            // signed.
            return data[1] + data[2] / 100f;
        } else {
            return null;
        }
    }

    @Nullable
    public static Integer parseDistance(byte[] data) {
        // Header 0x22 is shared with parseLightFlag, which reads byte 1, and parseVibrateFlag,
        // which reads byte 2; this one reads byte 3.
        if ((byte) 0x22 == data[0] && data.length >= 4) {
            return (int) data[3];
        } else {
            return null;
        }
    }

    @Nullable
    public static String parseFirmwareVersion(byte[] data) {
        if ((byte) 0x50 == data[0]) {
            // Byte 1 is a length prefix for the text that follows. A signed byte above 127 reads
            // as negative and falls to the fallback branch. For example {0x50, 3, 'a', 'b', 'c'}
            // gives "abc".
            int nameLength = data.length > 1 ? data[1] : -1;
            if (nameLength >= 0 && 2 + nameLength <= data.length) {
                byte[] nameByte = new byte[nameLength];
                System.arraycopy(data, 2, nameByte, 0, nameLength);
                return new String(nameByte);
            } else {
                // When the prefix does not fit, up to 15 bytes from index 1 are copied into a
                // 15-byte buffer, so short frames leave trailing zero chars in the string.
                // Decoding uses the platform default charset.
                byte[] nameByte = new byte[15];
                System.arraycopy(data, 1, nameByte, 0, Math.max(0, Math.min(15, data.length - 1)));
                return new String(nameByte);
            }
        } else {
            return null;
        }
    }

    @Nullable
    public static Boolean parseLightFlag(byte[] data) {
        if ((byte) 0x22 == data[0] && data.length >= 4) {
            return 1 == data[1];
        } else {
            return null;
        }
    }


    @Nullable
    public static List<BraceletDevice> parseDeviceList(byte[] data) {
        // Header 0x31 with 0xff in byte 1 is a count reply, handled by parseDeviceCount; any other
        // byte 1 means a record list. Byte 2 is the record count.
        if ((byte) 0x31 == data[0] && data.length > 3 && data[1] != (byte) 0xff) {

            Calendar calendar = Calendar.getInstance();

            List<BraceletDevice> deviceList = new ArrayList<>();

            // Records are 12 bytes each, starting at index 3. The loop stops at the declared count
            // or when a record's last byte, 14 + 12i, would fall outside the array, so a truncated
            // frame yields fewer devices.
            for (int i = 0; i < data[2] && 14 + (12 * i) < data.length; i++) {
                BraceletDevice device = mBraceletDeviceTemplate.clone();
                int year = data[3 + (12 * i)] + 2000;
                // Clearing zeroes the seconds and milliseconds left from getInstance, so record
                // times fall on whole minutes. The year is stored as an offset from 2000, and the
                // month is 1-based.
                calendar.clear();
                calendar.set(year, data[4 + (12 * i)] - 1, data[5 + (12 * i)], data[6 + (12 * i)], data[7 + (12 * i)]);
                float tem = data[8 + (12 * i)] + data[9 + (12 * i)] / 100f;
                device.setRecordTime(calendar.getTime());
                device.setTemperature(tem);
                // Two big-endian unsigned bytes: 0x01 0x02 gives 1*256 + 2 = 258. The major ID
                // uses the same layout, and the minor ID is one unsigned byte.
                int companyID = (data[10 + (12 * i)] & 0xFF) * 256 + (data[11 + (12 * i)] & 0xFF);
                int mayorID = (data[12 + (12 * i)] & 0xFF) * 256 + (data[13 + (12 * i)] & 0xFF);
                device.setCompanyID(companyID);
                device.setMajorID(mayorID);
                device.setMinorID(data[14 + (12 * i)] & 0xFF);
                deviceList.add(device);
            }
            return deviceList;
        } else {
            return null;
        }
    }

    @Nullable
    public static Integer parseDeviceCount(byte[] data) {
        // Byte 2 is returned signed, so counts above 127 come back negative.
        if ((byte) 0x31 == data[0] && data.length >= 3 && data[1] == (byte) 0xff) {
            return (int) data[2];
        } else {
            return null;
        }
    }

    @Nullable
    public static Integer parseRecordCount(byte[] data) {
        // Only frames of exactly three bytes match. Bytes 0x01 0x2C give 256 + 44 = 300.
        if ((byte) 0x33 == data[0] && data.length == 3) {
            return (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
        } else {
            return null;
        }
    }


    @Nullable
    public static DateTimeInfo parseDateTime(byte[] data) {
        // The frame must be exactly six bytes. Bytes 1 to 4 are passed through raw, and byte 5
        // becomes a boolean that is true only for 1.
        if (data[0] == (byte) 0x43 && data.length == 6) {
            return new DateTimeInfo(data[1], data[2], data[3], data[4], data[5] == 0x01);
        } else {
            return null;
        }
    }


    @Nullable
    public static List<AlarmConfig> parseCalendarList(byte[] data) {
        if ((byte) 0x11 == data[0] && data.length >= 2) {
            List<AlarmConfig> alarmConfigList = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            // Builds 21 entries covering today and the 20 days before it. Inserting at index 0
            // while stepping back a day leaves the list oldest first. Each entry gets its own
            // clone, taken before the step back.
            for (int i = 0; i < 21; i++) {
                AlarmConfig alarmConfig = new AlarmConfig(false, (Calendar) calendar.clone());
                // Byte 1 counts 6-byte records from index 2, each starting with year offset, month
                // and day. A day matching any record is flagged, and its count is set to j + 1 of
                // the last matching record, so on duplicates the later index wins.
                for (int j = 0; j < data[1] && 4 + (6 * j) < data.length; j++) {
                    if (calendar.get(Calendar.YEAR) == 2000 + data[2 + (6 * j)] && calendar.get(Calendar.MONTH) + 1 == data[3 + (6 * j)] && calendar.get(Calendar.DAY_OF_MONTH) == data[4 + (6 * j)]) {
                        alarmConfig.setRepeating(true);
                        alarmConfig.setCount(j + 1);
                    }
                }
                alarmConfigList.add(0, alarmConfig);
                calendar.add(Calendar.DATE, (-1));
            }
            return alarmConfigList;
        } else {
            return null;
        }
    }


    /**
     * Each sample in parseTemperatureSeries starts as a clone of this shared template.
     */
    public static final SeriesData.Sample mSampleTemplate = new SeriesData.Sample();

    @Nullable
    public static SeriesData parseTemperatureSeries(byte[] data) {
        // Byte 8 holds the sample count n, and the frame must be exactly 9 + 2n bytes long; n = 3
        // needs 15 bytes.
        if (data[0] == (byte) 0x12 && data.length >= 9 && data.length == (data[8] * 2 + 9)) {

            List<SeriesData.Sample> items = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            // The starting sentinels sit far outside anything two signed bytes can produce (about
            // -129.3 to 128.3), so the first sample replaces both.
            float maxValue = -2.1474836E9f;
            float minValue = 2.1474836E9f;
            // Bytes 2 to 7 give the start's year offset, 1-based month, day, hour, minute and
            // second. Milliseconds are not cleared and keep the current time's value.
            calendar.set(2000 + data[2], data[3] - 1, data[4], data[5], data[6], data[7]);

            for (int i = 0; i < data[8]; i++) {
                SeriesData.Sample sample = mSampleTemplate.clone();
                Calendar mCalendar = (Calendar) calendar.clone();
                // Byte 1 is the spacing in minutes: sample i is stamped at start + byte1 * i, so a
                // spacing of 5 puts sample 3 fifteen minutes after the start.
                mCalendar.add(Calendar.MINUTE, data[1] * i);
                float value = data[9 + 2 * i] + data[10 + 2 * i] / 100f;
                sample.setTimeAndValue(mCalendar, value);
                items.add(sample);

                if (value > maxValue) {
                    maxValue = value;
                }

                if (value < minValue) {
                    minValue = value;
                }
            }

            // Two degrees of headroom go to the end whose value sits nearer a whole number. Max
            // 37.2 and min 36.5: the ceiling gap 0.8 beats the floor gap 0.5, so the bounds become
            // 38 and 34. Max 37.8 and min 36.6: 0.2 vs 0.6 takes the else branch and gives 40 and
            // 36.
            if ((Math.ceil(maxValue) - maxValue) > (minValue - Math.floor(minValue))) {
                return new SeriesData((float) Math.ceil(maxValue), (float) Math.floor(minValue) - 2f, items);
            } else {
                return new SeriesData((float) Math.ceil(maxValue) + 2f, (float) Math.floor(minValue), items);
            }
        } else {
            return null;
        }

    }


    @Nullable
    public static Boolean parseVibrateFlag(byte[] data) {
        if ((byte) 0x22 == data[0] && data.length >= 4) {
            // Reads the same 0x22 frame as parseDistance; true only when byte 2 equals 1.
            return 1 == data[2];
        } else {
            return null;
        }
    }


    @Nullable
    public static List<Integer> parseWhiteList(byte[] data) {
        if (data[0] == (byte) 0x63 && data.length >= 2) {
            List<Integer> whiteList = new ArrayList<>();
            // Byte 1 counts 2-byte big-endian entries from index 2. The loop also stops when an
            // entry's second byte would pass the array end, so a short frame gives a shorter list.
            for (int i = 0; i < data[1] && 3 + 2 * i < data.length; i++) {
                int temp = (data[2 + i * 2] & 0xFF) * 256 + (data[3 + 2 * i] & 0xFF);
                whiteList.add(temp);
            }
            return whiteList;
        } else {
            return null;
        }
    }

    @Nullable
    public static Boolean parseSetPasswordResult(byte[] data) {
        // No length check: data needs at least two bytes so byte 1 can be read. The other
        // set-result parsers below follow the same rule.
        if ((byte) 2 == data[0]) {
            return 1 == data[1];
        } else {
            return null;
        }
    }

    @Nullable
    public static Boolean parseSetTimeResult(byte[] data) {
        if ((byte) 64 == data[0]) {
            return 1 == data[1];
        } else {
            return null;
        }
    }


    @Nullable
    public static Boolean parseSetDistanceResult(byte[] data) {
        if ((byte) 48 == data[0]) {
            return 1 == data[1];
        } else {
            return null;
        }
    }

    @Nullable
    public static Boolean parseSetVibrateResult(byte[] data) {
        if ((byte) 33 == data[0]) {
            return 1 == data[1];
        } else {
            return null;
        }
    }

    @Nullable
    public static Boolean parseSetPowerSaveResult(byte[] data) {
        if (data[0] == (byte) 0x42) {
            return data[1] == 0x01;
        } else {
            return null;
        }
    }

    @Nullable
    public static Boolean parseSetLightResult(byte[] data) {
        if ((byte) 32 == data[0]) {
            return 1 == data[1];
        } else {
            return null;
        }
    }


    @Nullable
    public static Boolean parsePasswordResult(byte[] data) {
        if ((byte) 1 == data[0]) {
            return 1 == data[1];
        } else {
            return null;
        }
    }

    @Nullable
    public static Boolean parseAddWhiteListResult(byte[] data) {
        // The length check here keeps byte 1 readable, unlike the set-result parsers above.
        if (data[0] == (byte) 0x61 && data.length >= 2) {
            return data[1] == 0x01;
        } else {
            return null;
        }
    }


}
