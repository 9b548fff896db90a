/*
 * Checks homeSlides on a literal JSON answer: which slides survive, in what order, and which
 * linkTarget each one gets.
 */
package ru.dorvolia.android.data.home

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Slide parsing rules of the home slides answer. */
class HomeApiTest {
    @Test
    fun slidesDropUnknownAndRepeatedOnesAndLatestMediaReplacesFeatured() {
        val json = JSONObject("""{"data":{"slides":[
            {"id":1,"type":"featured","source":"home_featured","actions":[{"label":"Open","url":"/work/1/"},{"label":"No url"}]},
            {"id":2,"type":"poster"},
            {"id":0,"type":"editorial"},
            {"id":3,"type":"latest_media","source":"latest_media","item":{"id":"media:6","title":"T"}},
            {"id":3,"type":"editorial"},
            {"id":4,"type":"fund","freeJson1":"{\"linkTarget\":\"browser\"}"}]}}""")
        val slides = json.homeSlides()
        // Of the six slides, id 1 gives way to the latest_media slide, the poster type is unknown,
        // id 0 is dropped, and the second id 3 is a repeat, so only 3 and 4 remain.
        assertEquals(listOf(3L, 4L), slides.map { it.id })
        // Slide 3 sets no target and gets app; slide 4 reads browser from the JSON text inside
        // freeJson1.
        assertEquals(listOf("app", "browser"), slides.map { it.linkTarget })
    }
}
