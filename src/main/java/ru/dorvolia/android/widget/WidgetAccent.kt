/*
 * Defines eight accent choices, each with a label and two ARGB colors stored as Ints. The hex
 * literals are Longs and go through toInt because values with alpha FF exceed Int.MAX_VALUE, so
 * the stored Ints are negative.
 */
package ru.dorvolia.android.widget

/**
 * Палитра виджетов: подпись и цвета для светлой и тёмной темы.
 */
public enum class WidgetAccent(public val label: String, public val light: Int, public val dark: Int) {
  GOLD("Предание", 0xFF292929.toInt(), 0xFFFFE600.toInt()),
  OLIVE("Олива", 0xFF536E35.toInt(), 0xFFB9D295.toInt()),
  BLUE("Небо", 0xFF366485.toInt(), 0xFF9FC9EA.toInt()),
  TEAL("Бирюза", 0xFF28766F.toInt(), 0xFF92D4C9.toInt()),
  WINE("Вино", 0xFF934957.toInt(), 0xFFECACB9.toInt()),
  PLUM("Сирень", 0xFF795388.toInt(), 0xFFD2AFE4.toInt()),
  TERRACOTTA("Терракота", 0xFFA05232.toInt(), 0xFFF0B399.toInt()),
  GRAPHITE("Графит", 0xFF53606B.toInt(), 0xFFC1CDD8.toInt()),
}
