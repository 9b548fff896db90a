package ru.dorvolia.analytics;

public final class R {
  private R() {
  }
}
