/*
 * Reads the title of a MediaTopicAnchor through a property reference object.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.PropertyReference1Impl

private object AnchorTitleProperty : PropertyReference1Impl(MediaTopicAnchor::class.java, "title", "getTitle()Ljava/lang/String;", 0) {
  override fun get(anchor: Any?): Any? {
    // The cast throws ClassCastException for input that is not an anchor.
    return (anchor as MediaTopicAnchor).title
  }
}
