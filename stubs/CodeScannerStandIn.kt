// A stand-in for the code scanner that Play services opens with the phone's camera, which the JVM
// under Robolectric doesn't have: a shadow of GmsBarcodeScanning (named in robolectric.properties,
// so in place for the start and the tests alike) whose scanner looks at the browser's sign-in page,
// the stand-in's /qr/new at the address given to install(), and reads the code that page shows.
// The app's scanWebSignInCode stays as on a device.
package com.talvevia.stub

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import java.net.URL
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
object CodeScannerStandIn {
    @Volatile private var page: String? = null

    /** Points the camera at the sign-in page of the stand-in at [base]. */
    fun install(base: String) { page = "$base/qr/new" }

    @JvmStatic @Implementation
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun getOptionalFeatures() = emptyArray<Feature>()
        override fun startScan(): Task<Barcode> = Tasks.call(Executor { it.run() }) { qr(JSONObject(URL(page).readText()).getString("qr")) }
    }

    /** A QR code that reads [text]. */
    private fun qr(text: String) = Barcode(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
        when (m.name) { "getRawValue", "getDisplayValue" -> text; "getFormat" -> Barcode.FORMAT_QR_CODE; "getValueType" -> Barcode.TYPE_TEXT; else -> null }
    } as BarcodeSource)
}
