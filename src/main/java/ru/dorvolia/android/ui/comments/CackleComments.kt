package ru.dorvolia.android.ui.comments

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Comment thread of the page [url]: the Cackle widget document from [cackleCommentsHtml] in a
 * WebView. The WebView is made only once the reader opens the thread; the close icon folds it.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CackleComments(url: String) {
    var open by rememberSaveable(url) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Комментарии",
                color = DorvoliaColors.ink,
                fontSize = 23.sp,
                fontFamily = dorvoliaSerif,
                modifier = Modifier.weight(1f),
            )
            if (open) {
                IconButton(onClick = { open = false }, content = ComposableSingletonsCackleComments.closeIcon)
            }
        }
        if (!open) {
            TextButton(onClick = { open = true }) { Text("Показать комментарии", color = DorvoliaColors.muted) }
        } else {
            AndroidView(
                modifier = Modifier.fillMaxWidth().heightIn(min = 320.dp),
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        webViewClient = object : WebViewClient() {
                            // Links the reader taps in the thread open outside the embedded widget.
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                if (!request.isForMainFrame || !request.hasGesture()) return false
                                runCatching {
                                    view.context.startActivity(
                                        Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                }
                                return true
                            }
                        }
                        loadDataWithBaseURL(url, cackleCommentsHtml(url), "text/html", "utf-8", null)
                    }
                },
                onRelease = { view ->
                    view.stopLoading()
                    view.destroy()
                },
            )
        }
    }
}
