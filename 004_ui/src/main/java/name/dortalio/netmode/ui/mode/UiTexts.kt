/*
 * Keeps the user-facing strings of the screens, each built as a Russian/English pair with t and
 * turned into text later through LocalizedText.resolve with a language code. Most entries are
 * fixed pairs grouped by screen. The functions handle text that depends on values: tab labels and
 * spoken tab phrases, check intervals with Russian plural forms, sizes in kilobytes, and the
 * onboarding pages. The functions that build whole phrases choose Russian only when the language
 * code, lowercased, equals "ru", and use English otherwise.
 */
package name.dortalio.netmode.ui.mode

import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.ui.components.Tab
import name.dortalio.netmode.ui.screens.OnboardingPage

/**
 * Тексты экранов программы, собранные отдельно от самих экранов.
 */
object UiTexts {

    /**
     * A plain String rather than a LocalizedText, so the name reads the same in both languages.
     */
    val APP = "NetMode"

    /**
     * Russian comes first and English second, so every pair below must keep that order.
     */
    private fun t(ru: String, en: String) = LocalizedText.of(ru, en)

    /** Подписи вкладок — единый источник для текста и для озвучки. */
    private val TABS: Map<Tab, LocalizedText> = mapOf(
        Tab.HOME to t("Главная", "Home"),
        Tab.DIAGNOSTICS to t("Диагностика", "Diagnostics"),
        Tab.JOURNAL to t("Журнал", "Journal"),
        Tab.STATS to t("Статистика", "Statistics"),
        Tab.SETTINGS to t("Настройки", "Settings"),
    )

    /**
     * Labels follow the order of Tab.entries, not the order of the map. getValue throws
     * NoSuchElementException for a Tab with no entry in TABS, so a new Tab needs a label here.
     */
    fun tabLabels(language: String): List<String> =
        Tab.entries.map { TABS.getValue(it).resolve(language) }

    /** Полная фраза для вкладки с местом в ряду, чтобы речь рассказывала структуру экрана. */
    fun tabSpoken(tab: Tab, language: String): String {
        // Only a code equal to "ru" after lowercasing picks the Russian template, so "RU" counts
        // but "ru-RU" gets the English wording.
        val ru = language.lowercase() == "ru"
        // Ordinals start at zero, so the entry with ordinal 2 is spoken as position 3.
        val position = tab.ordinal + 1
        // The total counts the enum entries, so with five entries the third one reads as "…, tab 3
        // of 5".
        val total = Tab.entries.size
        val label = TABS.getValue(tab).resolve(language)
        return if (ru) "$label, вкладка $position из $total" else "$label, tab $position of $total"
    }

    /** Главная. */
    val CHECK_NOW = t("Проверить сейчас", "Check now")
    val CHECK_SHORT = t("Проверить", "Check")
    val CHECKING = t("Проверяем…", "Checking…")
    val ON = t("включено", "on")
    val OFF = t("выключено", "off")
    val SHARE = t("Поделиться", "Share")
    val SHARE_IMAGE = t("Картинка состояния", "Status picture")
    val SHARE_IMAGE_SUB = t("PNG карточки состояния", "PNG of the status card")
    val SHARE_REPORT = t("Отчёт для специалиста", "Report for a specialist")
    val SHARE_REPORT_SUB = t("ZIP после просмотра состава", "ZIP after reviewing its contents")
    val SHARE_FAILED = t("Не удалось подготовить файл", "Could not prepare the file")
    val NOTIFICATIONS_OFF = t(
        "Уведомления NetMode выключены. Включите их, чтобы колокольчик сообщил о смене.",
        "NetMode notifications are off. Turn them on so the bell can tell you about the change.",
    )
    val OPEN_NOTIFICATION_SETTINGS = t("Открыть настройки уведомлений", "Open notification settings")
    val BELL_OFF = t("Больше не сообщим", "Notification cancelled")
    val CONNECTION = t("Подключение", "Connection")
    val SPEED = t("Скорость", "Speed")
    val MEASURE = t("Замерить скорость", "Measure speed")
    val MEASURING = t("Замеряем…", "Measuring…")
    val SPEED_CANCELLED_NETWORK =
        t("Замер остановлен: сеть изменилась", "Measurement stopped: network changed")
    val SPEED_SUMMARY = t("Итог замера", "Test summary")
    val SPEED_LATENCY = t("Задержка", "Latency")
    val SPEED_UPLOAD = t("Выгрузка", "Upload")
    val CHECK_SNAPSHOT = t("Снимок проверки", "Check snapshot")
    val FULL_DIAGNOSTICS = t("Полная диагностика", "Full diagnostics")

    /** Пагинация журнала. */
    val NEWER = t("← Новее", "← Newer")
    val OLDER = t("Старее →", "Older →")
    val JOURNAL_EMPTY = t("Событий пока нет", "No events yet")

    /** Диапазоны статистики и их графики. */
    val DAY = t("Сутки", "Day")
    val WEEK = t("Неделя", "Week")
    val STATS_EMPTY = t(
        "Данных пока нет: статистика появится после первых проверок.",
        "No data yet: statistics appear after the first checks.",
    )
    val TIERS_DAY = t("Ступени", "Tiers")
    val CONNECTIONS = t("Подключения", "Connections")
    val JOURNAL = t("Журнал", "Journal")
    val EVENTS = t("Событий", "Events")
    val SIZE = t("Размер", "Size")

    /**
     * The English branch only checks whether minutes is a multiple of 60: 120 gives "every 2 h",
     * 60 gives "every 1 h", 90 gives "every 90 min" and 0 gives "every 0 h". Negative values get
     * no special handling in either language.
     */
    fun interval(minutes: Int, language: String): String {
        val ru = language.lowercase() == "ru"
        if (!ru) return if (minutes % 60 == 0) "every ${minutes / 60} h" else "every $minutes min"
        return when {
            // The cases for 1 and 60 are checked before the modulo branch. Without that, 60 would
            // fall into the hours branch as "каждые 1 час".
            minutes == 1 -> "каждую минуту"
            minutes == 60 -> "каждый час"
            // A multiple of 60 is spoken in hours: 120 gives 2, and ruCount picks "часа" for
            // "каждые 2 часа", while 300 gives "каждые 5 часов". Other values stay in minutes: 90
            // gives "каждые 90 минут", and 21 gives "каждые 21 минуту".
            minutes % 60 == 0 -> "каждые ${minutes / 60} ${ruCount(minutes / 60, "час", "часа", "часов")}"
            else -> "каждые $minutes ${ruCount(minutes, "минуту", "минуты", "минут")}"
        }
    }

    /** The Russian noun form for [count]: 1, 21 → [one]; 2–4, 22–24 → [few]; 5–20, 25 → [many]. */
    private fun ruCount(count: Int, one: String, few: String, many: String): String = when {
        // The last digit decides the form, and the teens are excluded. 11 and 111 leave 11 after %
        // 100, so they fall through to many, while 21 and 101 take one.
        count % 10 == 1 && count % 100 != 11 -> one
        // 12–14 (and 112–114) take many even though their last digit is 2–4, while 22 and 104 take
        // few. Zero has last digit 0 and ends in many.
        count % 10 in 2..4 && count % 100 !in 12..14 -> few
        else -> many
    }

    /**
     * Integer division by 1024 truncates, so 1536 bytes show as "1 KB" and anything under 1024
     * shows as "0 KB". Only the unit word depends on the language, using the same "ru" check as
     * the other functions.
     */
    fun kilobytes(bytes: Long, language: String): String =
        "${bytes / 1024} ${if (language.lowercase() == "ru") "КБ" else "KB"}"

    /** Настройки. */
    val LIGHT_THEME = t("Светлая тема", "Light theme")
    val ROTATE_WHITELIST_ICON = t("Повернуть значок белых списков на 90°", "Rotate allow-list icon by 90°")
    val ALERT_CHANGE = t("Сообщать о смене режима", "Notify on mode change")
    val REGION = t("Регион", "Region")
    val REGION_AUTO = t("по SIM-карте", "by SIM card")
    val PRO_MODE = t("Режим для специалистов", "Expert mode")
    val PRO_MODE_SUB = t("Ступени, вид отказа, подключение", "Tiers, failure type, connection")
    val ABOUT = t("О приложении и конфиденциальность", "About and privacy")
    val ABOUT_TEXT = t(
        "NetMode открывает несколько публичных сайтов и смотрит, какие отвечают. " +
            "Он ничего не обходит, не собирает данные и не требует аккаунта. " +
            "Наружу уходят только сами проверки.",
        "NetMode opens a few public sites and watches which ones respond. " +
            "It bypasses nothing, collects no data and needs no account. " +
            "Only the checks themselves leave the phone.",
    )
    /**
     * The section titles group the settings entries that follow them.
     */
    val SECTION_MAIN = t("Основное", "General")
    val SECTION_CHECK = t("Проверка", "Checks")
    val SECTION_NOTIFICATION = t("Уведомление", "Notification")
    val SECTION_DATA = t("Данные", "Data")
    val MONITOR = t("Значок режима в строке состояния", "Mode icon in the status bar")
    val INTERVAL = t("Интервал проверки", "Check interval")
    val ON_NETWORK_CHANGE = t("Перепроверять при смене сети", "Recheck when the network changes")
    val PROBES = t("Сайты для проверки", "Sites to check")
    val PROBES_SUB = t("Набор «Мин / Средний / Макс» и мои сайты", "Min / Medium / Max set and my sites")
    val COLORED_ICON = t("Цветной значок справа", "Colour icon on the right")
    val SOUND_CHANGE = t("Звук при смене режима", "Sound on mode change")
    val SOUND_OPEN = t("Звук, когда вернулся свободный интернет", "Sound when free internet returns")
    val EXPORT = t("Экспорт журнала", "Export journal")
    val CLEAR = t("Очистить журнал", "Clear journal")
    val CLEARED = t("Журнал очищен", "Journal cleared")
    val TECH_CHECKS = t("Тех. проверки", "Tech checks")

    /** Онбординг. */
    fun onboarding(language: String, notificationsAsked: Boolean): List<OnboardingPage> {
        // The Next and Skip captions are resolved once and shared by the first two pages. Neither
        // version of the third page is given a skip caption.
        val next = t("Дальше", "Next").resolve(language)
        val skip = t("Пропустить", "Skip").resolve(language)
        // When notificationsAsked is true, the last page asks for the notification permission and
        // gets both an Allow and a Not now button.
        val page3 = if (notificationsAsked) {
            OnboardingPage(
                title = t("Разрешите уведомления", "Allow notifications").resolve(language),
                text = t(
                    "Тогда значок режима всегда будет в строке состояния, а NetMode сообщит, " +
                        "когда белые списки включат или снимут.",
                    "Then the mode icon stays in the status bar, and NetMode tells you when " +
                        "allow-lists come on or are lifted.",
                ).resolve(language),
                primary = t("Разрешить", "Allow").resolve(language),
                secondary = t("Не сейчас", "Not now").resolve(language),
            )
        } else {
            // When notificationsAsked is false, the last page only states where the icon appears
            // and offers a single Done button.
            OnboardingPage(
                title = t("Значок в строке состояния", "Icon in the status bar").resolve(language),
                text = t("Значок режима появится в строке состояния.", "The mode icon will appear in the status bar.")
                    .resolve(language),
                primary = t("Готово", "Done").resolve(language),
            )
        }
        // The list always has three pages in a fixed order, and the notification page is always
        // last. Only the first page shows the state legend.
        return listOf(
            OnboardingPage(
                title = t("Какой интернет работает сейчас", "Which internet works right now").resolve(language),
                text = t(
                    "NetMode одним значком показывает: нет интернета, белые списки, РФ режим или свободный интернет.",
                    "NetMode shows it with one icon: no internet, allow-lists, Russia-only or free internet.",
                ).resolve(language),
                primary = next,
                skip = skip,
                showLegend = true,
            ),
            OnboardingPage(
                title = t("Это не VPN", "This is not a VPN").resolve(language),
                text = t(
                    "NetMode открывает несколько публичных сайтов и смотрит, какие отвечают.",
                    "NetMode opens a few public sites and watches which ones respond.",
                ).resolve(language),
                checks = listOf(
                    t("Ничего не обходит и не меняет в сети", "Bypasses and changes nothing in the network"),
                    t("Не собирает данные и не требует аккаунта", "Collects no data and needs no account"),
                    t("Без рекламы", "No ads"),
                ).map { it.resolve(language) },
                primary = next,
                skip = skip,
            ),
            page3,
        )
    }
}
