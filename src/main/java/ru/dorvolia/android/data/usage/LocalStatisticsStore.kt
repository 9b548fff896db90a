/*
 * Keeps per-owner usage statistics in a local database. History entries become SHA-256
 * fingerprints filed under a statistic kind. A separate totals row holds foreground time,
 * launches, helped recipients and a seeded flag. Every public call runs on the IO dispatcher.
 */
package ru.dorvolia.android.data.usage

import android.content.Context
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.history.isHistoryContent

class LocalStatisticsStore(context: Context) {
    private val database = LocalStatisticsDatabase.open(context)
    private val dao = database.statistics()
    
    suspend fun record(owner:String,entry:HistoryEntry)=io { seen(owner,entry) }

    /**
     * Imports the backlog only once per owner: the flag is checked and set in one transaction, so
     * later calls record nothing.
     */
    suspend fun seed(owner:String,history:List<HistoryEntry>)=io { database.transaction { val totals=dao.totals(owner)?:StatisticTotals(owner); if(!totals.seeded){ history.forEach{seen(owner,it)}; dao.totals(totals.copy(seeded=true)) } } }
    /**
     * Each call adds at most one day: 100,000,000 adds 86,400,000, and a negative value adds 0.
     */
    suspend fun activeTime(owner:String,millis:Long)=change(owner){it.copy(foregroundMillis=it.foregroundMillis+millis.coerceIn(0L,86_400_000L))}
    suspend fun launch(owner:String)=change(owner){it.copy(launches=it.launches+1)}
    /**
     * Replaces the stored count rather than adding to it, and stores negatives as 0.
     */
    suspend fun helped(owner:String,recipients:Int)=change(owner){it.copy(helpedRecipients=recipients.coerceAtLeast(0))}
    suspend fun snapshot(owner:String)=io {
        val totals=dao.totals(owner)?:StatisticTotals(owner)
        // Count rows whose kind string matches no enum name are dropped.
        LocalStatistics(dao.counts(owner).mapNotNull{count->LocalStatisticKind.entries.firstOrNull{it.name==count.kind}?.let{it to count.count}}.toMap(),totals.foregroundMillis,totals.launches,totals.helpedRecipients)
    }

    // Stores a SHA-256 fingerprint of the entry under its statistic kind.
    private fun seen(owner:String,entry:HistoryEntry){
        val kind=statisticKind(entry)?:return
        // Bible locations are keyed by URL when present, falling back to the id; other kinds use
        // the id.
        val fingerprint=sha((if(kind==LocalStatisticKind.BIBLE_LOCATION)entry.url else null) ?:entry.id)
        dao.seen(StatisticSeen(owner,kind.name,fingerprint))
    }
    private suspend fun change(owner:String,block:(StatisticTotals)->StatisticTotals)=io { database.transaction { dao.totals(block(dao.totals(owner)?:StatisticTotals(owner))) } }
    private fun sha(value:String)=MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString(""){"%02x".format(it)}
    private suspend fun <T> io(block:()->T)=withContext(Dispatchers.IO){block()}
}
/**
 * Non-content entries and unlisted kinds give null, which makes seen skip them.
 */
fun statisticKind(entry:HistoryEntry)=if(!entry.isHistoryContent()) null else when(entry.kind){
    HistoryKind.BOOK->LocalStatisticKind.BOOK
    HistoryKind.WORK->LocalStatisticKind.WORK
    HistoryKind.AUDIO->LocalStatisticKind.AUDIO
    HistoryKind.VIDEO->LocalStatisticKind.VIDEO
    HistoryKind.BIBLE->LocalStatisticKind.BIBLE_LOCATION
    // The URL or id is resolved against a fixed base and trimmed, so "/fond/x/" gives "fond/x" and
    // FUND_ARTICLE; a parse failure gives null.
    HistoryKind.ARTICLE->if(!entry.isHistoryContent())null else runCatching{val path=URI("https://content.example/").resolve(entry.url?:entry.id).path.trim('/');when{path.startsWith("bible/")->LocalStatisticKind.BIBLE_ARTICLE;path.startsWith("fond/")->LocalStatisticKind.FUND_ARTICLE;else->LocalStatisticKind.BLOG}}.getOrNull()
    else->null
}
