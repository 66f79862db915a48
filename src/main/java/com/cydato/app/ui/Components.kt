/*
 * Builds the app's Compose look and shared screen pieces. It defines font families from variable
 * font resources, two Typography sets, two corner shapes, and a theme that chooses the type set by
 * the current language's script. RukoScreen reads MaterialTheme colors and typography, so it takes
 * on this styling only when composed inside RukoTheme. The two requester factories turn Perm
 * values into runtime permission requests or system settings intents, and they report back through
 * onResult without passing the outcome on. The callers must therefore re-check what was granted
 * themselves.
 */
package com.cydato.app.ui

import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydato.app.AppLanguage
import com.cydato.app.Perm
import com.cydato.app.R
import kotlinx.coroutines.delay

/**
 * Ruko design system: fonts, typography, shapes, theme and the shared screen
 * shell.
 *
 * Type: Archivo (variable) for display/headings/brand, Lexend (variable) for
 * body copy. Display styles use tight tracking; body styles leave
 * letterSpacing at 0.
 *
 * Shapes: 6dp for buttons (interaction elements), 12dp for cards.
 */
val DisplayFont = FontFamily(
    Font(
        resId = R.font.archivo_variable,
        weight = FontWeight.ExtraBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(800)),
    ),
)

/**
 * Makes one Font entry per requested weight from the same variable font file, setting its weight
 * axis to the numeric weight. For example, FontWeight.SemiBold becomes axis value 600, so the one
 * file renders at each weight BodyFont lists.
 */
private fun lexend(weight: FontWeight) = Font(
    resId = R.font.lexend_variable,
    weight = weight,
    variationSettings = FontVariation.Settings(FontVariation.weight(weight.weight)),
)

/**
 * Registers the Normal, SemiBold and Bold weights that the body styles below ask for, plus
 * ExtraBold.
 */
val BodyFont = FontFamily(
    lexend(FontWeight.Normal),
    lexend(FontWeight.SemiBold),
    lexend(FontWeight.Bold),
    lexend(FontWeight.ExtraBold),
)

/**
 * Headline and titleLarge slots use DisplayFont, which has only the 800 weight; the other set
 * slots use BodyFont. Slots left unset here, such as displayLarge or bodySmall, keep Material's
 * defaults and so do not get these fonts.
 */
private val rukoTypography = Typography(
    headlineLarge = TextStyle(
        fontSize = 34.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = DisplayFont,
        letterSpacing = (-0.5).sp,
        lineHeight = 38.sp,
    ),
    headlineMedium = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = DisplayFont,
        letterSpacing = (-0.4).sp,
        lineHeight = 34.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = DisplayFont,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = BodyFont,
        lineHeight = 26.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = BodyFont,
        lineHeight = 28.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = BodyFont,
        lineHeight = 24.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = BodyFont,
        lineHeight = 24.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = BodyFont,
        lineHeight = 20.sp,
    ),
)

// Indic scripts (Devanagari etc.) stay on stock fonts, with taller line
// heights. letterSpacing left 0 throughout.
private val indicTypography = Typography(
    headlineLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp),
    titleMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
    bodyLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal, lineHeight = 30.sp),
    bodyMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 26.sp),
    labelLarge = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
    labelMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
)

/**
 * Also used as the theme's small shape and passed directly to RukoScreen's primary button.
 */
val buttonShape = RoundedCornerShape(6.dp)   // interaction elements stay tight
val cardShape = RoundedCornerShape(12.dp)    // cards

@Composable
fun RukoTheme(content: @Composable () -> Unit) {
    // Colors come from resources, so they follow the resource values rather than fixed constants
    // in code.
    val scheme = lightColorScheme(
        primary = colorResource(R.color.teal_700),
        onPrimary = colorResource(R.color.surface),
        background = colorResource(R.color.paper),
        onBackground = colorResource(R.color.ink),
        surface = colorResource(R.color.surface),
        onSurface = colorResource(R.color.ink),
        // Supporting roles (onPrimaryContainer, secondary, outline, …) keep
        // the scheme's defaults.
        error = colorResource(R.color.danger),
    )
    // Latin languages get the Archivo/Lexend type system; other scripts get
    // the stock-font Indic typography.
    val typography = if (AppLanguage.isLatin(LocalContext.current)) rukoTypography else indicTypography
    // Small maps to buttonShape, while medium and large both map to cardShape, so Material
    // components using either larger slot get 12dp corners.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(small = buttonShape, medium = cardShape, large = cardShape),
        typography = typography,
        content = content,
    )
}

/**
 * The shared screen shell: solid colored header above, content below on the
 * theme background. The header is OUTSIDE the scroll so long content can
 * never cover the title/step. Footer actions (primary + optional links) are
 * pinned below the scroll, inside the navigation-bar inset.
 *
 * Pass [onBack] and the shell draws back navigation in the header itself.
 */
@Composable
fun RukoScreen(
    title: String,
    body: String? = null,
    stepLabel: String? = null,
    progress: Float? = null,
    tone: HeaderTone = HeaderTone.TEAL,
    primaryLabel: String? = null,
    onPrimary: () -> Unit = {},
    links: List<Pair<String, () -> Unit>> = emptyList(),
    onBack: (() -> Unit)? = null,
    hero: (@Composable () -> Unit)? = null,
    header: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Only TEAL is tested, so every other HeaderTone value gets the caution colors.
    val headerBg = colorResource(if (tone == HeaderTone.TEAL) R.color.teal_900 else R.color.caution_bg)
    val headerInk = colorResource(if (tone == HeaderTone.TEAL) R.color.surface else R.color.caution_ink)
    // In the caution tone, the soft and ink colors are the same resource, so the step label is not
    // muted there.
    val headerSoft = colorResource(if (tone == HeaderTone.TEAL) R.color.mint_100 else R.color.caution_ink)

    // Three stacked children: header, weighted scroll area, footer. Because the middle one takes
    // weight(1f), the footer keeps its own height at the bottom and the header stays at the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The background is applied before statusBarsPadding, so the header color extends behind
        // the status bar while the header content starts below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(headerBg)
                .statusBarsPadding()
                .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 28.dp),
        ) {
            // Brand header: the Ruko mark + wordmark; the wordmark is live
            // text so it inherits the theme's title style and header color.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Back navigation appears only when a callback is supplied, placed ahead of the
                // mark in the brand row.
                if (onBack != null) {
                    // Slightly trimmed IconButton with a small gap before the mark.
                    IconButton(onClick = onBack, modifier = Modifier.padding(end = 2.dp).size(40.dp)) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.action_back),
                            tint = headerInk,
                        )
                    }
                }
                // The reversed mark is drawn on the dark teal header and the normal mark on the
                // caution background. It has no content description because the "ruko" text beside
                // it carries the name.
                Image(
                    painter = painterResource(
                        if (tone == HeaderTone.TEAL) R.drawable.ic_ruko_mark_reversed
                        else R.drawable.ic_ruko_mark,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
                // The wordmark is a fixed string, not a resource. Under the Indic typography,
                // titleLarge has no DisplayFont, so it renders in the stock font.
                Text("ruko", color = headerInk, style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.height(24.dp))
            // progress is the indicator's filled fraction; for example, 0.5f fills half the width.
            // A null value removes the bar and its spacer.
            if (progress != null) {
                // An empty drawStopIndicator suppresses the end marker, and the rounded clip
                // softens the 6dp bar ends.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = colorResource(R.color.mint_300),
                    trackColor = colorResource(R.color.teal_700),
                    drawStopIndicator = {},
                )
                Spacer(Modifier.height(12.dp))
            }
            // The step label sits between the progress bar and the title, drawn in the softer
            // header color.
            if (stepLabel != null) {
                Text(stepLabel, color = headerSoft, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(6.dp))
            }
            Text(title, color = headerInk, style = MaterialTheme.typography.headlineMedium)
            // Extra header content runs in the header column after the title, so it stays outside
            // the scroll like the title.
            header()
        }

        // verticalScroll comes before padding, so the 24dp padding belongs to the scrolled content
        // and moves with it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
        ) {
            // Optional illustration at the top of the content column.
            if (hero != null) {
                // The hero is drawn above the body text, with a 20dp gap only when it is present.
                hero()
                Spacer(Modifier.height(20.dp))
            }
            if (body != null) {
                // Body text takes the ink resource directly rather than relying on a content color
                // from the theme.
                Text(body, color = colorResource(R.color.ink), style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(16.dp))
            }
            // Caller content follows the optional hero and body inside the same scrolling column.
            content()
        }

        // navigationBarsPadding keeps the footer buttons above the system navigation bar. With no
        // primary label and no links, this column still keeps its 8dp top and 16dp bottom padding
        // plus the inset.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 16.dp),
        ) {
            if (primaryLabel != null) {
                // Full width with at least 56dp of height. onPrimary defaults to a no-op, so a
                // label without a handler draws a button that does nothing.
                Button(
                    onClick = onPrimary,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    shape = buttonShape,
                    colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.teal_700)),
                ) {
                    // Centered text keeps a wrapped, multi-line label aligned inside the
                    // full-width button.
                    Text(primaryLabel, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
                }
            }
            // Links render in list order, each as a full-width text button at least 48dp tall.
            // Each Pair is destructured into its label and callback.
            links.forEach { (linkLabel, onClick) ->
                TextButton(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    // Link text uses the bodyLarge style, not a label style, and teal_700 so it
                    // reads as a link under the primary button.
                    Text(
                        linkLabel,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colorResource(R.color.teal_700),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** Tinted info surface: full width, card shape, 16dp inner padding. */
@Composable
fun InfoBox(
    background: Color,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied first. The background is drawn with cardShape before the
    // padding, so the 16dp inset lies inside the tinted area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(background, cardShape)
            .padding(16.dp),
        content = content,
    )
}

/** Ticks every second while composed. */
@Composable
fun rememberTicker(): Int {
    // Both the counter and the effect live only while this call is composed. Leaving composition
    // discards the count and cancels the loop, so the value restarts at 0 on the next entry.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once per entry into composition rather than on each
    // recomposition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick++
        }
    }
    // Returns the seconds since entry, for example 3 after about three seconds. Each increment
    // recomposes the callers that read it.
    return tick
}

/** Bundled permission launcher: requests the runtime permissions of several
 *  perms in one multi-permission request. Perms without a runtime
 *  permission are skipped; nothing is launched if none remain. */
@Composable
fun rememberPopupRequester(onResult: () -> Unit = {}): (List<Perm>) -> Unit {
    // The result callback ignores the grant map and just calls onResult.
    val popup = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { onResult() }
    // The lambda is remembered against the launcher, so callers get a stable function across
    // recompositions.
    return remember(popup) {
        { perms: List<Perm> ->
            val runtime = perms.flatMap { perm ->
                when (perm) {
                    // Example: [PHONE, NOTIFICATIONS] on API 33 or later asks for both permissions
                    // in one dialog. On API 32 the same list asks only for READ_PHONE_STATE.
                    Perm.PHONE -> listOf(android.Manifest.permission.READ_PHONE_STATE)
                    Perm.CONTACTS -> listOf(android.Manifest.permission.READ_CONTACTS)
                    Perm.NOTIFICATIONS ->
                        if (Build.VERSION.SDK_INT >= 33) listOf(android.Manifest.permission.POST_NOTIFICATIONS)
                        else emptyList()
                    else -> emptyList()
                }
            }
            // When no listed perm maps to a runtime permission, as with [USAGE], nothing is
            // launched and onResult is never called.
            if (runtime.isNotEmpty()) popup.launch(runtime.toTypedArray())
        }
    }
}

/**
 * One-permission-at-a-time requests: runtime permissions request themselves; the
 * special-access ones (Usage access, notification listener, Draw over apps) can
 * only be granted inside Settings, so we hand off to the matching system screen
 * and report back through [onResult] when the user returns.
 */
@Composable
fun rememberPermissionRequester(onResult: () -> Unit = {}): (Perm) -> Unit {
    // The context is captured for the role manager lookup and for the package name in the overlay
    // intent.
    val context = LocalContext.current
    // Both launchers route to the same onResult without inspecting what came back, whether from
    // the permission dialog or the settings screen.
    val runtimeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { onResult() }
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { onResult() }

    // Keyed on the launchers and the context, so the returned lambda is rebuilt only when one of
    // them changes.
    return remember(settingsLauncher, context, runtimeLauncher) {
        { perm: Perm ->
            when (perm) {
                Perm.PHONE -> runtimeLauncher.launch(arrayOf(android.Manifest.permission.READ_PHONE_STATE))
                Perm.CONTACTS -> runtimeLauncher.launch(arrayOf(android.Manifest.permission.READ_CONTACTS))
                // Below API 33 notifications need no runtime permission, so nothing launches and
                // onResult does not fire.
                Perm.NOTIFICATIONS -> {
                    if (Build.VERSION.SDK_INT >= 33) {
                        runtimeLauncher.launch(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS))
                    }
                }
                // Below API 29 nothing is launched and onResult is not called.
                Perm.CALL_SCREENING -> {
                    // Call screening is a role: Android shows its own
                    // default-app picker.
                    if (Build.VERSION.SDK_INT >= 29) {
                        val roleManager = context.getSystemService(RoleManager::class.java)
                        settingsLauncher.launch(
                            roleManager.createRequestRoleIntent("android.app.role.CALL_SCREENING"),
                        )
                    }
                }
                // Opens the general usage access list, not this app's own entry, since no package
                // URI is attached.
                Perm.USAGE -> settingsLauncher.launch(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                // The package URI opens the overlay setting for this app specifically.
                Perm.OVERLAY -> settingsLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
                // Opens the notification listener settings through the action given as a string
                // literal rather than a Settings constant.
                Perm.NOTIFICATION_ACCESS ->
                    settingsLauncher.launch(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            }
        }
    }
}
