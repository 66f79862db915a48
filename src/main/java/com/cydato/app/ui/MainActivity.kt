package com.cydato.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.cydato.app.AppLanguage
import com.cydato.app.Prefs
import com.cydato.app.Speaker

class MainActivity : ComponentActivity() {
    // Text shared to Ruko from another app, cleared once consumed.
    private var sharedText by mutableStateOf<String?>(null)
    // Asks the UI to open the scam library, cleared once consumed.
    private var openScams by mutableStateOf(false)
    // An image shared to Ruko from another app, cleared once consumed.
    private var sharedImage by mutableStateOf<Uri?>(null)

    companion object {
        // Intent extra that opens the scam library.
        const val EXTRA_OPEN_SCAMS = "open_scams"
    }

    // Applies the language the user chose.
    override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any content is set, so it is ready before the first screen appears.
        Speaker.warmUp(this)
        // The intent is consumed on a fresh start only: a screen recreated after turning the phone
        // keeps where it was and what was typed, and a shared picture is not read again.
        if (savedInstanceState == null) {
            sharedText = sharedTextFrom(intent)
            sharedImage = sharedImageFrom(intent)
            // The intent may be null here, so the comparison with true turns a missing intent into
            // false.
            openScams = intent?.getBooleanExtra(EXTRA_OPEN_SCAMS, false) == true
        }
        // The state properties are read inside the composition, so later changes from onNewIntent
        // recompose with the new values.
        setContent { RukoTheme { RukoApp(
            sharedText, sharedImage, openScams,
            onSharedUsed = { sharedText = null; sharedImage = null },
            onScamsOpened = { openScams = false },
        ) } }
    }

    // Runs if Ruko was already in memory when a new intent arrived.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        sharedText = sharedTextFrom(intent)
        sharedImage = sharedImageFrom(intent)
        // All three values are overwritten, so any earlier share the UI has not consumed yet is
        // dropped.
        openScams = intent.getBooleanExtra(EXTRA_OPEN_SCAMS, false)
    }

    private fun sharedTextFrom(intent: Intent?): String? =
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain")
            /**
             * Only ACTION_SEND with exactly text/plain counts, and a share without EXTRA_TEXT
             * still yields null.
             */
            intent.getStringExtra(Intent.EXTRA_TEXT) else null

    private fun sharedImageFrom(intent: Intent?): Uri? =
        if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true)
            @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM) else null
}


@Composable
fun RukoApp(
    sharedText: String?,
    sharedImage: Uri?,
    openScams: Boolean,
    onSharedUsed: () -> Unit,
    onScamsOpened: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    // The start screen: the dashboard once setup is done, the contact page for a
    // phone already helping someone, otherwise the tour.
    var route by rememberSaveable {
        // The start route is worked out only on first composition and then restored from saved
        // state, so later changes to setupDone or helpingPactId do not move the user by
        // themselves.
        mutableStateOf(
            when {
                prefs.setupDone -> Route.HOME
                prefs.helpingPactId != null -> Route.HELP_SOMEONE
                else -> Route.SETUP
            }
        )
    }
    var checkText by rememberSaveable { mutableStateOf<String?>(null) }
    // Unlike checkText, the image is kept with remember rather than rememberSaveable, so after
    // activity recreation the checker keeps only the text and the image is null.
    var checkImage by remember { mutableStateOf<Uri?>(null) }

    // A shared text or image opens the checker, then the share is marked as used.
    LaunchedEffect(sharedText, sharedImage) {
        // When both are null nothing happens, so a share that has been cleared never resets the
        // route.
        if (sharedText != null || sharedImage != null) {
            checkText = sharedText
            checkImage = sharedImage
            route = Route.CHECK
            onSharedUsed()
        }
    }
    // A request to open the scam list only changes the route once setup is done;
    // it is consumed either way.
    LaunchedEffect(openScams) {
        if (openScams) {
            if (prefs.setupDone) {
                route = Route.SCAMS
            }
            onScamsOpened()
        }
    }

    // BackHandler is off on HOME and SETUP, so the system back leaves the app there.
    BackHandler(enabled = route != Route.HOME && route != Route.SETUP) {
        when (route) {
            // These two cases match the screens' own back callbacks, so the system back and the
            // on-screen back lead to the same place.
            Route.SETUP_CHECK     -> route = Route.SETTINGS
            Route.PRACTICE        -> route = Route.SCAMS
            // The handoff page pops back to Settings, or to the tour before setup is done.
            Route.CONNECT_HELPER  -> route = if (prefs.setupDone) Route.SETTINGS else Route.SETUP
            // Leave the contact page the same way the button does.
            Route.HELP_SOMEONE    -> leaveHelperPage(prefs, context) { route = it }
            // Everything else pops to the dashboard.
            else                  -> route = Route.HOME
        }
    }

    when (route) {
        Route.SETUP_CHECK     -> SetupCheckScreen { route = Route.SETTINGS }
        Route.PRACTICE        -> PracticeScreen(onBack = { route = Route.SCAMS })
        Route.CONNECT_HELPER  -> ConnectHelperScreen(
            // Back to Settings once set up, otherwise to the dashboard.
            onDone = { route = if (prefs.setupDone) Route.SETTINGS else Route.HOME },
        )
        Route.HELP_SOMEONE    -> HelperJoinScreen(
            onDone = { leaveHelperPage(prefs, context) { route = it } },
            // Null once setup is done; otherwise back returns to the tour.
            onSetUpMyself = if (prefs.setupDone) null else ({ route = Route.SETUP }),
        )
        Route.SETUP           -> SetupFlow(
            onDone = { route = Route.HOME },
            onHelpSomeone = { route = Route.HELP_SOMEONE },
        )
        // FIX and FINISH reuse the setup flow with a flag instead of having their own screens, and
        // both return to the dashboard.
        Route.FIX             -> SetupFlow(onDone = { route = Route.HOME }, onlyFix = true)
        Route.FINISH          -> SetupFlow(onDone = { route = Route.HOME }, finish = true)
        Route.HOME            -> HomeScreen(
            onCheck        = { checkText = null; checkImage = null; route = Route.CHECK },
            onSettings     = { route = Route.SETTINGS },
            onFix          = { route = Route.FIX },
            onScams        = { route = Route.SCAMS },
            onConnectHelper = { route = Route.CONNECT_HELPER },
            onFinishSetup  = { route = Route.FINISH },
        )
        Route.SCAMS           -> ScamsScreen(
            onBack     = { route = Route.HOME },
            onPractice = { route = Route.PRACTICE },
        )
        Route.CHECK           -> CheckMessageScreen(initialText = checkText, onBack = { route = Route.HOME }, initialImage = checkImage)
        Route.SETTINGS        -> SettingsScreen(
            onBack         = { route = Route.HOME },
            onSetupCheck   = { route = Route.SETUP_CHECK },
            onFix          = { route = Route.FIX },
            onConnectHelper = { route = Route.CONNECT_HELPER },
            onHelpSomeone  = { route = Route.HELP_SOMEONE },
        )
    }
}

/**
 * The contact page's way out: to Settings once setup is done, closing the app on a
 * phone that is already helping someone, otherwise back to the tour.
 */
private fun leaveHelperPage(prefs: Prefs, context: Context, onRoute: (Route) -> Unit) {
    when {
        prefs.setupDone -> onRoute(Route.SETTINGS)
        // If the context is not an Activity, nothing happens and the route stays on the contact
        // page.
        prefs.helpingPactId != null -> (context as? Activity)?.finish()
        else -> onRoute(Route.SETUP)
    }
}
