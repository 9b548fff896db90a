/*
 * Builds JSON for reader spans and paragraphs and writes only non-default fields, so false flags
 * and null values are left out.
 */
package ru.dorvolia.android.data.reading

import org.json.JSONArray
import org.json.JSONObject

fun ReaderSpan.toReaderJson(): JSONObject =
    JSONObject().put("text", text).apply {
        footnoteText?.let { put("footnoteText", it) }
        if (bold) put("bold", true)
        if (italic) put("italic", true)
        if (underline) put("underline", true)
        if (strike) put("strike", true)
        script?.let { put("script", it) }
        if (code) put("code", true)
    }

fun ReaderParagraph.toReaderJson(): JSONObject =
    JSONObject().put("text", text).put("spans", JSONArray(spans.map(ReaderSpan::toReaderJson))).apply {
        // An absent "block" key means NORMAL; other block names are written in lowercase.
        if (block != ReaderBlock.NORMAL) put("block", block.name.lowercase())
        imagePath?.let { put("imagePath", it) }
    }
