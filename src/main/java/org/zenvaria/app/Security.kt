package org.zenvaria.app

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

/** Root and re-signing checks; MainActivity only shows a warning for them. */
object Security {
    /** Where su binaries and Superuser apps usually sit. */
    @JvmField
    var paths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/vendor/bin/su", "/system/app/Superuser.apk", "/system/app/SuperSU.apk",
    )

    /** SHA-256 (hex) of the release signing certificate; empty while it is not known. */
    @JvmField
    var certSha256 = ""

    fun isRooted(): Boolean = Build.TAGS?.contains("test-keys") == true || paths.any { File(it).exists() }

    /** True when a known certificate is set and the app is signed by another one. */
    fun isTampered(ctx: Context): Boolean {
        if (certSha256.isEmpty()) return false
        val sigs = runCatching { signatures(ctx) }.getOrNull()
        if (sigs.isNullOrEmpty()) return false
        return sigs.none { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }.equals(certSha256, true)
        }
    }

    @Suppress("DEPRECATION")
    private fun signatures(ctx: Context): Array<Signature>? {
        val pm = ctx.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        else pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
    }
}
