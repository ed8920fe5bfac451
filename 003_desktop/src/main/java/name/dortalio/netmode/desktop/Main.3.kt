package name.dortalio.netmode.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import name.dortalio.netmode.ui.mode.UiTexts
import name.dortalio.netmode.ui.screens.SettingsItem
import name.dortalio.netmode.ui.screens.SettingsPro
import name.dortalio.netmode.ui.screens.SettingsSimple
import name.dortalio.netmode.ui.theme.NetModeColors

// Settings page: a flat list of basic items, or grouped sections when pro mode is on.
@Composable
private fun SettingsPage(
    repository: DesktopStatusRepository,
    status: DesktopStatus,
    language: String,
    colors: NetModeColors,
    onPanel: (String) -> Unit,
    onExport: () -> Unit,
    loginEnabled: Boolean,
    canChangeLogin: Boolean,
    changeLogin: (Boolean) -> Unit,
) {
    val settings = status.settings

    // The list is built once and reused as the first pro section, so basic items look and act the
    // same in both layouts.
    val basics = buildList {
        add(SettingsItem.Toggle(UiTexts.LIGHT_THEME.resolve(language), null, settings.lightTheme) { repository.setLightTheme(it) })
        add(SettingsItem.Toggle(UiTexts.ALERT_CHANGE.resolve(language), null, settings.alertOnModeChange) { repository.setAlertOnChange(it) })
        add(SettingsItem.Link(UiTexts.REGION.resolve(language), repository.profile.title) { onPanel("region") })
        add(SettingsItem.Toggle(UiTexts.PRO_MODE.resolve(language), UiTexts.PRO_MODE_SUB.resolve(language), settings.proMode) { repository.setProMode(it) })
        // The login toggle is added only when canChangeLogin is true. Its label is picked by
        // comparing language with "ru" rather than through UiTexts, so every other language gets
        // the English text.
        if (canChangeLogin) {
            add(
                SettingsItem.Toggle(
                    if (language == "ru") {
                        "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0442\u044c \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435"
                    } else {
                        "Launch at login"
                    },
                    null,
                    loginEnabled,
                ) { changeLogin(it) },
            )
        }
        add(SettingsItem.Link(UiTexts.ABOUT.resolve(language), null) { onPanel("about") })
    }
    if (!settings.proMode) {
        SettingsSimple(
            rows = basics,
            colors = colors,
            modifier = Modifier.fillMaxSize(),
        )
        // Without this return, the grouped page would also be emitted below the flat one.
        return
    }

    SettingsPro(
        groups = listOf(
            UiTexts.SECTION_MAIN.resolve(language) to basics,
            UiTexts.SECTION_CHECK.resolve(language) to listOf(
                SettingsItem.Link(UiTexts.INTERVAL.resolve(language), "${settings.intervalMinutes} мин") { onPanel("interval") },
                SettingsItem.Toggle(UiTexts.ON_NETWORK_CHANGE.resolve(language), null, settings.onNetworkChange) { repository.setOnNetworkChange(it) },
                SettingsItem.Link(UiTexts.PROBES.resolve(language), settings.probeSet.id) { onPanel("probes") },
            ),
            UiTexts.SECTION_DATA.resolve(language) to listOf(
                SettingsItem.Link(UiTexts.EXPORT.resolve(language), null, onExport),
                SettingsItem.Link(UiTexts.CLEAR.resolve(language), null) { onPanel("clear") },
            ),
        ),
        colors = colors,
        modifier = Modifier.fillMaxSize(),
        grouped = true,
    )
}
