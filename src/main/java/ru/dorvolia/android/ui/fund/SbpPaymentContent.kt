package ru.dorvolia.android.ui.fund

import android.content.Intent
import android.net.http.SslError
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import ru.dorvolia.android.ui.navigation.ExternalBrowser
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun SbpPaymentContent(
    url: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The client is built once in factory, so it calls the latest onDismiss through this state
    // rather than the lambda captured at creation.
    val dismiss by rememberUpdatedState(onDismiss)
    // These states are keyed on url, so a new payment link starts with the spinner on and no
    // error.
    var loading by remember(url) { mutableStateOf(true) }
    var error by remember(url) { mutableStateOf<String?>(null) }
    // Holds the live WebView so onRelease and onRenderProcessGone can check whether the view they
    // get is still the current one before clearing it.
    var web by remember(url) { mutableStateOf<WebView?>(null) }
    // fillMaxHeight(0.92f) takes 92% of the available height, for example 736dp out of 800dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Оплата через СБП",
                modifier = Modifier.weight(1f),
                color = DorvoliaColors.ink,
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(onClick = onDismiss) {
                Text("Закрыть")
            }
        }
        // The bar hides as soon as an error is set, even if onPageFinished never fires.
        if (loading && error == null) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = DorvoliaColors.gold,
            )
        }
        error?.let {
            Text(
                text = it,
                modifier = Modifier.padding(20.dp),
                color = DorvoliaColors.error,
            )
        }
        // factory runs once per AndroidView, so keying on url throws the old WebView away and
        // builds a new one for a new link.
        key(url) {
        AndroidView(
            factory = { viewContext ->
                WebView(viewContext).apply {
                    web = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // File and content URLs cannot be read, and an https page is never allowed to
                    // load http subresources.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // Subframe navigations are left to the WebView, and only top-level
                            // ones are checked here.
                            if (!request.isForMainFrame) return false
                            val target = request.url
                            if (target.scheme == "https") return false
                            if (target.scheme == "dorvolia" && target.host == "donation" && target.path == "/result") {
                                try {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, target).setPackage(context.packageName),
                                    )
                                    dismiss()
                                } catch (_: Exception) {
                                    error = "Не удалось открыть результат оплаты. Проверьте пожертвование в профиле."
                                }
                                // Returning true cancels the WebView's own navigation in both
                                // branches.
                                return true
                            }
                            // Schemes the payment page must never open, directly or through an intent
                            if (target.scheme in setOf(
                                    "javascript", "data", "file", "content",
                                    "http", "about",
                                )
                            ) {
                                return true
                            }
                            // Bank app links: strip explicit targets and flags, allow only browsable activities
                            val bankIntent = try {
                                if (target.scheme == "intent") {
                                    // An intent: URI is parsed with URI_INTENT_SCHEME. A package
                                    // it names is kept, but the explicit component and selector
                                    // are removed below.
                                    Intent.parseUri(target.toString(), Intent.URI_INTENT_SCHEME)
                                } else {
                                    Intent(Intent.ACTION_VIEW, target)
                                }.apply {
                                    // The action is forced to VIEW whatever the URI asked for, and
                                    // flags = 0 clears every flag the URI carried.
                                    action = Intent.ACTION_VIEW
                                    component = null
                                    selector = null
                                    flags = 0
                                    // Only activities that declare CATEGORY_BROWSABLE can match
                                    // this intent.
                                    addCategory(Intent.CATEGORY_BROWSABLE)
                                }
                            } catch (_: Exception) {
                                // A URI that cannot be parsed gives null, which leads to the
                                // bank-app message below.
                                null
                            }
                            if (bankIntent?.data?.scheme in setOf(
                                    "javascript", "data", "file", "content",
                                    "http", "about",
                                )
                            ) {
                                return true
                            }
                            try {
                                if (bankIntent != null) {
                                    context.startActivity(bankIntent)
                                } else {
                                    error = "Не удалось открыть приложение банка. Выберите другой банк."
                                }
                            } catch (_: Exception) {
                                val fallback = bankIntent
                                    ?.getStringExtra("browser_fallback_url")
                                    ?.takeIf { it.startsWith("https://") }
                                if (
                                    fallback == null ||
                                    !ExternalBrowser.open(context, fallback)
                                ) {
                                    error = "Приложение банка не найдено. Выберите другой банк на странице СБП."
                                }
                            }
                            // Every remaining case returns true, so the WebView itself never loads
                            // a non-https scheme.
                            return true
                        }

                        // This fires for every finished page, including after errors, and only
                        // turns the spinner off.
                        override fun onPageFinished(view: WebView, url: String?) {
                            loading = false
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            failure: WebResourceError,
                        ) {
                            // Failed images, scripts or frames do not replace the page with an
                            // error.
                            if (request.isForMainFrame) {
                                loading = false
                                error = "Не удалось загрузить страницу оплаты. Закройте её и попробуйте позже."
                            }
                        }

                        override fun onReceivedHttpError(
                            view: WebView,
                            request: WebResourceRequest,
                            response: WebResourceResponse,
                        ) {
                            // HTTP error statuses on subresources, such as a 404 favicon, are
                            // ignored in the same way.
                            if (request.isForMainFrame) {
                                loading = false
                                error = "Страница оплаты временно недоступна."
                            }
                        }

                        override fun onReceivedSslError(
                            view: WebView,
                            handler: SslErrorHandler,
                            failure: SslError,
                        ) {
                            // cancel() rejects the certificate, so the page does not load, and
                            // there is no path that calls proceed().
                            handler.cancel()
                            loading = false
                            error = "Не удалось установить защищённое соединение с платёжной страницей."
                        }

                        // Returning true marks the renderer crash as handled so the app process is
                        // not killed. The view is unusable afterwards, so it is detached and
                        // destroyed here.
                        override fun onRenderProcessGone(
                            view: WebView,
                            detail: RenderProcessGoneDetail,
                        ): Boolean {
                            (view.parent as? ViewGroup)?.removeView(view)
                            // Clearing web first makes onRelease skip this view later, so destroy
                            // is not called on it a second time.
                            if (web === view) web = null
                            view.destroy()
                            loading = false
                            error = "Не удалось открыть страницу оплаты. Закройте её и попробуйте позже."
                            return true
                        }
                    }
                    loadUrl(url)
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
            onRelease = { view ->
                if (web === view) {
                    // This runs when the AndroidView leaves composition, for example when the
                    // sheet closes or url changes.
                    web = null
                    view.stopLoading()
                    // A plain client replaces the one above, so late callbacks from the stopped
                    // page no longer write state or start activities.
                    view.webViewClient = WebViewClient()
                    view.destroy()
                }
            },
        )
        }
    }
}
