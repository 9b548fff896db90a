package ru.dorvolia.android.ui.search

// Тип содержимого по умолчанию: для любого элемента null.
object NullItemKey : (Any?) -> Nothing?{

            /**
             * Always null whatever the input, since the Nothing? type allows no other value.
             */
            override fun invoke(p1: Any?): Nothing? {return null}
        }
