/*
 * Ties each event to a fixed report name, which is the string reports actually receive. Every
 * reportName currently equals the lowercased constant name. Renaming a constant therefore must
 * keep its old string, or existing reports would split across two names.
 */
package ru.dorvolia.analytics

/** Стабильные имена событий для отчётов. */
enum class AnalyticsEvent(val reportName: String) {
    /**
     * Report names use lowercase snake_case; a new entry needs a name unique among all the others.
     */
    APP_START("app_start"),
    SCREEN_VIEW("screen_view"),
    CONTENT_OPEN("content_open"),
    AUTH_STATE("auth_state"),
    AUTH_ACTION("auth_action"),
    LIBRARY_CHANGE("library_change"),
    SEARCH_RESULTS("search_results"),
    LINK_OPEN("link_open"),
    APP_LINK_OPEN("app_link_open"),
    PLAYER_STATE("player_state"),
    PLAYER_ACTION("player_action"),
    PLAYER_ERROR("player_error"),
    READER_OPEN("reader_open"),
    READER_CLOSE("reader_close"),
    BIBLE_CHAPTER("bible_chapter"),
    BIBLE_MODULES("bible_modules"),
    DOWNLOAD_QUEUE("download_queue"),
    DOWNLOAD_RESULT("download_result"),
    DOWNLOAD_CANCEL("download_cancel"),
    DOWNLOAD_REMOVE("download_remove"),
    DONATION_ACTION("donation_action"),
    SETTINGS_CHANGE("settings_change"),
    UI_ERROR("ui_error"),
    API_FAILURE("api_failure"),
    SCREEN_CLOSE("screen_close"),
    CONTENT_ACTION("content_action"),
    SEARCH_RESULT_OPEN("search_result_open"),
    CATALOG_CHANGE("catalog_change"),
    CALENDAR_CHANGE("calendar_change"),
    READER_ACTION("reader_action"),
    MINE_ORDER("mine_order"),
    PUSH_RECEIVED("push_received"),
    PUSH_SHOWN("push_shown"),
    PUSH_OPENED("push_opened"),
}
