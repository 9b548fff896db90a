package ru.dorvolia.android.ui.search

// Ключ элемента ленивого списка по его индексу.
class ItemKey(    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any?{

            override fun invoke( p1: Int): Any? {
                // Throws IndexOutOfBoundsException when the index lies outside items.
                return key(items[p1])
            }
        }
