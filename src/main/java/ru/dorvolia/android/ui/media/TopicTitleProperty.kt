/*
 * Reads the title of a MediaTopic through a property reference object.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.PropertyReference1Impl

import ru.dorvolia.android.data.media.MediaTopic

private object TopicTitleProperty : PropertyReference1Impl(MediaTopic::class.java, "title", "getTitle()Ljava/lang/String;", 0) {
  override fun get(topic: Any?): Any? {
    // The cast throws ClassCastException for any argument that is not a MediaTopic.
    return (topic as MediaTopic).title
  }
}
