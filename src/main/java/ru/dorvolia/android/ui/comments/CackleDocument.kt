/*
 * Builds a self-contained HTML page that loads the Cackle comment widget for a single topic and
 * passes that topic to the widget as its url.
 */
package ru.dorvolia.android.ui.comments

import org.json.JSONObject

fun cackleCommentsHtml(topic: String): String {
    // Quoting yields a JSON string literal, and escaping "<" keeps a topic such as a</script> from
    // ending the script block early.
    val safeTopic = JSONObject.quote(topic).replace("<", "\\u003c")
    return """<!doctype html><html lang="ru"><head>
    <meta name="viewport" content="width=device-width, initial-scale=1" />
    <style>body{margin:0;padding:14px;background:#fff;font-family:sans-serif}
    #mc-link{display:inline-block;margin:12px 0;font-size:12px;color:#68737c}</style></head><body>
    <div id="mc-container"></div>
    <a id="mc-link" href="https://cackle.me" target="_blank" rel="noopener">Комментарии для сайта Cackle</a>
    <script>
    window.cackle_widget=[{widget:'Comment',id:YOUR_CACKLE_SITE_ID,url:$safeTopic,chanWithoutParams:true,lang:'ru'}];
    </script><script src="https://cackle.me/widget.js" async></script>
    </body></html>"""
}
