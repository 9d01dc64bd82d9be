/*
 * Shows a full-screen receipt preview: the receipt page is loaded in a WebView with a staff flag
 * added to its URL, and below it sits a block of action tiles. ReceiptScreen lays out the header,
 * BonWebView and tiles. Two boolean states open either the guest QR dialog or CustomerDialog. The
 * QR dialog renders the unmodified bonUrl through qrBitmap and QrImage. CustomerDialog collects
 * recipient and hospitality fields and passes them to customerDialogSave together with an open
 * callback. Printing and saving run in coroutines from rememberCoroutineScope, which are cancelled
 * when their composable leaves composition.
 */
package de.quarerix.kasse

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.launch

// Beleg-Vorschau als Kasse-Version (?kasse=1).

fun qrBitmap(text: String): ImageBitmap? = try {
    // Width and height 0 make ZXing render at the code's own size, one pixel per module plus the
    // margin. For example, a 21-module code with margin 2 gives a 25×25 matrix. Scaling up is left
    // to the Image.
    val m = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, 0, 0,
        mapOf(
            EncodeHintType.MARGIN to 2,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
    )
    val w = m.width
    val h = m.height
    // The pixels are stored row-major, so a 25×25 matrix fills 625 ints and pixel (x, y) sits at y
    // * w + x.
    val pixels = IntArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
        // schwarz (ARGB) für gesetzte Module, sonst weiß
        pixels[y * w + x] = if (m[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // If encoding fails, for example because the text is too long for a QR code, the catch returns
    // null instead of a bitmap.
    Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
} catch (_: Exception) { null }

@Composable
fun QrImage(text: String, modifier: Modifier) {
    // Keyed on text, so the encoding runs again only when the text changes, not on every
    // recomposition.
    val bmp = remember(text) { qrBitmap(text) }
    // When qrBitmap returned null, nothing is drawn and the surrounding layout keeps its size.
    if (bmp != null) {
        // FilterQuality.None scales the tiny module bitmap with nearest-neighbour sampling, so
        // module edges stay sharp at 280 dp instead of blurring.
        Image(
            bmp, contentDescription = null, modifier = modifier.background(Color.White),
            filterQuality = FilterQuality.None,
        )
    }
}

/**
 * Picks the separator from whether a query already exists: "/bon/7" becomes "/bon/7?kasse=1" and
 * "/bon/7?t=a" becomes "/bon/7?t=a&kasse=1".
 */
fun staffBonUrl(u: String): String =
    u + (if (u.contains("?")) "&" else "?") + "kasse=1"

// Beleg-Vorschau als Vollbild-Overlay: Web-Beleg oben (?kasse=1),
// darunter ein Button-Block. Breit: alle Kacheln in einer Reihe; schmal:
// 2er-Reihen mit gleich hohen Kacheln.
@Composable
fun ReceiptScreen(
    store: AppStore,
    title: String,
    bonUrl: String,
    token: String,
    onStorno: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    val tl = TL
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // At 600 dp width or more, every tile goes in one row; below that, tiles are laid out two per
    // row.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    // Only one of the two dialogs is opened per tap, but both flags are independent and are read
    // after the overlay, so the dialogs draw above it.
    var showQr by remember { mutableStateOf(false) }
    var showInvoice by remember { mutableStateOf(false) }

    OverlayFull(onClose) {
        Column(
            Modifier.fillMaxSize().background(tl.panel).systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().background(tl.card).padding(start = 20.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the title take all width left beside the fixed 48 dp close button,
                // wrapping to two lines before it is ellipsized.
                Text(
                    title, color = tl.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Default.Close, L("Schließen"), tint = tl.ink)
                }
            }
            HorizontalDivider(color = tl.line)

            // Weight 1 gives the preview all the height left between the header and the tile
            // block. The staff variant of the URL is shown here, while the QR code carries the
            // plain bonUrl.
            BonWebView(staffBonUrl(bonUrl), Modifier.weight(1f).fillMaxWidth())
            HorizontalDivider(color = tl.line)

            // Button-Block
            val tiles = buildList<Triple<String, ImageVector, () -> Unit>> {
                add(Triple(L("Drucken"), Icons.Default.Print, {
                    // Launched in the screen's scope, so the tile's click handler returns
                    // immediately and the job is cancelled if the screen is removed.
                    scope.launch { store.printReceipt(token) }
                }))
                add(Triple(L("QR-Code für Gast"), Icons.Default.QrCode2, { showQr = true }))
                add(Triple(L("Rechnung / Bewirtungsbeleg"), Icons.Default.Description, { showInvoice = true }))
                // The cancel tile exists only when a callback is supplied, so there are three or
                // four tiles.
                if (onStorno != null) add(Triple(L("Stornieren …"), Icons.Default.Block, onStorno))
            }
            // Example: four tiles on a narrow screen chunk into two rows of two. Three tiles give
            // a row of two and a row of one.
            val cols = if (wide) tiles.size else 2
            Column(
                Modifier.fillMaxWidth().background(tl.card).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (row in tiles.chunked(cols)) {
                    // IntrinsicSize.Min together with fillMaxHeight on each card makes every card
                    // in a row as tall as the tallest one, for example when one label wraps to two
                    // lines.
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for ((label, icon, action) in row) {
                            // Only the cancel tile uses the Block icon, so icon identity is what
                            // marks it for the danger colour.
                            val destructive = icon == Icons.Default.Block
                            TLCard(
                                Modifier.weight(1f).fillMaxHeight().heightIn(min = 64.dp)
                                    .clickable(onClick = action),
                            ) {
                                Row(
                                    Modifier.fillMaxSize().padding(horizontal = 10.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    val tint = if (destructive) tl.danger else tl.ink
                                    Icon(icon, null, tint = tint)
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        label, color = tint, fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                                        maxLines = 2,
                                    )
                                }
                            }
                        }
                        // Empty weighted spacers fill a short last row, so a single tile under two
                        // keeps half the width instead of stretching across. In wide mode cols
                        // equals the tile count, so none are added.
                        repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }

    if (showQr) {
        // Dismissing and confirming both just clear the flag; the dialog has no other action.
        TLAlert(
            { showQr = false },
            L("QR-Code für Gast"),
            L("Schließen"),
            { showQr = false },
        ) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)
                ) { QrImage(bonUrl, Modifier.size(280.dp)) }
                Text(
                    L(
                        "Gast scannt den Code und erhält den Beleg auf dem Handy — dort auch " +
                            "Rechnung und Versand per E-Mail."
                    ),
                    color = tl.secondary, fontSize = 15.sp, textAlign = TextAlign.Center,
                )
            }
        }
    }
    if (showInvoice) {
        // The dialog's open callback hands the chosen URL to openUrl with the current context.
        CustomerDialog(store, token, { showInvoice = false }, { u -> openUrl(ctx, u) })
    }
}

// WebView für die Beleg-Vorschau (JS an) — weißer Grund, Lade-Zeiger
@Composable
fun BonWebView(url: String, modifier: Modifier) {
    val tl = TL
    // The loading flag starts true and is keyed to url, so a new url value shows the spinner
    // again.
    var loading by remember(url) { mutableStateOf(true) }
    Box(modifier = modifier.background(Color.White)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Finishing a page load hides the spinner by clearing the Compose state
                        // captured from the composable.
                        override fun onPageFinished(view: WebView?, u: String?) { loading = false }
                    }
                    loadUrl(url)
                }
            },
            onRelease = { wv -> wv.stopLoading(); wv.destroy() },
        )
        // Declared after the AndroidView inside the Box, so the spinner draws on top of the page.
        if (loading) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = tl.highlight)
        }
    }
}

// Rechnung / Bewirtungsbeleg: Kundendaten zum Bon; „Rechnung öffnen“ speichert sie und öffnet die Seite.
@Composable
fun CustomerDialog(store: AppStore, token: String, onClose: () -> Unit, open: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // The fields are kept as MutableState holders rather than delegated properties, so the holders
    // themselves can be passed to customerDialogSave. They start empty each time the dialog enters
    // composition.
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val anlass = remember { mutableStateOf("") }
    val personen = remember { mutableStateOf("") }
    // Confirm stays disabled until a name is entered. Blank-only input counts as empty, and
    // anschrift, anlass and personen are optional.
    TLAlert(
        onClose, L("Rechnung / Bewirtungsbeleg"), L("Rechnung öffnen"),
        { scope.launch { customerDialogSave(store, token, name, address, anlass, personen, onClose, open) } },
        confirmEnabled = name.value.isNotBlank(),
    ) {
        SectionHeader(L("RECHNUNGSEMPFÄNGER"), padded = false)
        TLField(name.value, { name.value = it }, L("Name / Firma"))
        TLField(address.value, { address.value = it }, L("Anschrift"), singleLine = false)
        SectionHeader(L("BEWIRTUNGSBELEG"), padded = false)
        TLField(anlass.value, { anlass.value = it }, L("Anlass der Bewirtung"))
        TLField(personen.value, { personen.value = it }, L("Bewirtete Personen"), singleLine = false)
    }
}
