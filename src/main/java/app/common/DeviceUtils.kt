/*
 * Builds a device identifier and reads install metadata. deviceId joins up to four sources, each
 * followed by a "|": a UUID derived from Build fields, the ANDROID_ID setting, the telephony
 * device ID and the hardware serial. It returns the uppercase hex SHA-1 of that string. imei and
 * serial give null without READ_PHONE_STATE, so the same device can produce a different digest
 * before and after that permission is granted. deviceId catches its own failures and returns
 * "unknown" instead of throwing.
 */
package app.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.experimental.and

object DeviceUtils {

    /**
     * The channel the manifest names in its UMENG_CHANNEL meta-data; empty when it names none.
     */
    fun getChannel(context: Context): String {
        // GET_META_DATA is needed for metaData to be filled in; without it the bundle is null and
        // the result is empty.
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("UMENG_CHANNEL").orEmpty()
    }

    fun androidId(context: Context): String? {
        return try {
            // Any exception is printed and turned into an empty string, which deviceId skips just
            // as it skips null.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun deviceUuid(): String {
        // Build fields are fixed for the running system image, so repeated calls build the same
        // string and the same UUID.
        val deviceId = "300012" +
                Build.BOARD +
                Build.BRAND +
                Build.DEVICE +
                Build.HARDWARE +
                Build.ID +
                Build.MODEL +
                Build.PRODUCT +
                Build.SERIAL

        // Both halves of the UUID are 32-bit String hash codes widened to Long, so a negative hash
        // sign-extends; for example a hash of -1 becomes 0xFFFFFFFFFFFFFFFF in the high half.
        val uuid = UUID(deviceId.hashCode().toLong(), Build.SERIAL.hashCode().toLong())
        return uuid.toString()
    }

    fun deviceId(mContext: Context): String {
        try {
            val deviceIdBuilder = StringBuilder()

            val uuid = deviceUuid()
            // UUID.toString always gives 36 characters, so this branch always runs and the builder
            // is never empty afterwards.
            if (uuid.isNotEmpty()) {
                deviceIdBuilder.append(uuid)
                deviceIdBuilder.append("|")
            }

            // Each present source is appended with a trailing "|"; for example uuid U and android
            // id A, with no IMEI and no serial, give "U|A|" as the hashed input.
            val androidId = androidId(mContext)
            if (!androidId.isNullOrEmpty()) {
                deviceIdBuilder.append(androidId)
                deviceIdBuilder.append("|")
            }

            val imei = imei(mContext)
            if (!imei.isNullOrEmpty()) {
                deviceIdBuilder.append(imei)
                deviceIdBuilder.append("|")
            }

            val serial = serial(mContext)
            if (!serial.isNullOrEmpty()) {
                deviceIdBuilder.append(serial)
                deviceIdBuilder.append("|")
            }

            if (deviceIdBuilder.isNotEmpty()) {
                try {
                    val deviceIdStr = deviceIdBuilder.toString()
                    val shaHash = toHex(sha1(deviceIdStr))
                    // If sha1 fails it returns an empty array, toHex turns that into an empty
                    // string, and control falls through to "unknown".
                    if (!shaHash.isNullOrEmpty()) {
                        return shaHash
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "unknown"
    }

    fun imei(context: Context): String? {
        try {
            // The cast throws if the service is missing, and the catch then turns that into null.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val hasPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
            // The device ID is read only when the permission is granted; otherwise the method
            // returns null.
            if (hasPermission) {
                return tm.deviceId
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun serial(context: Context): String? {
        try {
            // Build.getSerial exists only from API 26, so older versions skip straight to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
                return if (hasPermission) {
                    Build.getSerial()
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun sha1(input: String): ByteArray {
        return try {
            // Any failure, such as an unavailable algorithm, yields an empty array instead of an
            // exception.
            val digest = MessageDigest.getInstance("SHA1")
            digest.reset()
            val bytes = input.toByteArray(Charset.forName("UTF-8"))
            digest.update(bytes)
            digest.digest()
        } catch (e: Exception) {
            "".toByteArray()
        }
    }

    fun toHex(bytes: ByteArray?): String? {
        if (bytes == null) return null
        val sb = StringBuilder()
        var idx = 0
        while (idx <= bytes.size - 1) {
            val signed = bytes[idx]
            // Masking to 0–255 and padding to two digits turns 0x0A into "0A" and -1 into "FF", so
            // the output is twice as long as the input.
            val unsigned = signed.toInt() and 0xFF
            var hex = Integer.toHexString(unsigned)
            if (hex.length == 1) {
                sb.append("0")
            }
            sb.append(hex)
            idx++
        }
        // Uppercasing with a fixed locale keeps the hex letters independent of the device's
        // default locale.
        return sb.toString().uppercase(Locale.CHINA)
    }
}
