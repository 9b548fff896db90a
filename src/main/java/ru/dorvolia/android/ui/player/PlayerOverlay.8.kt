package ru.dorvolia.android.ui.player
