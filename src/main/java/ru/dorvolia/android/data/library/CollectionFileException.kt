/*
 * An IOException subtype that carries only a message; CollectionTokenReader throws it.
 */
package ru.dorvolia.android.data.library

import java.io.IOException

class CollectionFileException(message: String) : IOException(message)
