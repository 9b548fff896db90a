/*
 * Shows the fund's help-request form inside a WebView, with a native header, a progress bar and an
 * error panel above it. The WebView clients write into the Compose states `loading`, `error` and
 * `webView`, and those states decide whether the progress bar, the message and the retry button
 * appear. A file input on the page opens the system document picker, and the pending WebView
 * callback is kept in `fileCallback` until the picker answers or the screen goes away. Each page
 * load that passes `isFundApplicationUrl` is restyled with injected CSS. Other main-frame links
 * are handed to `SiteLinks.open`.
 */
package ru.dorvolia.android.ui.fund

import android.annotation.SuppressLint
import android.net.Uri
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.net.toUri
import org.json.JSONObject
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * This is loaded when the WebView is created and again on retry, and it passes
 * `isFundApplicationUrl`, so the page stays in the WebView.
 */
const val FUND_APPLICATION_URL = "https://dorvolia.ru/fond/need-help?app=1"

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun FundApplicationScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the page's file-chooser callback between `onShowFileChooser` and the picker result;
    // each path that drops it first answers null, so the callback is answered once and the file
    // input is not left waiting.
    var fileCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Only `content` URIs are kept, and at most five of them; an empty result, as when the picker
    // is cancelled, becomes null. Example: seven picks with one non-content URI leave six, and the
    // first five go to the page.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        fileCallback?.let { callback ->
            callback.onReceiveValue(
                uris
                    .filter { it.scheme == "content" }
                    .take(5)
                    .toTypedArray()
                    .takeIf { it.isNotEmpty() },
            )
        }
        // Clearing it here keeps dispose or release from answering the same callback a second
        // time.
        fileCallback = null
    }

    // When the screen leaves composition, any callback still pending gets null.
    DisposableEffect(Unit) {
        onDispose {
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }
    // Back always closes the screen; it does not step back through the WebView's history.
    BackHandler(onBack = onBack)
    // Restyles the site's form page to match the app theme.
    val nativeStyle = """
        body,.main-content { background:${DorvoliaColors.background.cssColor()}!important;color:${DorvoliaColors.ink.cssColor()}!important; }
        .main-content { width:100%!important;max-width:900px;margin:auto!important;padding:8px!important; }
        .need-help-hero,.breadcrumb { display:none!important; }
        .need-help-form-card,.need-help-contacts { background:${DorvoliaColors.surface.cssColor()}!important;border:0!important;border-radius:20px; }
        .form-control { background:${DorvoliaColors.softSurface.cssColor()}!important;color:${DorvoliaColors.ink.cssColor()}!important; }
        .need-help-intro,.need-help-alert,.need-help-warning { background:${DorvoliaColors.softSurface.cssColor()}!important;color:inherit!important; }
        .btn-success { background:#FFE600!important;color:#292929!important;border-color:transparent!important; }
        a,.need-help-section__toggle,.need-help-section__toggle i { color:inherit!important; }
    """.trimIndent()

    // `imePadding` shrinks the column while the keyboard is open, so focused form fields stay
    // visible above it.
    Column(Modifier.fillMaxSize().background(DorvoliaColors.background).statusBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, tint = DorvoliaColors.ink) }
            Text("Мне нужна помощь", color = DorvoliaColors.ink, fontSize = 26.sp, fontFamily = dorvoliaSerif)
        }
        // Stays true from the start until a page finishes or a main-frame error arrives.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { message ->
            Column(Modifier.padding(20.dp)) {
                Text(message, color = DorvoliaColors.muted)
                // The retry button shows only while a WebView exists; after a renderer crash
                // `webView` is null, so only back remains.
                if (webView != null) TextButton(onClick = {
                    error = null
                    loading = true
                    webView?.loadUrl(FUND_APPLICATION_URL)
                }) { Text("Повторить") }
            }
        }
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            onRelease = { view ->
                fileCallback?.onReceiveValue(null)
                fileCallback = null
                if (webView === view) {
                    webView = null
                    view.stopLoading()
                    view.webChromeClient = null
                    // Swapping in a plain client before `destroy` stops late callbacks from
                    // writing this screen's state.
                    view.webViewClient = WebViewClient()
                    view.destroy()
                }
            },
            factory = { viewContext ->
                WebView(viewContext).apply {
                    // Stored so that retry and `onRelease` can reach the view.
                    webView = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    webChromeClient = object : WebChromeClient() {
                        override fun onShowFileChooser(
                            view: WebView,
                            callback: ValueCallback<Array<Uri>>,
                            params: FileChooserParams,
                        ): Boolean {
                            // A chooser still open from before is answered with null before the
                            // new callback is kept.
                            fileCallback?.onReceiveValue(null)
                            fileCallback = callback
                            // Returning true promises that the app will answer the callback; if
                            // launching the picker throws, the callback gets null and false is
                            // returned.
                            return try {
                                filePicker.launch(
                                    arrayOf(
                                        "image/*",
                                        "application/pdf",
                                        "application/zip",
                                        "application/msword",
                                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                                    ),
                                )
                                true
                            } catch (e: Exception) {
                                fileCallback?.onReceiveValue(null)
                                fileCallback = null
                                false
                            }
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            if (!request.isForMainFrame) return false
                            if (isFundApplicationUrl(request.url)) return false
                            SiteLinks.open(context, request.url.toString())
                            return true
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            // This runs for every finished page, including one that ended in an
                            // error, so the progress bar always clears.
                            loading = false
                            val pageUri = url?.toUri()
                            // The style goes only onto the form page. It reuses the element with
                            // id dorvolia-app-style, so repeated finishes replace the CSS instead
                            // of stacking it. JSONObject.quote turns the CSS into a valid JS
                            // string literal.
                            if (pageUri != null && isFundApplicationUrl(pageUri)) view.evaluateJavascript("(()=>{let s=document.getElementById('dorvolia-app-style');if(!s){s=document.createElement('style');s.id='dorvolia-app-style';document.head.appendChild(s);}s.textContent=${JSONObject.quote(nativeStyle)};})()", null)
                        }

                        override fun onReceivedError(view: WebView, request: WebResourceRequest, failure: WebResourceError) {
                            // Failures of images, scripts or frames are ignored; only the main
                            // document sets a message.
                            if (request.isForMainFrame) {
                                loading = false
                                error = "Не удалось загрузить форму. Проверьте соединение."
                            }
                        }

                        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                            // WebView reports HTTP status errors per resource, so again only the
                            // main document counts.
                            if (request.isForMainFrame) {
                                loading = false
                                error = "Форма временно недоступна."
                            }
                        }

                        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, failure: SslError) {
                            // `cancel` refuses the certificate, and no proceed path exists. The
                            // message is set for a failing resource of any kind, not only the main
                            // document.
                            handler.cancel()
                            loading = false
                            error = "Не удалось установить защищённое соединение."
                        }

                        override fun onRenderProcessGone(
                            view: WebView,
                            detail: RenderProcessGoneDetail,
                        ): Boolean {
                            loading = false
                            error = "Не удалось открыть форму. Вернитесь в фонд и попробуйте ещё раз."
                            // Clearing `webView` hides retry and makes `onRelease` skip this view.
                            // Returning true tells WebView the crash was handled, so the app
                            // process keeps running.
                            webView = null
                            (view.parent as? ViewGroup)?.removeView(view)
                            view.destroy()
                            return true
                        }
                    }
                    loadUrl(FUND_APPLICATION_URL)
                }
            },
        )
    }
}

/**
 * `toArgb` packs the colour as ARGB, and masking the low 24 bits drops alpha. Example:
 * `0xFF1A2B3C` gives `#1A2B3C`. A translucent theme colour therefore comes out opaque.
 */
private fun Color.cssColor(): String = String.format("#%06X", toArgb() and 0xFFFFFF)

fun isFundApplicationUrl(uri: Uri): Boolean =
    uri.scheme == "https" &&
        uri.host == "dorvolia.ru" &&
        uri.port == -1 &&
        uri.userInfo == null &&
        uri.path?.trimEnd('/') == "/fond/need-help"
