/*
 * Fetches a book's reader document over the network and turns reader JSON into a ReaderDocument.
 * BookReaderApi.book checks the id and sends an optional etag. It then either reports an unchanged
 * copy or parses the "data" object with parseReaderBook, keeping the result only when its bookId
 * matches the request. parseReaderDocument builds a one-chapter view from the "book" and "chapter"
 * objects plus a table of contents. The value helper treats blank or "null" strings as missing,
 * and flatten walks nested contents entries.
 */
@file:JvmName("BookReaderApiKt")

package ru.dorvolia.android.data.reading

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import org.json.JSONArray
import org.json.JSONObject

class BookReaderApi(private val client: SafeApiClient = SafeApiClient()) {
    suspend fun book(bookId: Long, etag: String? = null, onProgress: (Long, Long) -> Unit = { _, _ -> }): ApiResult<ReaderBookResponse> = withContext(Dispatchers.IO) {
        // Zero and negative ids fail here without any request being made.
        if(bookId<=0) return@withContext ApiResult.Failure("Неверный номер книги.", false)
        when(val response=client.getBookDocument("/api/app/v1/media/books/$bookId/reader/document", etag, onProgress)) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> {
                // An unchanged reply yields a null book with the etag and the unchanged flag set.
                // Otherwise, missing "data", a failed parse and a book whose id differs from the
                // request all end in the same failure.
                if(response.value.unchanged) ApiResult.Success(ReaderBookResponse(null,response.value.etag,true))
                else response.value.json?.optJSONObject("data")?.let(::parseReaderBook)?.takeIf{it.bookId==bookId}?.let{ApiResult.Success(ReaderBookResponse(it,response.value.etag))}?:ApiResult.Failure("Полная книга повреждена или получена не целиком.", false)
            }
        }
    }
}

/**
 * Returns null as soon as any required field is missing. When sharedToc is given, it replaces the
 * JSON "toc" entirely.
 */
fun parseReaderDocument(json:JSONObject,sharedToc:List<ReaderTocItem>?=null):ReaderDocument? {
    val book=json.optJSONObject("book")?:return null; val chapterJson=json.optJSONObject("chapter")?:return null
    val version=book.value("contentVersion")?:return null
    // Personal FB2 books carry an id derived from their content version and no work id
    val local=book.optString("source")=="local-fb2"&&personalBookVersion(version)
    // A local book's id must equal personalBookId of the version with its "local-fb2:" prefix
    // removed; any other book needs a positive id.
    val bookId=book.optLong("id").takeIf{if(local) it==personalBookId(version.removePrefix("local-fb2:")) else it>0}?:return null
    // A missing workId reads as -1, so it is rejected in both cases; local books must carry
    // exactly 0.
    val workId=book.optLong("workId",-1).takeIf{if(local) it==0L else it>0}?:return null
    val title=book.value("title")?:return null; val chapterId=chapterJson.value("id")?:return null
    // An empty contents list, whether shared or parsed, fails the whole document.
    val toc=ArrayList<ReaderTocItem>().apply{if(sharedToc!=null)addAll(sharedToc) else json.optJSONArray("toc").flatten(this,0)}.takeIf{it.isNotEmpty()}?:return null
    val paragraphs=chapterJson.optJSONArray("richParagraphs")?.let{a->(0 until a.length()).mapNotNull{j->a.optJSONObject(j)?.let{paragraph->
        val imagePath = paragraph.value("imagePath")?.takeIf { it.startsWith("/book-image/$bookId/") }
        // Non-string text counts as absent, and blank text is kept only when the paragraph has a
        // valid image path.
        val text = when (val value = paragraph.opt("text")) { is String -> value; else -> null }.takeIf { it.isNullOrBlank().not() || imagePath != null }
        if (text == null && imagePath == null) return@let null
        // Spans with empty text are dropped, and script survives only as "super" or "sub". With no
        // spans left, the paragraph text becomes one plain span, which is an empty string for
        // image-only paragraphs.
        val spans=paragraph.optJSONArray("spans")?.let{sa->(0 until sa.length()).mapNotNull{k->sa.optJSONObject(k)?.let{span->span.optString("text").takeIf{it.isNotEmpty()}?.let{t->ReaderSpan(t,span.value("footnoteText"),span.optBoolean("bold"),span.optBoolean("italic"),span.optBoolean("underline"),span.optBoolean("strike"),span.value("script")?.takeIf{value->value in setOf("super","sub")},span.optBoolean("code"))}}}}.orEmpty().ifEmpty{listOf(ReaderSpan(text.orEmpty()))}
        // Block names match enum names case-insensitively; unknown or missing names become NORMAL.
        // If no rich paragraph survives, the non-blank plain "paragraphs" strings are used
        // instead.
        ReaderParagraph(text.orEmpty(),spans,imagePath,ReaderBlock.entries.firstOrNull{value->value.name.equals(paragraph.optString("block"),true)}?:ReaderBlock.NORMAL)
    }} }.orEmpty().ifEmpty{chapterJson.optJSONArray("paragraphs")?.let{a->(0 until a.length()).mapNotNull{i->a.optString(i).takeIf{it.isNotBlank()}?.let{paragraph->ReaderParagraph(paragraph,listOf(ReaderSpan(paragraph)))}}}.orEmpty()}
    // totalChapters never falls below the contents size; for example, 3 with 5 entries gives 5. A
    // missing chapter index falls back to the chapter's position in the contents, and -1 (not
    // found) is clamped to 0.
    return ReaderDocument(bookId,workId,title,book.value("author"),version,book.optInt("totalChapters",toc.size).coerceAtLeast(toc.size),ReaderChapter(chapterId,chapterJson.value("title")?:"Глава",chapterJson.optInt("index",toc.indexOfFirst{it.id==chapterId}).coerceAtLeast(0),paragraphs),toc)
}
/**
 * Yields the trimmed string, or null for an absent key, JSON null, an empty string or the text
 * "null" in any case.
 */
private fun JSONObject.value(key:String)=optString(key).trim().takeIf{!isNull(key)&&it.isNotEmpty()&&!it.equals("null",true)}
/**
 * Stops descending past depth 32 and once 5000 items are collected. An entry without an id is
 * skipped together with its children. A missing index defaults to the entry's position in the
 * flattened list.
 */
private fun JSONArray?.flatten(list:MutableList<ReaderTocItem>,depth:Int) { if(this==null||depth>32||list.size>=5000) return; for(i in 0 until length()) optJSONObject(i)?.let{o->val id=o.value("id")?:return@let; list.add(ReaderTocItem(id,o.value("title")?:"Глава",depth,o.optInt("index",list.size).coerceAtLeast(0))); o.optJSONArray("children").flatten(list,depth+1)} }
