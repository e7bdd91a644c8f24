package com.talvevia.link

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/** The link to the companion helper app (com.talvevia.helper): is it there, is it ours, and how to set it up. */
object Link {
    private const val HELPER = "com.talvevia.helper"

    fun installed(ctx: Context, pkg: String): Boolean =
        runCatching { ctx.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    /** Trusted only when [pkg] is signed with this app's own certificate. */
    fun trusted(ctx: Context, pkg: String): Boolean =
        ctx.packageManager.checkSignatures(ctx.packageName, pkg) == PackageManager.SIGNATURE_MATCH

    /** Opens the helper so the user can finish its setup; null while it isn't installed. */
    fun helperSetupIntent(ctx: Context): Intent? = ctx.packageManager.getLaunchIntentForPackage(HELPER)
}
