/*
 * Maps each NetworkMode to what the UI shows for it: titles, short titles, badges, explanations,
 * ring segment index and color, tone, status icon and home illustration, for both the simple and
 * the Pro screen. For text, the service modes are answered from fixed tables before the region
 * profile is consulted. Ladder modes go through the profile's simple-state spec and fall back to
 * the fixed Pro labels or the neutral explanations. simpleState turns the profile's spec id into a
 * SimpleState, which segmentColor and ramp branch on, and accessibilityLabel combines title and
 * ringIndex into one spoken string. The object holds only immutable tables, so its functions can
 * be called in any order.
 */
package name.dortalio.netmode.ui.mode

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.DrawableResource

import name.dortalio.netmode.core.model.LocalizedText
import name.dortalio.netmode.core.model.NetworkMode
import name.dortalio.netmode.core.model.RegionProfile
import name.dortalio.netmode.core.model.SimpleStateId
import name.dortalio.netmode.ui.icons.NetModeIcons
import name.dortalio.netmode.ui.resources.Res
import name.dortalio.netmode.ui.resources.home_blackout
import name.dortalio.netmode.ui.resources.home_gov_only
import name.dortalio.netmode.ui.resources.home_national
import name.dortalio.netmode.ui.resources.home_open
import name.dortalio.netmode.ui.resources.home_unknown
import name.dortalio.netmode.ui.resources.home_whitelist
import name.dortalio.netmode.ui.theme.Ramp

/**
 * Названия, цвета, значки и пояснения режимов сети для простого экрана и экрана Про.
 *
 * Про берёт статичные этикетки лестницы, простой режим — названия и пояснения из спеки состояния
 * выбранного региона. Этикетки служебных режимов общие на все профили.
 */
object ModeVisuals {

    /** Размеры колец: 4 сегмента у простого кольца, 6 — у Про. */
    const val SIMPLE_SEGMENTS = 4
    /**
     * These two counts are the only values ringIndex accepts; accessibilityLabel picks one of them
     * from the pro flag and also speaks it as the total.
     */
    const val PRO_SEGMENTS = 6

    // --- Экран Про: статичные этикетки лестницы ----------------------------------------------------
    private val PRO_TITLES = mapOf(
        NetworkMode.BLACKOUT to LocalizedText.of("Интернет отключён", "Internet is off"),
        NetworkMode.GOV_ONLY to LocalizedText.of("Только госсайты", "Government sites only"),
        NetworkMode.WHITELIST to LocalizedText.of("Белый список", "Allow-list only"),
        NetworkMode.NATIONAL to LocalizedText.of("Российский сегмент", "National segment"),
        NetworkMode.FILTERED to LocalizedText.of("Полный РФ доступ", "Full RU access"),
        NetworkMode.OPEN to LocalizedText.of("Свободный интернет", "Free internet"),
    )

    // --- Состояния служебных режимов --------------------------------------------------------------
    private val SERVICE_TITLES = mapOf(
        NetworkMode.AIRPLANE to LocalizedText.of("Авиарежим", "Airplane mode"),
        NetworkMode.RADIOS_OFF to LocalizedText.of("Wi-Fi и данные выключены", "Wi-Fi and data off"),
        NetworkMode.NO_NETWORK to LocalizedText.of("Нет подключения", "No connection"),
        NetworkMode.CAPTIVE_PORTAL to LocalizedText.of("Нужен вход в сеть Wi-Fi", "Wi-Fi sign-in required"),
        NetworkMode.CHECKING to LocalizedText.of("Проверяем…", "Checking…"),
        NetworkMode.UNKNOWN to LocalizedText.of("Не удалось проверить", "Could not check"),
    )

    /**
     * Keyed by the same six service modes as SERVICE_TITLES; explanation checks this table before
     * anything from the profile.
     */
    private val SERVICE_EXPLANATIONS = mapOf(
        NetworkMode.AIRPLANE to LocalizedText.of("Выключите авиарежим, чтобы проверить интернет.", "Turn off airplane mode to check the internet."),
        NetworkMode.RADIOS_OFF to LocalizedText.of("Включите Wi-Fi или мобильные данные.", "Turn on Wi-Fi or mobile data."),
        NetworkMode.NO_NETWORK to LocalizedText.of("Нет сигнала или подключения к Wi-Fi.", "No signal or Wi-Fi connection."),
        NetworkMode.CAPTIVE_PORTAL to LocalizedText.of("Откройте страницу входа этой сети.", "Open this network's sign-in page."),
        NetworkMode.CHECKING to LocalizedText.of("Открываем несколько сайтов.", "Opening a few sites."),
        NetworkMode.UNKNOWN to LocalizedText.of("Попробуйте проверить ещё раз.", "Try checking again."),
    )

    /**
     * Fallback text used when the profile spec gives no explanation. It covers all four
     * SimpleStateId values that simpleState's exhaustive when lists, so getValue always finds an
     * entry.
     */
    private val NEUTRAL_EXPLANATIONS = mapOf(
        SimpleStateId.NONE to LocalizedText.of(
            "Сеть есть, но ни один сайт не отвечает.",
            "The network is up, but no site responds.",
        ),
        SimpleStateId.RESTRICTED to LocalizedText.of(
            "Открываются только разрешённые сайты и сервисы.",
            "Only allowed sites and services open.",
        ),
        SimpleStateId.DOMESTIC to LocalizedText.of(
            "Внутренние сайты работают, зарубежные — нет.",
            "Domestic sites work, foreign ones do not.",
        ),
        SimpleStateId.OPEN to LocalizedText.of("Открывается всё.", "Everything opens."),
    )

    /** Простое состояние — тип, выведенный из строки лестницы. Служебное состояние не несёт спеки. */
    fun simpleState(mode: NetworkMode, profile: RegionProfile): SimpleState =
        when (profile.simpleStateOf(mode)?.id) {
            // A mode for which the profile has no spec is treated as a service state. segmentColor
            // then gives it no color on the simple ring, and ramp gives it GRAY.
            null -> SimpleState.SERVICE
            SimpleStateId.NONE -> SimpleState.NONE
            SimpleStateId.RESTRICTED -> SimpleState.RESTRICTED
            SimpleStateId.DOMESTIC -> SimpleState.DOMESTIC
            SimpleStateId.OPEN -> SimpleState.OPEN
        }

    /** Строгий ли режим по спеке состояния профиля; без спеки — нет. */
    fun isStrict(mode: NetworkMode, profile: RegionProfile): Boolean =
        profile.simpleStateOf(mode)?.isStrict(mode) ?: false

    /**
     * Заполненный сегмент кольца или `null`, если у режима нет уровня лестницы.
     *
     * Простое кольцо заполняет сегмент того состояния профиля, в которое входит режим, Про — сегмент
     * уровня лестницы.
     */
    fun ringIndex(mode: NetworkMode, profile: RegionProfile, segments: Int): Int? {
        // A mode without a ladder level returns null before segments is checked, so an invalid
        // segment count only throws for laddered modes.
        val level = mode.ladderLevel ?: return null
        return when (segments) {
            // The segment is the position of the first profile state whose modes contain this
            // mode, so the order of profile.simpleStates decides which segment fills. indexOfFirst
            // gives -1 when no state matches, which becomes null.
            SIMPLE_SEGMENTS -> profile.simpleStates.indexOfFirst { mode in it.modes }.takeIf { it >= 0 }
            // Pro uses the ladder level itself as the index, without consulting the profile.
            PRO_SEGMENTS -> level
            else -> throw IllegalArgumentException("кольцо бывает на $SIMPLE_SEGMENTS или $PRO_SEGMENTS сегментов, а не $segments")
        }
    }

    /**
     * Цвет заполненного сегмента кольца, или `null`, когда сегмента нет.
     *
     * Про красит по уровню лестницы, простое кольцо — по простому состоянию профиля.
     */
    fun segmentColor(
        mode: NetworkMode,
        profile: RegionProfile,
        pro: Boolean,
        dark: Boolean,
    ): Color? {
        // Modes without a ladder level get no color on either ring, which matches ringIndex
        // returning null for them.
        mode.ladderLevel ?: return null
        return if (pro) {
            when (mode) {
                NetworkMode.BLACKOUT -> Color(0xFFE24B4A)
                NetworkMode.GOV_ONLY -> Color(0xFFD85A30)
                // WHITELIST, NATIONAL and FILTERED choose between two literals by the dark flag,
                // while BLACKOUT, GOV_ONLY and the else branch ignore it. The else branch covers
                // every laddered mode not listed, including OPEN.
                NetworkMode.WHITELIST -> if (dark) Color(0xFFEF9F27) else Color(0xFFBA7517)
                NetworkMode.NATIONAL -> if (dark) Color(0xFF97C459) else Color(0xFF639922)
                NetworkMode.FILTERED -> if (dark) Color(0xFF639922) else Color(0xFF3B6D11)
                else -> Color(0xFF1D9E75)
            }
        } else {
            // The simple ring colors by profile state, so two ladder modes in the same state share
            // one color. A laddered mode that the profile leaves out maps to SERVICE and gets
            // null.
            when (simpleState(mode, profile)) {
                SimpleState.NONE -> Color(0xFFE24B4A)
                SimpleState.RESTRICTED -> if (dark) Color(0xFFEF9F27) else Color(0xFFBA7517)
                SimpleState.DOMESTIC -> Color(0xFF639922)
                SimpleState.OPEN -> Color(0xFF1D9E75)
                SimpleState.SERVICE -> null
            }
        }
    }

    /**
     * Тон для состояния.
     *
     * Портал получает свой тон, остальные — по простому состоянию; служебные состояния — нейтральный.
     */
    fun ramp(mode: NetworkMode, profile: RegionProfile): Ramp {
        // The captive portal returns BLUE before the profile is read, whatever state the profile
        // assigns to it.
        if (mode == NetworkMode.CAPTIVE_PORTAL) return Ramp.BLUE
        return when (simpleState(mode, profile)) {
            SimpleState.NONE -> Ramp.RED
            // RESTRICTED is split by the profile's strictness flag: CORAL when the spec calls this
            // mode strict, AMBER otherwise.
            SimpleState.RESTRICTED -> if (isStrict(mode, profile)) Ramp.CORAL else Ramp.AMBER
            SimpleState.DOMESTIC -> Ramp.GREEN
            SimpleState.OPEN -> Ramp.TEAL
            SimpleState.SERVICE -> Ramp.GRAY
        }
    }

    /** Поворот значка состояния: значок белого списка поворачивается на 90°, если это включено. */
    fun statusIconRotation(mode: NetworkMode, rotateWhitelistIcon: Boolean): Float =
        if (rotateWhitelistIcon && mode == NetworkMode.WHITELIST) 90f else 0f

    /** Значок состояния для каждого режима. */
    fun statusIcon(mode: NetworkMode): ImageVector = when (mode) {
        // The when has no else, so adding a NetworkMode value stops compilation here until it is
        // given an icon. This also shows that the enum has exactly these twelve values.
        NetworkMode.BLACKOUT -> NetModeIcons.StatusLevel0
        NetworkMode.GOV_ONLY -> NetModeIcons.StatusLevel1
        NetworkMode.WHITELIST -> NetModeIcons.StatusLevel2
        NetworkMode.NATIONAL -> NetModeIcons.StatusLevel3
        NetworkMode.FILTERED -> NetModeIcons.StatusLevel4
        NetworkMode.CAPTIVE_PORTAL -> NetModeIcons.StatusCaptive
        NetworkMode.OPEN -> NetModeIcons.StatusLevel5
        NetworkMode.AIRPLANE -> NetModeIcons.StatusAirplane
        NetworkMode.RADIOS_OFF -> NetModeIcons.StatusRadiosOff
        NetworkMode.NO_NETWORK -> NetModeIcons.StatusOffline
        NetworkMode.CHECKING -> NetModeIcons.StatusChecking
        NetworkMode.UNKNOWN -> NetModeIcons.StatusUnknown
    }

    /** Картинка режима для главного экрана; `null` — у режима её нет, рисуется кольцо. */
    fun illustration(mode: NetworkMode, profile: RegionProfile): DrawableResource? = when (mode) {
        // The profile is not read. FILTERED, and every service mode except UNKNOWN, get null.
        NetworkMode.BLACKOUT -> Res.drawable.home_blackout
        NetworkMode.GOV_ONLY -> Res.drawable.home_gov_only
        NetworkMode.WHITELIST -> Res.drawable.home_whitelist
        NetworkMode.NATIONAL -> Res.drawable.home_national
        NetworkMode.OPEN -> Res.drawable.home_open
        NetworkMode.UNKNOWN -> Res.drawable.home_unknown
        else -> null
    }

    /** Название, которое видит пользователь: служебная строка для служебного состояния, Про — статичное, простой — свой. */
    fun title(mode: NetworkMode, profile: RegionProfile, pro: Boolean, language: String): String {
        // The service table wins over both the pro flag and the profile.
        SERVICE_TITLES[mode]?.let { return it.resolve(language) }
        // Past the service check, only the six ladder modes remain, and PRO_TITLES holds all six,
        // so getValue finds an entry.
        if (pro) return PRO_TITLES.getValue(mode).resolve(language)
        // The simple screen asks the profile spec first. When the profile has no spec for the
        // mode, or the spec returns null, the Pro label is shown instead.
        return profile.simpleStateOf(mode)?.title(mode, language) ?: PRO_TITLES.getValue(mode).resolve(language)
    }

    /** Короткое название: служебная строка или короткое название из спеки профиля. */
    fun shortTitle(mode: NetworkMode, profile: RegionProfile, language: String): String {
        SERVICE_TITLES[mode]?.let { return it.resolve(language) }
        // Follows the same fallback chain as title's simple branch, but uses the spec's short
        // title.
        return profile.simpleStateOf(mode)?.shortTitle(mode, language) ?: PRO_TITLES.getValue(mode).resolve(language)
    }

    /** Бейдж из спеки состояния профиля, если он есть. */
    fun badge(mode: NetworkMode, profile: RegionProfile, language: String): String? =
        profile.simpleStateOf(mode)?.badge?.resolve(language)

    /**
     * Explanation text is resolved in this order: the service table, then the profile spec's
     * explanation for this mode, then the neutral text for the spec's state id. A ladder mode with
     * no spec falls to the NONE text.
     */
    fun explanation(mode: NetworkMode, profile: RegionProfile, language: String): String {
        SERVICE_EXPLANATIONS[mode]?.let { return it.resolve(language) }
        val state = profile.simpleStateOf(mode)
        // The spec may return null for a particular mode even when the state itself exists; in
        // that case the neutral text of that state's id is used.
        return state?.explanation(mode, language)
            ?: NEUTRAL_EXPLANATIONS.getValue(state?.id ?: SimpleStateId.NONE).resolve(language)
    }

    /**
     * Builds the spoken label for the status ring. For example, in Pro with English and ring index
     * 2, it returns "Mode: <title>, 3 of 6", while a mode without a segment gets only "Mode:
     * <title>".
     */
    fun accessibilityLabel(mode: NetworkMode, profile: RegionProfile, pro: Boolean, language: String): String {
        val segments = if (pro) PRO_SEGMENTS else SIMPLE_SEGMENTS
        val title = title(mode, profile, pro, language)
        val index = ringIndex(mode, profile, segments)
        // The language is compared to "ru" case-insensitively, and any other code gives the
        // English words. The title is still resolved with the raw language string.
        val modeWord = if (language.lowercase() == "ru") "Режим" else "Mode"
        if (index == null) return "$modeWord: $title"
        val of = if (language.lowercase() == "ru") "из" else "of"
        // Adding one turns the zero-based ring index into the position that is spoken.
        return "$modeWord: $title, ${index + 1} $of $segments"
    }
}
