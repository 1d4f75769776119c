/*
 * Builds the byte payloads sent to a BLE device's custom GATT characteristics and wraps each one
 * in a BleDatas that records the target characteristic index, write or read type, whether to wait
 * for a change, and a callback id. Static factory methods lay out each payload as a command byte
 * followed by fields. Shared helpers turn color indices or hex strings, percent intensities, glow
 * modes, timestamps, TTLs, URLs and names into bytes. Characteristic references live in static
 * fields shared by every instance. The ownership helpers read and extend a delimiter-joined list
 * of device addresses in SharedPreferences, comparing it with addresses held by
 * Bubbles.instance.scanHandler.
 */
package com.cyrara.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * A request descriptor: a payload plus routing fields, all set once by the constructor and never
 * changed by this class afterwards.
 */
public class BleDatas {

//----------------------------------------------------------------------------------------------------------------------------------
// PROTECTED VARIABLES...
//----------------------------------------------------------------------------------------------------------------------------------

    protected static final String BUBBLE_CHALLENGE = "DC6296461CF68E7CFC27A2BF053EA279";

    /**
     * Row count of the lookup table in getColor, so valid color indices run from 0 to 22; any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    protected final static int NB_COLORS = 23;
    /**
     * Size of the table in getGlowing, so glow indices must be 0 to 3.
     */
    protected final static int NB_GLOWS = 4;
    protected final static int MAX_NUMBER_OF_PERIODS = 5;

    protected final static int R = 0;
    protected final static int G = 1;
    protected final static int B = 2;

    /**
     * Stored in sendType to mark whether the payload is written to the characteristic or the
     * characteristic is read.
     */
    protected final static int WRITE_TYPE = 0;
    protected final static int READ_TYPE = 1;

    /**
     * Stored in characType; the values 0 to 5 follow the order of the static fields fa01 to fa06.
     */
    protected final static int CHARAC_FA01 = 0;
    protected final static int CHARAC_FA02 = 1;
    protected final static int CHARAC_FA03 = 2;
    protected final static int CHARAC_FA04 = 3;
    protected final static int CHARAC_FA05 = 4;
    protected final static int CHARAC_FA06 = 5;

    /**
     * Stored in waitForChange; in this class only the owner-name and date reads ask to wait.
     */
    protected final static boolean DONT_WAIT_FOR_CHANGE = false;
    protected final static boolean WAIT_FOR_CHANGE = true;

    /**
     * Distinct ids from 0 to 26, stored in callbackType so whoever consumes a finished request can
     * tell which kind it was.
     */
    protected final static int CALLBACK_VALIDATE_CONF_FILE = 0;
    protected final static int CALLBACK_READ_OWNER_NAME = 1;
    protected final static int CALLBACK_WRITE_DATE = 2;
    protected final static int CALLBACK_READ_DATE = 3;
    protected final static int CALLBACK_WRITE_PERIOD_COLOR_NORMAL = 4;
    protected final static int CALLBACK_WRITE_PERIOD_COLOR_CHARGE = 5;
    protected final static int CALLBACK_WRITE_PERIOD_NOTIFICATION = 6;
    protected final static int CALLBACK_WRITE_DEFAULT_PERIOD = 7;
    protected final static int CALLBACK_WRITE_PERIOD_SCHEDULE = 8;
    protected final static int CALLBACK_WRITE_STANDARD_NOTIF_COLOR = 9;
    protected final static int CALLBACK_WRITE_STANDARD_NOTIF_APPID = 10;
    protected final static int CALLBACK_WRITE_BEACON_MAJOR = 11;
    protected final static int CALLBACK_WRITE_BEACON_MINOR = 12;
    protected final static int CALLBACK_WRITE_BEACON_POWER = 13;
    protected final static int CALLBACK_WRITE_EDDYSTONE_POWER = 14;
    protected final static int CALLBACK_WRITE_EDDYSTONE_NID = 15;
    protected final static int CALLBACK_WRITE_EDDYSTONE_BID = 16;
    protected final static int CALLBACK_WRITE_EDDYSTONE_PREFIX = 17;
    protected final static int CALLBACK_WRITE_EDDYSTONE_URL = 18;
    protected final static int CALLBACK_WRITE_OWNER_NAME = 19;
    protected final static int CALLBACK_READ_IF_OWNER = 20;
    protected final static int CALLBACK_SEND_STANDARD_NOTIF = 21;
    protected final static int CALLBACK_SEND_CUSTOM_NOTIF = 22;
    protected final static int CALLBACK_WRITE_IF_NOTIF = 23;
    protected final static int CALLBACK_CLOSE_STATS_FILE = 24;
    protected final static int CALLBACK_READ_STATS = 25;
    protected final static int CALLBACK_DELETE_STATS = 26;

    /**
     * Indices into the 4-byte big-endian array built by getTimestamp and getTTL: index 0 is the
     * most significant byte, so the ..._0x1 name (index 3) selects the least significant byte.
     */
    protected final static int TIMESTAMP_0x4 = 0;
    protected final static int TIMESTAMP_0x3 = 1;
    protected final static int TIMESTAMP_0x2 = 2;
    protected final static int TIMESTAMP_0x1 = 3;
    protected final static int TTL_0x4 = 0;
    protected final static int TTL_0x3 = 1;
    protected final static int TTL_0x2 = 2;
    protected final static int TTL_0x1 = 3;

    /**
     * Sub-command codes placed in byte 2 of BEACON and EDDYSTONE payloads, after the command byte
     * and an EMPTY byte.
     */
    protected final static byte BEACON_MAJOR = (byte) 0x01;
    protected final static byte BEACON_MINOR = (byte) 0x02;
    protected final static byte BEACON_POWER = (byte) 0x03;
    protected final static byte EDDYSTONE_POWER = (byte) 0x00;
    protected final static byte EDDYSTONE_NID = (byte) 0x01;
    protected final static byte EDDYSTONE_BID = (byte) 0x02;
    protected final static byte EDDYSTONE_PREFIX = (byte) 0x03;
    protected final static byte EDDYSTONE_URL = (byte) 0x04;

    /**
     * First-byte command codes for FA01 payloads; PERIOD_COLOR_NORMAL and PERIOD_COLOR_CHARGE are
     * compared against the charge argument, and PERIOD_NOTIFICATION fills byte 2 of a PERIOD
     * payload.
     */
    protected final static byte STANDARD_NOTIFICATION_COLOR = (byte) 0xc;
    protected final static byte STANDARD_NOTIFICATION_APPID = (byte) 0xd;
    protected final static byte EDDYSTONE = (byte) 0xf;
    protected final static byte BEACON = (byte) 0xe;
    protected final static byte PERIOD_COLOR_NORMAL = (byte) 0x0;
    protected final static byte PERIOD_COLOR_CHARGE = (byte) 0x1;
    protected final static byte PERIOD_NOTIFICATION = (byte) 0x2;
    protected final static byte PERIOD_DEFAULT = (byte) 0x7;
    protected final static byte PERIOD_SCHEDULE = (byte) 0x8;
    protected final static byte OWNER = (byte) 0x4;
    protected final static byte DATE = (byte) 0x5;
    protected final static byte PERIOD = (byte) 0x6;
    protected final static byte ACTIVATE_CUSTOM_NOTIFICATION = (byte) 0x3;

    /**
     * Slot selectors placed in byte 1 of the two owner-name read requests.
     */
    protected final static byte OWNER_ANDROID_1 = (byte) 0x1;
    protected final static byte OWNER_ANDROID_2 = (byte) 0x2;

    /**
     * Prefix codes written by writeEddystonePrefix; each one pairs with the string constant of the
     * same name below.
     */
    protected final static byte EDDYSTONE_PREFIX_HTTP_WWW_BYTE = (byte) 0x0;
    protected final static byte EDDYSTONE_PREFIX_HTTPS_WWW_BYTE = (byte) 0x1;
    protected final static byte EDDYSTONE_PREFIX_HTTP_BYTE = (byte) 0x2;
    protected final static byte EDDYSTONE_PREFIX_HTTPS_BYTE = (byte) 0x3;

    protected final static String EDDYSTONE_PREFIX_HTTP_WWW_STRING = "http://www.";
    protected final static String EDDYSTONE_PREFIX_HTTPS_WWW_STRING = "https://www.";
    protected final static String EDDYSTONE_PREFIX_HTTP_STRING = "http://";
    protected final static String EDDYSTONE_PREFIX_HTTPS_STRING = "https://";

    /**
     * First byte of VALIDATE_CONF_FILE_ARRAY.
     */
    protected final static byte UPDATE_CONFIG_FILE_NOW = (byte) 0xaa;

    protected final static byte BYTE_BOOLEAN_FALSE = (byte) 0x00;
    protected final static byte BYTE_BOOLEAN_TRUE = (byte) 0x01;

    protected final static byte OS_ANDROID = (byte) 0x1;
    protected final static byte OS_IOS = (byte) 0x2;

    /**
     * Signed transmit power values; in two's complement -54 is sent as 0xCA and -13 as 0xF3.
     */
    protected final static byte BEACON_POWER_VALUE = (byte) -54;
    protected final static byte EDDYSTONE_POWER_VALUE = (byte) -13;

    /**
     * Zero filler used for padding and reserved positions throughout the payloads.
     */
    protected final static byte EMPTY = (byte) 0x0;

    /**
     * Concatenated as start, mid and end, these pieces form a 36-character string in UUID layout;
     * the mid parts differ only in the characteristic suffix.
     */
    protected final static String UUID_BUBBLE_START = "BB11";
    protected final static String UUID_BUBBLE_END = "-4CED-524B-33D5-F00FD858C4F2";

    protected final static String UUID_BUBBLE_MID_SERVICE_ADVERTISING = "FA00";
    protected final static String UUID_BUBBLE_MID_CHARAC_CONFIG_FILE = "FA01";
    protected final static String UUID_BUBBLE_MID_CHARAC_AUTHENT = "FA02";
    protected final static String UUID_BUBBLE_MID_CHARAC_OWNER = "FA03";
    protected final static String UUID_BUBBLE_MID_CHARAC_NOTIF_STANDARD = "FA04";
    protected final static String UUID_BUBBLE_MID_CHARAC_NOTIF_IF = "FA05";
    protected final static String UUID_BUBBLE_MID_CHARAC_STATS = "FA06";

    /**
     * The standard Bluetooth Client Characteristic Configuration Descriptor (0x2902), used to turn
     * on notifications or indications for a characteristic.
     */
    protected final static String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Shared by all instances and null at start; nothing in this class assigns them.
     */
    protected static BluetoothGattCharacteristic fa01 = null;
    protected static BluetoothGattCharacteristic fa02 = null;
    protected static BluetoothGattCharacteristic fa03 = null;
    protected static BluetoothGattCharacteristic fa04 = null;
    protected static BluetoothGattCharacteristic fa05 = null;
    protected static BluetoothGattCharacteristic fa06 = null;

    /**
     * These fixed arrays are handed to each new request without copying, so every call shares one
     * array object, and changing its contents would alter every later request of that kind.
     */
    protected static final byte[] READ_ANDROID_OWNER_NAME_1_ARRAY = {OWNER, OWNER_ANDROID_1, EMPTY};
    protected static final byte[] READ_ANDROID_OWNER_NAME_2_ARRAY = {OWNER, OWNER_ANDROID_2, EMPTY};
    protected static final byte[] READ_DATE_ARRAY = {DATE, EMPTY, EMPTY};
    protected static final byte[] VALIDATE_CONF_FILE_ARRAY = {UPDATE_CONFIG_FILE_NOW, EMPTY, EMPTY};

    /**
     * Per-request state; -1 marks an index that has not been set.
     */
    protected byte[] array = null;
    protected int characType = -1;
    protected int sendType = -1;
    protected boolean waitForChange = false;
    protected int callbackType = -1;

    protected static BluetoothGattCharacteristic charac = null;

//----------------------------------------------------------------------------------------------------------------------------------
// CONSTRUCTOR AND INSTANCE...
//----------------------------------------------------------------------------------------------------------------------------------

    protected BleDatas(byte[] _array, int _characType, int _sendType, boolean _waitForChange, int _callbackType){
        // Keeps the caller's array reference as is; a later change to that array changes what this
        // request carries.
        array = _array;
        characType = _characType;
        sendType = _sendType;
        waitForChange = _waitForChange;
        callbackType = _callbackType;
    }

//----------------------------------------------------------------------------------------------------------------------------------
// DATAS...
//----------------------------------------------------------------------------------------------------------------------------------

    protected static BleDatas readOwnerName1(){
        // Both owner-name reads report CALLBACK_READ_OWNER_NAME, so the callback id alone does not
        // tell slot 1 from slot 2.
        return new BleDatas(READ_ANDROID_OWNER_NAME_1_ARRAY, CHARAC_FA01, READ_TYPE, WAIT_FOR_CHANGE, CALLBACK_READ_OWNER_NAME);
    }

    protected static BleDatas readOwnerName2(){
        return new BleDatas(READ_ANDROID_OWNER_NAME_2_ARRAY, CHARAC_FA01, READ_TYPE, WAIT_FOR_CHANGE, CALLBACK_READ_OWNER_NAME);
    }

    /**
     * Sends the current time as 32-bit seconds since the epoch, laid out as [DATE, 0, 0, s0, s1,
     * s2, s3] with the least significant byte first.
     */
    protected static BleDatas writeDate(){

        byte[] array_date;
        byte[] array_date_poscodex;

        array_date = new byte[7];
        array_date_poscodex = new byte[4];

        // The round trip through toBinaryString and parseLong with radix 2 returns the same
        // positive seconds value; putLong writes it big-endian into 8 bytes, and copying from
        // offset 4 keeps the low 32 bits.
        System.arraycopy(ByteBuffer.allocate(8).putLong(Long.parseLong(Long.toBinaryString(new Date().getTime()/1000),2)).array(), 4, array_date_poscodex, 0, 4);

        array_date[0] = DATE;
        array_date[1] = EMPTY;
        array_date[2] = EMPTY;
        // Reversing the bytes gives little-endian order: seconds 0x12345678 become bytes 78 56 34
        // 12 at positions 3 to 6.
        array_date[3] = array_date_poscodex[3];
        array_date[4] = array_date_poscodex[2];
        array_date[5] = array_date_poscodex[1];
        array_date[6] = array_date_poscodex[0];

        return new BleDatas(array_date, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_DATE);
    }

    protected static BleDatas readDate(){
        return new BleDatas(READ_DATE_ARRAY, CHARAC_FA01, READ_TYPE, WAIT_FOR_CHANGE, CALLBACK_READ_DATE);
    }

    /**
     * Overload taking a color index; getColor supplies one table byte per channel, with column 0,
     * 1 or 2 matching R, G and B.
     */
    protected static BleDatas writePeriodColor(int period, int charge, int color, int glow, int intensityMin, int intensityMax){
        return writePeriodColor(period, charge, getColor(color,0), getColor(color,1), getColor(color,2), glow, intensityMin, intensityMax);
    }

    /**
     * Overload taking hex strings; only the first two hex digits of each string become the channel
     * byte, so "ff" gives 0xFF. An empty string throws ArrayIndexOutOfBoundsException and a
     * one-character string throws StringIndexOutOfBoundsException.
     */
    protected static BleDatas writePeriodColor(int period, int charge, String colorR, String colorG, String colorB, int glow, int intensityMin, int intensityMax){
        return writePeriodColor(period, charge, hexStringToByteArray(colorR)[0], hexStringToByteArray(colorG)[0], hexStringToByteArray(colorB)[0], glow, intensityMin, intensityMax);
    }

    private static BleDatas writePeriodColor(int _period, int _charge, byte _colorR, byte _colorG, byte _colorB, int _glow, int _intensityMin, int _intensityMax){

        byte[] array_period_color;

        array_period_color = new byte[9];

        // Layout is [PERIOD, period, charge, R, G, B, min intensity, max intensity, glow], with
        // both intensities scaled from percent by getIntensity.
        array_period_color[0] = PERIOD;
        array_period_color[1] = (byte) _period;
        array_period_color[2] = (byte) _charge;
        array_period_color[3] = _colorR;
        array_period_color[4] = _colorG;
        array_period_color[5] = _colorB;
        array_period_color[6] = getIntensity(_intensityMin);
        array_period_color[7] = getIntensity(_intensityMax);
        // With glowing off, the min byte is overwritten with the max byte so the two intensity
        // bytes match.
        if(_glow == Bubbles.GLOWING_OFF){
            array_period_color[6] = array_period_color[7];
        }
        array_period_color[8] = getGlowing(_glow);

        // Stays -1 when charge is neither 0 nor 1; the request is still built and returned with
        // that id.
        int callBack = -1;

        // The byte cast means only the low 8 bits of charge count: 256 matches PERIOD_COLOR_NORMAL
        // just as 0 does.
        if ((byte) _charge == PERIOD_COLOR_NORMAL) {
            callBack = CALLBACK_WRITE_PERIOD_COLOR_NORMAL;
        } else if ((byte) _charge == PERIOD_COLOR_CHARGE) {
            callBack = CALLBACK_WRITE_PERIOD_COLOR_CHARGE;
        }

        return new BleDatas(array_period_color, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, callBack);
    }

    protected static BleDatas writePeriodNotification(int _period, boolean _activated){

        byte[] array_period_notif;

        array_period_notif = new byte[4];

        // Layout is [PERIOD, period, PERIOD_NOTIFICATION, flag], where flag is 1 when
        // notifications are activated and 0 otherwise.
        array_period_notif[0] = PERIOD;
        array_period_notif[1] = (byte) _period;
        array_period_notif[2] = PERIOD_NOTIFICATION;
        array_period_notif[3] = BYTE_BOOLEAN_FALSE;

        if (_activated)
            array_period_notif[3] = BYTE_BOOLEAN_TRUE;

        return new BleDatas(array_period_notif, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_PERIOD_NOTIFICATION);
    }

    protected static BleDatas writeDefaultPeriod(int _period){

        byte[] array_default_period;

        array_default_period = new byte[4];

        // Layout is [PERIOD_DEFAULT, 0, 0, period]; the period number sits in the last byte.
        array_default_period[0] = PERIOD_DEFAULT;
        array_default_period[1] = EMPTY;
        array_default_period[2] = EMPTY;
        array_default_period[3] = (byte) _period;

        return new BleDatas(array_default_period, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_DEFAULT_PERIOD);
    }

    /**
     * Builds a 19-byte schedule: command, dateEnable, 0, then four 4-byte blocks from
     * getPeriodByteArray at offsets 3, 7, 11 and 15, which fill the array exactly.
     */
    protected static BleDatas writePeriodSchedule(int _dateEnable, int _period1, int start1, int stop1, int _period2, int start2, int stop2, int _period3, int start3, int stop3, int _period4, int start4, int stop4){

        byte[] array_period_schedule;

        array_period_schedule = new byte[19];

        array_period_schedule[0] = PERIOD_SCHEDULE;
        array_period_schedule[1] = (byte) _dateEnable;
        array_period_schedule[2] = EMPTY;
        System.arraycopy(getPeriodByteArray(_period1, start1, stop1), 0, array_period_schedule, 3, 4);
        System.arraycopy(getPeriodByteArray(_period2, start2, stop2), 0, array_period_schedule, 7, 4);
        System.arraycopy(getPeriodByteArray(_period3, start3, stop3), 0, array_period_schedule, 11, 4);
        System.arraycopy(getPeriodByteArray(_period4, start4, stop4), 0, array_period_schedule, 15, 4);

        return new BleDatas(array_period_schedule, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_PERIOD_SCHEDULE);
    }

    /**
     * Color-index overload; see writePeriodColor for how getColor and the hex-string path resolve
     * channel bytes.
     */
    protected static BleDatas writeStandardNotifColor(int _notif, int _color, int _glow, int _intensityMin, int _intensityMax, int _ttl, boolean _readable){
        return  writeStandardNotifColor(_notif, getColor(_color,0), getColor(_color,1), getColor(_color,2), _glow, _intensityMin, _intensityMax, _ttl, _readable);
    }

    protected static BleDatas writeStandardNotifColor(int _notif, String _colorR, String _colorG, String _colorB, int _glow, int _intensityMin, int _intensityMax, int _ttl, boolean _readable){
        return writeStandardNotifColor(_notif, hexStringToByteArray(_colorR)[0], hexStringToByteArray(_colorG)[0], hexStringToByteArray(_colorB)[0], _glow, _intensityMin, _intensityMax, _ttl, _readable);
    }

    private static BleDatas writeStandardNotifColor(int _notif, byte _colorR, byte _colorG, byte _colorB, int _glow, int _intensityMin, int _intensityMax, int _ttl, boolean _readable){

        byte[] array_notif_color;

        array_notif_color = new byte[14];

        // Layout is [command, notif, 0, R, G, B, min, max, glow, 4 TTL bytes, readable], 14 bytes
        // in all.
        array_notif_color[0] = STANDARD_NOTIFICATION_COLOR;
        array_notif_color[1] = (byte) _notif;
        array_notif_color[2] = EMPTY;
        array_notif_color[3] = _colorR;
        array_notif_color[4] = _colorG;
        array_notif_color[5] = _colorB;
        array_notif_color[6] = getIntensity(_intensityMin);
        array_notif_color[7] = getIntensity(_intensityMax);
        if(_glow == Bubbles.GLOWING_OFF){
            array_notif_color[6] = array_notif_color[7];
        }
        array_notif_color[8] = getGlowing(_glow);
        // TTL bytes are written least significant first: ttl 300 (0x12C) gives 2C 01 00 00, and
        // TTL_ENDLESS gives FF in all four.
        array_notif_color[9] = getTTL(_ttl,TTL_0x1);
        array_notif_color[10] = getTTL(_ttl,TTL_0x2);
        array_notif_color[11] = getTTL(_ttl,TTL_0x3);
        array_notif_color[12] = getTTL(_ttl,TTL_0x4);
        array_notif_color[13] = BYTE_BOOLEAN_FALSE;

        if (_readable)
            array_notif_color[13] = BYTE_BOOLEAN_TRUE;

        return new BleDatas(array_notif_color, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_STANDARD_NOTIF_COLOR);
    }

    /**
     * Stores a 16-byte MD5 of the normalized app id at offsets 3 to 18, which fills the 19-byte
     * array exactly.
     */
    protected static BleDatas writeStandardNotifAppID(int _notif, String _appID){

        byte[] array_notif_appid;

        array_notif_appid = new byte[19];

        array_notif_appid[0] = STANDARD_NOTIFICATION_APPID;
        array_notif_appid[1] = (byte) _notif;
        array_notif_appid[2] = EMPTY;
        byte[] array = stringToMD5(_appID);
        // If MD5 is unavailable, stringToMD5 returns an empty array, nothing is copied, and bytes
        // 3 to 18 stay zero.
        System.arraycopy(array, 0, array_notif_appid, 3, array.length);

        return new BleDatas(array_notif_appid, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_STANDARD_NOTIF_APPID);
    }

    /**
     * Takes two bytes by fixed offsets from the end of the address string; for a 17-character
     * colon-separated address these are the third and fourth octets.
     */
    protected static BleDatas writeBeaconMajor(String bleAddress){

        byte[] array_beacon_major = new byte[5];

        array_beacon_major[0] = BEACON;
        array_beacon_major[1] = EMPTY;
        array_beacon_major[2] = BEACON_MAJOR;
        array_beacon_major[3] = hexStringToByteArray(bleAddress.substring(bleAddress.length() - 11, bleAddress.length() - 9))[0];
        array_beacon_major[4] = hexStringToByteArray(bleAddress.substring(bleAddress.length() - 8, bleAddress.length() - 6))[0];

        return new BleDatas(array_beacon_major, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_BEACON_MAJOR);
    }

    protected static BleDatas writeBeaconMinor(String bleAddress){

        byte[] array_beacon_minor = new byte[5];

        array_beacon_minor[0] = BEACON;
        array_beacon_minor[1] = EMPTY;
        array_beacon_minor[2] = BEACON_MINOR;
        // For a 17-character colon-separated address these offsets pick the fifth and sixth
        // octets.
        array_beacon_minor[3] = hexStringToByteArray(bleAddress.substring(bleAddress.length() - 5, bleAddress.length() - 3))[0];
        array_beacon_minor[4] = hexStringToByteArray(bleAddress.substring(bleAddress.length() - 2))[0];

        return new BleDatas(array_beacon_minor, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_BEACON_MINOR);
    }

    /**
     * Fixed payload [BEACON, 0, BEACON_POWER, -54].
     */
    protected static BleDatas writeBeaconPower(){

        byte[] array_beacon_power;

        array_beacon_power = new byte[4];

        array_beacon_power[0] = BEACON;
        array_beacon_power[1] = EMPTY;
        array_beacon_power[2] = BEACON_POWER;
        array_beacon_power[3] = BEACON_POWER_VALUE;

        return new BleDatas(array_beacon_power, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_BEACON_POWER);
    }

    /**
     * Fixed payload [EDDYSTONE, 0, EDDYSTONE_POWER, -13].
     */
    protected static BleDatas writeEddystonePower(){

        byte[] array_eddystone_power;

        array_eddystone_power = new byte[4];

        array_eddystone_power[0] = EDDYSTONE;
        array_eddystone_power[1] = EMPTY;
        array_eddystone_power[2] = EDDYSTONE_POWER;
        array_eddystone_power[3] = EDDYSTONE_POWER_VALUE;

        return new BleDatas(array_eddystone_power, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_EDDYSTONE_POWER);
    }

    protected static BleDatas writeEddystoneNID(){

        byte[] array_eddystone_nid = new byte[13];
        // Removes dashes from Bubbles.BUBBLES_UUID and keeps the first 20 hex digits, which decode
        // to the 10 bytes copied to offsets 3 to 12; a shorter UUID string throws
        // StringIndexOutOfBoundsException.
        byte[] temp = hexStringToByteArray(Bubbles.BUBBLES_UUID.replace("-", "").substring(0, 20));

        array_eddystone_nid[0] = EDDYSTONE;
        array_eddystone_nid[1] = EMPTY;
        array_eddystone_nid[2] = EDDYSTONE_NID;
        System.arraycopy(temp, 0, array_eddystone_nid, 3, 10);

        return new BleDatas(array_eddystone_nid, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_EDDYSTONE_NID);
    }

    /**
     * Uses the same four address bytes as writeBeaconMajor and writeBeaconMinor, with two zero
     * bytes between the pairs at offsets 5 and 6.
     */
    protected static BleDatas writeEddystoneBID(String bleAddress){

        byte[] array_eddystone_bid = new byte[9];
        int bleAddressStringLength = bleAddress.length();

        array_eddystone_bid[0] = EDDYSTONE;
        array_eddystone_bid[1] = EMPTY;
        array_eddystone_bid[2] = EDDYSTONE_BID;
        array_eddystone_bid[3] = hexStringToByteArray(bleAddress.substring(bleAddressStringLength - 11, bleAddressStringLength - 9))[0];
        array_eddystone_bid[4] = hexStringToByteArray(bleAddress.substring(bleAddressStringLength - 8, bleAddressStringLength - 6))[0];
        array_eddystone_bid[5] = EMPTY;
        array_eddystone_bid[6] = EMPTY;
        array_eddystone_bid[7] = hexStringToByteArray(bleAddress.substring(bleAddressStringLength - 5, bleAddressStringLength - 3))[0];
        array_eddystone_bid[8] = hexStringToByteArray(bleAddress.substring(bleAddressStringLength - 2))[0];

        return new BleDatas(array_eddystone_bid, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_EDDYSTONE_BID);
    }

    protected static BleDatas writeEddystonePrefix(String urlString){

        byte[] array_eddystone_prefix = new byte[4];

        array_eddystone_prefix[0] = EDDYSTONE;
        array_eddystone_prefix[1] = EMPTY;
        array_eddystone_prefix[2] = EDDYSTONE_PREFIX;
        array_eddystone_prefix[3] = EDDYSTONE_PREFIX_HTTP_WWW_BYTE;

        if(urlString.startsWith(EDDYSTONE_PREFIX_HTTP_WWW_STRING)) {
            array_eddystone_prefix[3] = EDDYSTONE_PREFIX_HTTP_WWW_BYTE;
        } else if(urlString.startsWith(EDDYSTONE_PREFIX_HTTPS_WWW_STRING)) {
            array_eddystone_prefix[3] = EDDYSTONE_PREFIX_HTTPS_WWW_BYTE;
        } else if(urlString.startsWith(EDDYSTONE_PREFIX_HTTP_STRING)) {
            array_eddystone_prefix[3] = EDDYSTONE_PREFIX_HTTP_BYTE;
        } else if(urlString.startsWith(EDDYSTONE_PREFIX_HTTPS_STRING)) {
            array_eddystone_prefix[3] = EDDYSTONE_PREFIX_HTTPS_BYTE;
        }

        return new BleDatas(array_eddystone_prefix, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_EDDYSTONE_PREFIX);
    }

    /**
     * Strips the same prefixes as writeEddystonePrefix, then sends the rest of the URL as raw
     * character bytes after a 3-byte header, trimmed to the bytes actually used.
     */
    protected static BleDatas writeEddystoneURL(String urlString){

        byte[] array_eddystone_url = new byte[20];
        int size = 3;
        String hexUrlString;
        String tempUrl;

        array_eddystone_url[0] = EDDYSTONE;
        array_eddystone_url[1] = EMPTY;
        array_eddystone_url[2] = EDDYSTONE_URL;

        if(urlString.startsWith(EDDYSTONE_PREFIX_HTTP_WWW_STRING)) {
            urlString = urlString.substring(EDDYSTONE_PREFIX_HTTP_WWW_STRING.length());
        } else if(urlString.startsWith(EDDYSTONE_PREFIX_HTTPS_WWW_STRING)) {
            urlString = urlString.substring(EDDYSTONE_PREFIX_HTTPS_WWW_STRING.length());
        } else if(urlString.startsWith(EDDYSTONE_PREFIX_HTTP_STRING)) {
            urlString = urlString.substring(EDDYSTONE_PREFIX_HTTP_STRING.length());
        } else if(urlString.startsWith(EDDYSTONE_PREFIX_HTTPS_STRING)) {
            urlString = urlString.substring(EDDYSTONE_PREFIX_HTTPS_STRING.length());
        }

        // Each character must encode to exactly two hex digits (code points 0x10 to 0xFF) for the
        // pairs below to stay aligned with characters.
        hexUrlString = asciiStringToHexString(urlString);

        tempUrl = hexUrlString;

        // Decodes two hex digits per step: "abc" becomes "616263" and then bytes 61 62 63, leaving
        // size 6. The buffer holds 17 URL bytes at most, and an 18th throws
        // ArrayIndexOutOfBoundsException.
        while(tempUrl.length()>=2){
            array_eddystone_url[size] = hexStringToByteArray(tempUrl.substring(0,2))[0];
            tempUrl = tempUrl.substring(2, tempUrl.length());
            size++;
        }

        byte[] array_eddystone_url_final = new byte[size];
        System.arraycopy(array_eddystone_url, 0, array_eddystone_url_final, 0, array_eddystone_url_final.length);

        return new BleDatas(array_eddystone_url_final, CHARAC_FA01, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_EDDYSTONE_URL);
    }

    /**
     * Builds a 19-byte FA03 payload: PIN as two little-endian bytes, the OS version byte, then a
     * 16-byte zero-padded name of at most 15 characters.
     */
    protected static BleDatas writeOwnerName(String ownerName, String pin, int versionOS){

        // The PIN is parsed as decimal, so a non-numeric string throws NumberFormatException.
        int pinInt = Integer.valueOf(pin);
        String pinString = Integer.toHexString(pinInt);

        // The three checks cascade to pad to four hex digits: PIN 5 is below all three limits and
        // becomes "0005", while 1234 becomes "04d2".
        if(pinInt < 16*16*16) {
            pinString = "0" + pinString;
        }

        if(pinInt < 16*16) {
            pinString = "0" + pinString;
        }

        if(pinInt < 16) {
            pinString = "0" + pinString;
        }

        byte[] array_pin = hexStringToByteArray(pinString);

        // Swaps to little-endian: "04d2" decodes to 04 D2 and is stored as D2 04. Above 65535 the
        // hex string is longer than four digits and only its first two bytes are kept.
        array_pin = new byte[]{array_pin[1], array_pin[0]};

        ownerName = asciiStringToHexString(ownerName);

        byte[] array_owner_name = new byte[16];

        for (int i = 0 ; i < 16 ; i++) {
            array_owner_name[i] = EMPTY;
        }

        int length = ownerName.length();

        // Caps the name at 30 hex digits, which is 15 characters, so byte 15 of the name field
        // always stays zero.
        if(length > 30) {
            length = 30;
        }

        length /= 2;

        System.arraycopy(hexStringToByteArray(ownerName), 0, array_owner_name, 0, length);

        array_owner_name[15] = EMPTY;

        byte[] array_final = new byte[19];

        array_final[0] = array_pin[0];
        array_final[1] = array_pin[1];
        array_final[2] = (byte) versionOS;

        System.arraycopy(array_owner_name, 0, array_final, 3, 16);

        return new BleDatas(array_final, CHARAC_FA03, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_OWNER_NAME);
    }

    /**
     * Reads carry no payload, so the array is null.
     */
    protected static BleDatas readIfOwner(){
        return new BleDatas(null, CHARAC_FA03, READ_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_READ_IF_OWNER);
    }

    protected static BleDatas sendStandardNotif(boolean _active, String appID){

        // Returns null for an app id that NotifHandler.packagesContains rejects, so callers must
        // handle a null request.
        if (!NotifHandler.packagesContains(appID))
            return null;

        byte[] array_data;

        // Layout is [active flag, 16-byte MD5 of the app id], 17 bytes in all.
        array_data = new byte[17];

        if (_active) {
            array_data[0] = BYTE_BOOLEAN_TRUE;
        } else {
            array_data[0] = BYTE_BOOLEAN_FALSE;
        }

        byte[] appID_array = stringToMD5(appID);

        // stringToMD5 returns an empty array rather than null on failure, so in that case bytes 1
        // to 16 stay zero.
        if (appID_array != null) {
            System.arraycopy(appID_array, 0, array_data, 1, appID_array.length);
        }

        return new BleDatas(array_data, CHARAC_FA04, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_SEND_STANDARD_NOTIF);
    }

    protected static BleDatas sendCustomNotif(int color, int glow, int intensityMin, int intensityMax, int timestamp, boolean permanent){
        return sendCustomNotif(getColor(color,0), getColor(color,1), getColor(color,2), glow, intensityMin, intensityMax, timestamp, permanent);
    }

    protected static BleDatas sendCustomNotif(String colorR, String colorG, String colorB, int glow, int intensityMin, int intensityMax, int timestamp, boolean permanent){
        return sendCustomNotif(hexStringToByteArray(colorR)[0], hexStringToByteArray(colorG)[0], hexStringToByteArray(colorB)[0], glow, intensityMin, intensityMax, timestamp, permanent);
    }

    /**
     * Layout is [ACTIVATE_CUSTOM_NOTIFICATION, R, G, B, min, max, glow, 4 duration bytes least
     * significant first, permanent]. The timestamp goes through getTTL, so TTL_ENDLESS produces FF
     * bytes here.
     */
    protected static BleDatas sendCustomNotif(byte _colorR, byte _colorG, byte _colorB, int _glow, int _intensityMin, int _intensityMax, int _timestamp, boolean _permanent){

        byte[] array_color;

        array_color = new byte[12];

        array_color[0] = ACTIVATE_CUSTOM_NOTIFICATION;
        array_color[1] = _colorR;
        array_color[2] = _colorG;
        array_color[3] = _colorB;
        array_color[4] = getIntensity(_intensityMin);
        array_color[5] = getIntensity(_intensityMax);
        if(_glow == Bubbles.GLOWING_OFF){
            array_color[4] = array_color[5];
        }
        array_color[6] = getGlowing(_glow);
        array_color[7] = getTTL(_timestamp,TTL_0x1);
        array_color[8] = getTTL(_timestamp,TTL_0x2);
        array_color[9] = getTTL(_timestamp,TTL_0x3);
        array_color[10] = getTTL(_timestamp,TTL_0x4);
        array_color[11] = BYTE_BOOLEAN_FALSE;

        if (_permanent)
            array_color[11] = BYTE_BOOLEAN_TRUE;

        return new BleDatas(array_color, CHARAC_FA04, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_SEND_CUSTOM_NOTIF);
    }

    protected static BleDatas writeIfNotif(int _color, int _glow, int _intensityMin, int _intensityMax, int _timestamp, int _ttl){
        return writeIfNotif(getColor(_color,0), getColor(_color,1), getColor(_color,2), _glow, _intensityMin, _intensityMax, _timestamp, _ttl);
    }

    protected static BleDatas writeIfNotif(String _colorR, String _colorG, String _colorB, int _glow, int _intensityMin, int _intensityMax, int _timestamp, int _ttl){
        return writeIfNotif(hexStringToByteArray(_colorR)[0], hexStringToByteArray(_colorG)[0], hexStringToByteArray(_colorB)[0], _glow, _intensityMin, _intensityMax, _timestamp, _ttl);
    }

    /**
     * The FA05 payload has no command byte: colors fill bytes 0 to 2, intensities 3 and 4, glow 5,
     * timestamp 6 to 9 and TTL 10 to 13, each 4-byte value least significant first.
     */
    private static BleDatas writeIfNotif(byte _colorR, byte _colorG, byte _colorB, int _glow, int _intensityMin, int _intensityMax, int _timestamp, int _ttl){

        byte[] array_notif_if;

        array_notif_if = new byte[14];

        array_notif_if[0] = _colorR;
        array_notif_if[1] = _colorG;
        array_notif_if[2] = _colorB;
        array_notif_if[3] = getIntensity(_intensityMin);
        array_notif_if[4] = getIntensity(_intensityMax);
        if(_glow == Bubbles.GLOWING_OFF){
            array_notif_if[3] = array_notif_if[4];
        }
        array_notif_if[5] = getGlowing(_glow);
        // A timestamp equal to Bubbles.TIMESTAMP_NOW yields 00 in all four bytes.
        array_notif_if[6] = getTimestamp(_timestamp,TIMESTAMP_0x1);
        array_notif_if[7] = getTimestamp(_timestamp,TIMESTAMP_0x2);
        array_notif_if[8] = getTimestamp(_timestamp,TIMESTAMP_0x3);
        array_notif_if[9] = getTimestamp(_timestamp,TIMESTAMP_0x4);
        array_notif_if[10] = getTTL(_ttl,TTL_0x1);
        array_notif_if[11] = getTTL(_ttl,TTL_0x2);
        array_notif_if[12] = getTTL(_ttl,TTL_0x3);
        array_notif_if[13] = getTTL(_ttl,TTL_0x4);

        return new BleDatas(array_notif_if, CHARAC_FA05, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_WRITE_IF_NOTIF);
    }

    /**
     * A single 0 byte written to FA06; deleteStats writes a single 1 byte to the same
     * characteristic.
     */
    protected static BleDatas closeStatsFile(){

        byte[] array_ask_datas_close_file;

        array_ask_datas_close_file = new byte[1];

        array_ask_datas_close_file[0] = EMPTY;

        return new BleDatas(array_ask_datas_close_file, CHARAC_FA06, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_CLOSE_STATS_FILE);
    }

    /**
     * Reads carry no payload, so the array is null.
     */
    protected static BleDatas readStats(){
        return new BleDatas(null, CHARAC_FA06, READ_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_READ_STATS);
    }

    protected static BleDatas deleteStats(){

        byte[] array_delete_stats_file;

        array_delete_stats_file = new byte[1];

        array_delete_stats_file[0] = (byte) 0x1;

        return new BleDatas(array_delete_stats_file, CHARAC_FA06, WRITE_TYPE, DONT_WAIT_FOR_CHANGE, CALLBACK_DELETE_STATS);
    }

//----------------------------------------------------------------------------------------------------------------------------------
// FUNCTIONS...
//----------------------------------------------------------------------------------------------------------------------------------

    protected static byte[] getPeriodByteArray(int _period, int _start, int _stop) {

        ML.e("binary","period : " + _period + " | start : " + _start + " | end : " + _stop);

        int start = _start;
        int stop = _stop;

        // A value of -1 for start or stop is sent as 0.
        if (start == -1) {
            start = 0;
        }

        if (stop == -1) {
            stop = 0;
        }

        // Values wider than 3 or 11 bits are not truncated; they lengthen the string and shift
        // every later field.
        String period_binary = Integer.toBinaryString(_period);
        String start_binary = Integer.toBinaryString(start);
        String stop_binary = Integer.toBinaryString(stop);

        while(period_binary.length() < 3) {
            period_binary = "0" + period_binary;
        }

        while(start_binary.length() < 11) {
            start_binary = "0" + start_binary;
        }

        while(stop_binary.length() < 11) {
            stop_binary = "0" + stop_binary;
        }

        ML.e("binary","period : "+period_binary + " | start : " + start_binary + " | end : " + stop_binary);

        // Example: period 1, start 60, stop 120 gives "001" + "00000111100" + "00001111000" +
        // "0000000", which is 0x20F03C00.
        String binary = period_binary + start_binary + stop_binary + "0000000";

        ML.e("binary","binary : ["+binary+"]");

        byte[] array_temp = new byte[4];
        byte[] array = new byte[4];

        // putLong writes the value big-endian into 8 bytes, and offset 4 keeps the low 32 bits: 20
        // F0 3C 00 for the example.
        System.arraycopy(ByteBuffer.allocate(8).putLong(Long.parseLong(binary,2)).array(), 4, array_temp, 0, 4);

        ML.e("binary","binary : ["+byteArrayToHexString(array_temp)+"]");

        ML.e("binary","##########################################");

        // Reverses to little-endian, so the example is returned as 00 3C F0 20.
        array[3] = array_temp[0];
        array[2] = array_temp[1];
        array[1] = array_temp[2];
        array[0] = array_temp[3];

        return new byte[] { array[0], array[1], array[2], array[3] };
    }

    /**
     * Returns two uppercase hex digits per byte, or null for null input.
     */
    protected static String byteArrayToHexString(byte[] bytes){

        if (bytes == null)
            return null;

        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for(int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension: byte 0xCA becomes 202 and prints as "CA".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Decodes pairs of hex digits. An odd length throws StringIndexOutOfBoundsException on the
     * last character, and a non-hex character makes Character.digit return -1, which gives a wrong
     * byte without any exception.
     */
    protected static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Appends each character's code in hex without zero padding: 'A' gives "41", but a character
     * below 0x10 gives one digit and one above 0xFF gives three or more.
     */
    protected static String asciiStringToHexString(String asciiValue) {

        char[] chars = asciiValue.toCharArray();
        StringBuilder hexValue = new StringBuilder();

        for (char aChar : chars) {
            hexValue.append(Integer.toHexString((int) aChar));
        }

        return hexValue.toString();
    }

    /**
     * Reverses asciiStringToHexString for two-digit codes; an odd-length string throws
     * StringIndexOutOfBoundsException on the last substring.
     */
    protected static String hexStringToAsciiString(String hexValue) {
        StringBuilder asciiValue = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2) {
            asciiValue.append((char)Integer.parseInt(hexValue.substring(i, i + 2), 16));
        }
        return asciiValue.toString();
    }

    /**
     * Lower-cases, trims and removes every tab, newline and space before hashing, so "Com.Foo App"
     * and "com.fooapp" give the same 16-byte digest.
     */
    protected static byte[] stringToMD5(String str){

        str = str.toLowerCase().trim();
        str = str.replaceAll("\\t","");
        str = str.replaceAll("\\n","");
        str = str.replaceAll(" ","");

        byte[] bytesOfMessage = new byte[0];

        MessageDigest md = null;

        try {
            bytesOfMessage = str.getBytes("UTF-8");
            md = MessageDigest.getInstance("MD5");
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Returns an empty array instead of throwing when MD5 is unavailable.
        return md != null ? md.digest(bytesOfMessage) : new byte[0];
    }

    /**
     * Hashes the bytes as given, with no normalization; returns an empty array when MD5 is
     * unavailable.
     */
    protected static byte[] byteArrayToMD5(byte[] bytesOfMessage){

        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md != null ? md.digest(bytesOfMessage) : new byte[0];
    }

    /**
     * Splits the stored list on the literal PARSING_KEY (Pattern.quote stops it from being read as
     * a regex) and tests for an exact match with the selected device's address. Null input throws
     * NullPointerException.
     */
    protected static boolean isOwnerOfCurrentSelectedBubble(String sharedPreferencesAddresses) {
        for (String sharedPreferencesAddress : sharedPreferencesAddresses.split(Pattern.quote(Bubbles.PARSING_KEY))) {
            if (sharedPreferencesAddress.equals(Bubbles.instance.scanHandler.address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the owned-address list without duplicates: the first address is stored alone, and
     * later ones are appended after PARSING_KEY only if they are not already present.
     */
    protected static void addOwnershipOfCurrentBubble() {

        SharedPreferences sp = Bubbles.instance.ctx.getSharedPreferences(Bubbles.BUBBLES_SDK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String addresses = sp.getString(Bubbles.BUBBLES_OWNER_MAC_ADDRESSES, null);

        if (addresses == null) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            sp.edit().putString(Bubbles.BUBBLES_OWNER_MAC_ADDRESSES, Bubbles.instance.scanHandler.address).apply();
        } else if (!isOwnerOfCurrentSelectedBubble(addresses)) {
            sp.edit().putString(Bubbles.BUBBLES_OWNER_MAC_ADDRESSES, addresses+Bubbles.PARSING_KEY+Bubbles.instance.scanHandler.address).apply();
        }
    }

    /**
     * Null-safe: returns false when nothing is stored, otherwise true as soon as any stored
     * address equals any scanned address.
     */
    protected static boolean isOwnerOfCurrentAroundBubbles(String sharedPreferencesAddresses) {
        if (sharedPreferencesAddresses != null) {
            for (String sharedPreferencesAddress : sharedPreferencesAddresses.split(Pattern.quote(Bubbles.PARSING_KEY))) {
                for (String scanAddress : Bubbles.instance.scanHandler.addresses) {
                    if (sharedPreferencesAddress.equals(scanAddress)) {
                        return true; // this Phone is the owner of at least one BLE around
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the table on every call and returns the byte at row input (0 to 22) and column
     * output (0 to 2, matching R, G, B).
     */
    protected static byte getColor(int input, int output) {

        byte[][] array_color = new byte[NB_COLORS][3];

        array_color[0][0] = (byte) 0x00; array_color[0][1] = (byte) 0x00; array_color[0][2] = (byte) 0x00;
        array_color[1][0] = (byte) 0xdd; array_color[1][1] = (byte) 0xff; array_color[1][2] = (byte) 0xbb;
        array_color[2][0] = (byte) 0xff; array_color[2][1] = (byte) 0x00; array_color[2][2] = (byte) 0x00;
        array_color[3][0] = (byte) 0xff; array_color[3][1] = (byte) 0x89; array_color[3][2] = (byte) 0x00;
        array_color[4][0] = (byte) 0xff; array_color[4][1] = (byte) 0xa9; array_color[4][2] = (byte) 0x00;
        array_color[5][0] = (byte) 0xff; array_color[5][1] = (byte) 0xc9; array_color[5][2] = (byte) 0x00;
        array_color[6][0] = (byte) 0xff; array_color[6][1] = (byte) 0xd9; array_color[6][2] = (byte) 0x00;
        array_color[7][0] = (byte) 0xff; array_color[7][1] = (byte) 0xff; array_color[7][2] = (byte) 0x00;
        array_color[8][0] = (byte) 0xc6; array_color[8][1] = (byte) 0xff; array_color[8][2] = (byte) 0x00;
        array_color[9][0] = (byte) 0xaa; array_color[9][1] = (byte) 0xff; array_color[9][2] = (byte) 0x00;
        array_color[10][0] = (byte) 0x00; array_color[10][1] = (byte) 0xff; array_color[10][2] = (byte) 0x00;
        array_color[11][0] = (byte) 0x00; array_color[11][1] = (byte) 0xff; array_color[11][2] = (byte) 0x55;
        array_color[12][0] = (byte) 0x00; array_color[12][1] = (byte) 0xff; array_color[12][2] = (byte) 0x7f;
        array_color[13][0] = (byte) 0x00; array_color[13][1] = (byte) 0xff; array_color[13][2] = (byte) 0x9f;
        array_color[14][0] = (byte) 0x00; array_color[14][1] = (byte) 0xff; array_color[14][2] = (byte) 0xbf;
        array_color[15][0] = (byte) 0x00; array_color[15][1] = (byte) 0xff; array_color[15][2] = (byte) 0xdf;
        array_color[16][0] = (byte) 0x00; array_color[16][1] = (byte) 0xaa; array_color[16][2] = (byte) 0xff;
        array_color[17][0] = (byte) 0x00; array_color[17][1] = (byte) 0x00; array_color[17][2] = (byte) 0xff;
        array_color[18][0] = (byte) 0xaa; array_color[18][1] = (byte) 0x00; array_color[18][2] = (byte) 0xff;
        array_color[19][0] = (byte) 0xc6; array_color[19][1] = (byte) 0x00; array_color[19][2] = (byte) 0xff;
        array_color[20][0] = (byte) 0xe3; array_color[20][1] = (byte) 0x00; array_color[20][2] = (byte) 0xff;
        array_color[21][0] = (byte) 0xff; array_color[21][1] = (byte) 0x00; array_color[21][2] = (byte) 0x8e;
        array_color[22][0] = (byte) 0xff; array_color[22][1] = (byte) 0x00; array_color[22][2] = (byte) 0x55;

        return array_color[input][output];
    }

    /**
     * Scales a percentage to 0 to 255 with integer division: 100 gives 255 and 50 gives 127.
     * Values above 100 wrap in the byte cast, so 120 gives 306 and then 50.
     */
    protected static byte getIntensity(int intensity) {
        return (byte) ((intensity*255)/100);
    }

    /**
     * Maps glow index 0 to 3 onto byte codes 0, 1, 2 and 4.
     */
    protected static byte getGlowing(int glowing) {

        byte[] array_glowing = new byte[NB_GLOWS];

        array_glowing[0] = (byte) 0;
        array_glowing[1] = (byte) 1;
        array_glowing[2] = (byte) 2;
        array_glowing[3] = (byte) 4;

        return array_glowing[glowing];
    }

    /**
     * Left-pads the hex form to 8 digits, decodes it to 4 big-endian bytes and returns the one at
     * index numero. A negative timestamp already has 8 hex digits and passes through as its
     * two's-complement bytes.
     */
    protected static byte getTimestamp(int timestamp, int numero){

        if(timestamp == Bubbles.TIMESTAMP_NOW) {
            return 0x00;
        } else {

            String hexString = Integer.toHexString(timestamp);

            while(hexString.length()<8) {
                hexString = "0" + hexString;
            }

            byte[] temp = hexStringToByteArray(hexString);

            return temp[numero];
        }
    }

    /**
     * Works like getTimestamp, except that TTL_ENDLESS returns 0xFF for every byte position
     * instead of 0.
     */
    protected static byte getTTL(int ttl, int numero){

        if(ttl == Bubbles.TTL_ENDLESS) {
            return (byte) 0xff;
        } else {

            String hexString = Integer.toHexString(ttl);

            while(hexString.length()<8) {
                hexString = "0" + hexString;
            }

            byte[] temp = hexStringToByteArray(hexString);

            return temp[numero];
        }
    }
}
