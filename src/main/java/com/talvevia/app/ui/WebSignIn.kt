package com.talvevia.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.talvevia.app.data.Api
import kotlinx.coroutines.delay

/** Opens the ML Kit code scanner from Google Play services for a QR code and passes
    the raw text it read to [onResult]; a failure to start is reported through [onError]. */
fun scanWebSignInCode(context: Context, onResult: (String) -> Unit, onError: (String) -> Unit) {
    // Only QR codes are decoded, so other barcode formats in view are ignored.
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .enableAutoZoom()
        .build()
    GmsBarcodeScanning.getClient(context, options)
        .startScan()
        .addOnSuccessListener { barcode -> barcode.rawValue?.let(onResult) }
        .addOnFailureListener { e ->
            // If Play services can't start its scanner, say something rather than
            // silently doing nothing.
            onError("Couldn't open the QR scanner. Check Google Play services is up to date, then try again.${e.message?.let { " ($it)" }.orEmpty()}")
        }
}

/** Asks the user to approve or decline a web sign-in request, showing the requesting
    browser and the IP address it comes from. Tapping outside doesn't close it; a back
    press or the Decline button declines. */
@Composable
fun WebSignInDialog(req: Api.WebSignIn, onApprove: () -> Unit, onDecline: () -> Unit, onTimeout: () -> Unit) {
    // Counts down from `req.expiresIn` once a second so the dialog shows the time left.
    var left by remember(req.qr) { mutableIntStateOf(req.expiresIn) }
    // Keyed on req.qr, as the remember above is, so a new request resets the count and restarts
    // the countdown. If expiresIn is 0 or negative, the loop is skipped and onTimeout fires at
    // once.
    LaunchedEffect(req.qr) {
        while (left > 0) {
            delay(1_000)
            // With expiresIn = 60, this runs 60 times, so onTimeout fires after about 60 seconds.
            // The delays add up and can run slightly longer than that.
            left -= 1
        }
        // This is reached only if the effect is still running. Once the dialog leaves composition,
        // for example after Approve or Decline, the delay is cancelled and onTimeout is never
        // called.
        onTimeout() // ran out before a decision was made
    }
    // A back press goes through onDismissRequest, so it counts as a decline rather than just
    // closing the dialog.
    AlertDialog(
        onDismissRequest = onDecline,
        properties = DialogProperties(dismissOnClickOutside = false),
        containerColor = Palette.white,
        shape = cardShape,
        modifier = Modifier.testTag("web_signin_dialog"),
        icon = { Text("🖥️", style = MaterialTheme.typography.headlineSmall) },
        title = { Text("Sign in to Talvevia?", style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    req.browser,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.testTag("web_signin_browser"),
                )
                // A blank IP drops this whole line rather than showing an empty "IP address "
                // label.
                if (req.ip.isNotBlank()) Text("IP address ${req.ip}", style = MaterialTheme.typography.bodyMedium, color = Palette.muted)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(cardShape)
                        .background(Palette.repeatSoft)
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Rounded.WarningAmber, null, Modifier.size(18.dp), tint = Palette.repeat)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Approve only if you're at this computer and just opened TalveVia on it yourself. If someone sent you this code, tap Decline: it would give them your account.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Palette.ink,
                    )
                }
                Text("This request ends in ${left}s.", style = MaterialTheme.typography.bodySmall, color = Palette.faint)
            }
        },
        confirmButton = {
            TextButton(onClick = onApprove, modifier = Modifier.testTag("web_signin_approve")) { Text("Approve this sign-in") }
        },
        dismissButton = {
            TextButton(onClick = onDecline, modifier = Modifier.testTag("web_signin_decline")) { Text("Decline") }
        },
    )
}
