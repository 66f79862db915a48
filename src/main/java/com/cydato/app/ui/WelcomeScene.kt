/*
 * Draws a looping animated illustration on a Compose Canvas: a seated figure answering a ringing
 * phone, a small bot beside her, and a speech bubble whose word changes partway through. One
 * linear progress value from loop() drives every motion and fade, and each one is read from
 * keyframes() through ease() or linear(), so all changes stay in step. All drawing uses scene
 * units, which the canvas scales by its width over CROP_W and shifts by the crop origin. Later
 * draws paint over earlier ones, so the order of the calls sets the layering. Paths come from one
 * remembered ScenePaths instance, and colors and text are resolved from resources during
 * composition.
 */
package com.cydato.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import com.cydato.app.R
import kotlin.math.PI
import kotlin.math.sin

/**
 * The visible window of the scene, in scene units: CROP_X and CROP_Y are moved to the canvas
 * origin, and CROP_W / CROP_H fixes the aspect ratio (600 / 330 ≈ 1.82).
 */
private const val CROP_X = 20f
private const val CROP_Y = 50f
private const val CROP_W = 600f
private const val CROP_H = 330f

/**
 * Fixed colors for the figure and chair; the wall, floor, bot, phone screens and text take
 * resource colors read in WelcomeScene instead.
 */
private val Skin = Color(0xFFB87A55)
private val SkinDark = Color(0xFF9E6444)
private val Saree = Color(0xFFB5533C)
private val Gold = Color(0xFFE3A33B)
private val Hair = Color(0xFFD5D9DD)
private val HairDark = Color(0xFFAEB4BB)
private val Lip = Color(0xFF5B2A22)
private val Shoe = Color(0xFF5B3F2E)
private val Bindi = Color(0xFF8C2F39)
private val Blush = Color(0xFFE07A5F)
private val ChairBack = Color(0xFFE6DCCB)
private val ChairSeat = Color(0xFFD3C4AA)
private val ChairArm = Color(0xFFDCCFB8)
private val ChairLeg = Color(0xFFB9A888)

/**
 * Animated welcome illustration of a grandmother on the phone next to the
 * Ruko bot, drawn with canvas primitives in scene units cropped to
 * CROP_W x CROP_H. Every motion is keyed off one looping progress value,
 * and the whole scene is hidden from accessibility.
 */
@Composable
fun WelcomeScene(modifier: Modifier = Modifier) {
    // Looping progress; keyframe times below are fractions of the loop.
    val t by loop(5_000)

    // Resource colors are read here in composition and passed to the draw helpers as arguments,
    // because colorResource cannot be called inside the draw lambda.
    val teal = colorResource(R.color.teal_900)
    val mint = colorResource(R.color.mint_100)
    val ink = colorResource(R.color.ink)
    val danger = colorResource(R.color.danger)
    val line = colorResource(R.color.line)
    // say uses this measurer to lay out the bubble text again on every frame the text is visible.
    val textMeasurer = rememberTextMeasurer()

    // Strings are resolved once per composition; the draw lambda captures them.
    val stopWord = stringResource(R.string.welcome_scene_stop)
    val safeWord = stringResource(R.string.welcome_scene_safe)

    // remember keeps a single ScenePaths for the life of this composable, so every frame draws the
    // same path objects.
    val paths = remember { ScenePaths() }

    Canvas(
        modifier
            .fillMaxWidth()
            .aspectRatio(CROP_W / CROP_H)
            .clearAndSetSemantics { },
    ) {
        // Scene-to-pixel factor: a canvas 1200 px wide gives s = 2, and aspectRatio makes it 660
        // px tall, so the 600 x 330 crop fills it exactly.
        val s = size.width / CROP_W
        // The translate is applied to the content first and the scale second, so scene point (20,
        // 50) maps to pixel (0, 0) and (620, 380) maps to (600s, 330s), the bottom-right corner.
        withTransform({
            scale(s, s, pivot = Offset.Zero)
            translate(left = -CROP_X, top = -CROP_Y)
        }) {
            // Mint wall and floor.
            drawCircle(mint, radius = 150f, center = Offset(468f, 228f))
            // Floor line at y = 361; the chair legs, shoes and bot feet sit just above it.
            drawLine(
                color = line,
                start = Offset(24f, 361f),
                end = Offset(616f, 361f),
                strokeWidth = 3f,
                cap = StrokeCap.Round,
            )

            // Floor shadows and the armchair.
            drawOval(line, Offset(86f, 355f), Size(148f, 14f))
            // The shadows and the chair are drawn before grandmother() so the figure appears
            // seated in front of the chair.
            drawOval(line, Offset(338f, 354f), Size(264f, 16f))
            box(ChairBack, 375f, 148f, 190f, 172f, 36f)
            box(ChairLeg, 372f, 335f, 12f, 26f, 4f)
            box(ChairLeg, 556f, 335f, 12f, 26f, 4f)
            box(ChairSeat, 358f, 284f, 224f, 54f, 20f)
            box(ChairArm, 553f, 242f, 42f, 104f, 18f)

            // Drawn after the chair but before the bot and bubble, so those two paint over her
            // wherever they overlap.
            grandmother(t, paths, ink, teal, mint, danger)
            // The bot uses its own small units, scaled 3x and then moved to (88, 180): its hip
            // pivot (32, 57) lands at (32·3 + 88, 57·3 + 180) = (184, 351), just above the floor
            // line.
            withTransform({
                translate(88f, 180f)
                scale(3f, 3f, pivot = Offset.Zero)
            }) {
                rukoBot(t, paths, teal)
            }

            // Speech bubble with a brief 1 -> 1.06 -> 1 pop as each line appears.
            val pop = t.ease(0f to 1f, 0.03f to 1.06f, 0.06f to 1f, 0.44f to 1f, 0.48f to 1.06f, 0.52f to 1f, 1f to 1f)
            // pop peaks at t = 0.03 and again at t = 0.48, as the safe word fades in. The pivot
            // (160, 136) keeps that point fixed while the rest of the bubble grows around it.
            withTransform({ scale(scaleX = pop, scaleY = pop, pivot = Offset(160f, 136f)) }) {
                // Fill first, then an outline of the same rectangle, so the border sits on top of
                // the white.
                drawRoundRect(
                    Color.White,
                    topLeft = Offset(100f, 62f),
                    size = Size(132f, 56f),
                    cornerRadius = CornerRadius(18f),
                )
                drawRoundRect(
                    ink,
                    topLeft = Offset(100f, 62f),
                    size = Size(132f, 56f),
                    cornerRadius = CornerRadius(18f),
                    style = Stroke(width = 2.5f),
                )
                // The tail is filled and then outlined, like the bubble body; the white rect that
                // follows paints over the seam.
                drawPath(paths.tail, Color.White)
                drawPath(paths.tail, ink, style = Stroke(width = 2.5f, join = StrokeJoin.Round))
                // Covers the bubble border where the tail joins it.
                drawRect(Color.White, Offset(151f, 112f), Size(20f, 5f))

                // The stop word is fully visible until 0.4, fades out by 0.44 and comes back from
                // 0.92 to 0.96. The safe word fades in from 0.44 to 0.49 and out from 0.88 to
                // 0.92, so the two never overlap. The sizes are 30 and 24 units.
                say(textMeasurer, stopWord, 30f, 99f, teal, t.ease(0f to 1f, 0.4f to 1f, 0.44f to 0f, 0.92f to 0f, 0.96f to 1f, 1f to 1f))
                say(textMeasurer, safeWord, 24f, 98f, teal, t.ease(0f to 0f, 0.44f to 0f, 0.49f to 1f, 0.88f to 1f, 0.92f to 0f, 1f to 0f))
            }
        }
    }
}

/** Builds a [Path] from the given drawing commands. */
internal fun path(block: Path.() -> Unit): Path = Path().apply(block)

// -- geometry helpers ---------------------------------------------------------

private fun DrawScope.box(
    color: Color,
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    r: Float,
    alpha: Float = 1f,
) {
    // Rounded rectangle given as top-left x, y, then width, height and corner radius, with an
    // optional alpha.
    drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(r), alpha = alpha)
}

/**
 * Strokes an open path with round caps and joins; used for the arms, brows, happy eyes, the check
 * mark and the buzz marks.
 */
private fun DrawScope.limb(path: Path, color: Color, width: Float, alpha: Float = 1f) {
    drawPath(path, color, alpha, Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.say(
    measurer: TextMeasurer,
    text: String,
    units: Float,
    baseline: Float,
    color: Color,
    alpha: Float,
) {
    // Below this alpha the word cannot be seen, so both measuring and drawing are skipped for that
    // frame.
    if (alpha <= 0.01f) return
    // units.toSp() treats units as pixels inside the already scaled canvas, so the text grows with
    // s along with the rest of the scene.
    val layout = measurer.measure(
        text = text,
        style = TextStyle(color, fontSize = units.toSp(), fontWeight = FontWeight.ExtraBold, fontFamily = DisplayFont),
    )
    // Centred horizontally on the bubble, first baseline at [baseline].
    drawText(
        layout,
        topLeft = Offset(166f - layout.size.width / 2f, baseline - layout.firstBaseline),
        alpha = alpha,
    )
}

// -- actors -------------------------------------------------------------------

private fun DrawScope.grandmother(
    t: Float,
    p: ScenePaths,
    ink: Color,
    teal: Color,
    mint: Color,
    danger: Color,
) {
    // scamPhase uses the same keyframes as the stop word's alpha. safePhase rises from 0.42 to
    // 0.47, so the faces cross-fade: at t = 0.43, scamPhase ≈ 0.16 and safePhase ≈ 0.10.
    val scamPhase = t.ease(0f to 1f, 0.4f to 1f, 0.44f to 0f, 0.92f to 0f, 0.96f to 1f, 1f to 1f)
    val safePhase = t.ease(0f to 0f, 0.42f to 0f, 0.47f to 1f, 0.88f to 1f, 0.92f to 0f, 1f to 0f)

    // legs and shoes
    box(Saree, 438f, 318f, 27f, 38f, 9f)
    box(Saree, 475f, 318f, 27f, 38f, 9f)
    drawOval(Shoe, Offset(433f, 352f), Size(34f, 12f))
    drawOval(Shoe, Offset(473f, 352f), Size(34f, 12f))

    // skirt, top, pallu, resting arm
    box(Saree, 418f, 288f, 104f, 42f, 19f)
    // Layering: skirt, then torso over it, the pallu over the torso, and the resting arm on top.
    drawPath(p.torso, Saree)
    drawPath(p.pallu, Gold)
    limb(p.restingArm, Saree, 21f)

    // hand and neck
    drawCircle(Skin, 10f, Offset(499f, 294f))
    box(SkinDark, 460f, 194f, 20f, 28f, 7f)

    // Everything in this block rotates about (470, 214), inside the neck box: +2° while the phone
    // rings and −5° through the safe phase. At t = 0.45 the tilt is halfway to −5°, at −2.5°.
    withTransform({ rotate(degrees = t.ease(0f to 0f, 0.06f to 2f, 0.34f to 2f, 0.4f to 0f, 0.5f to -5f, 0.86f to -5f, 0.94f to 0f, 1f to 0f), pivot = Offset(470f, 214f)) }) {
        // The bun is drawn before the face circle, so the face covers its lower edge.
        drawCircle(Hair, 17f, Offset(470f, 122f))
        drawCircle(SkinDark, 7f, Offset(432f, 176f))
        drawCircle(SkinDark, 7f, Offset(508f, 176f))
        drawCircle(Skin, 38f, Offset(470f, 172f))
        drawPath(p.hairCap, Hair)
        drawLine(HairDark, Offset(470f, 130f), Offset(470f, 149f), 2.5f, StrokeCap.Round)
        drawCircle(Bindi, 3f, Offset(470f, 160f))

        // face: worried brows, eyes and open mouth during the scam, happy brows, eyes and smile when safe
        if (scamPhase > 0.01f) {
            drawLine(ink, Offset(445f, 161f), Offset(461f, 156f), 3f, StrokeCap.Round, alpha = scamPhase)
            drawLine(ink, Offset(479f, 156f), Offset(495f, 161f), 3f, StrokeCap.Round, alpha = scamPhase)
            drawCircle(ink, 3.4f, Offset(455f, 177f), scamPhase)
            drawCircle(ink, 3.4f, Offset(485f, 177f), scamPhase)
            drawOval(Lip, Offset(465f, 192f), Size(10f, 12f), scamPhase)
        }
        if (safePhase > 0.01f) {
            listOf(p.happyBrowL, p.happyBrowR, p.happyEyeL, p.happyEyeR).forEach { limb(it, ink, 3f, safePhase) }
            drawPath(p.smile, Lip, safePhase)
            // The smile is filled and then outlined in the same color, which rounds its corners.
            drawPath(p.smile, Lip, safePhase, Stroke(2f, join = StrokeJoin.Round))
            // Blush reaches at most 35% opacity, when safePhase is 1.
            drawCircle(Blush, 7f, Offset(445f, 192f), safePhase * .35f)
            drawCircle(Blush, 7f, Offset(495f, 192f), safePhase * .35f)
        }
        // glasses
        drawCircle(Color.White, 11.5f, Offset(455f, 177f), alpha = .18f)
        drawCircle(Color.White, 11.5f, Offset(485f, 177f), alpha = .18f)
        drawCircle(ink, 11.5f, Offset(455f, 177f), style = Stroke(2.6f))
        drawCircle(ink, 11.5f, Offset(485f, 177f), style = Stroke(2.6f))
        limb(p.bridge, ink, 2.6f)
    }

    // phone arm
    limb(p.phoneArm, Saree, 21f)

    // the phone itself, shaking while it rings
    val jitter = if (t < 0.4f) sin(t * 2f * PI.toFloat() / .04f) * 1.6f else 0f
    // For t < 0.4 the sine completes one cycle per 0.04 of the loop (200 ms at 5 s), with an
    // amplitude of ±1.6 units. At t = 0.4, sin(20π) = 0, so the shaking stops without a jump.
    withTransform({ translate(left = jitter) }) {
        box(ink, 364f, 178f, 48f, 82f, 9f)
        if (scamPhase > 0.01f) {
            box(danger, 368f, 184f, 40f, 70f, 5f, alpha = scamPhase)
            // The warning icon reuses the octagon path at half size, placed at (377, 196). The two
            // bars inside use the octagon's own units, so bar x = 15 lands at 377 + 7.5 = 384.5.
            withTransform({
                translate(left = 377f, top = 196f)
                scale(0.5f, 0.5f, pivot = Offset.Zero)
            }) {
                drawPath(p.octagon, Color.White, alpha = scamPhase)
                drawPath(p.octagon, Color.White, alpha = scamPhase, style = Stroke(4f, join = StrokeJoin.Round))
                box(danger, 15f, 15f, 6f, 18f, 3f, alpha = scamPhase)
                box(danger, 27f, 15f, 6f, 18f, 3f, alpha = scamPhase)
            }
            // The two bars under the icon are at full and 75% opacity; the safe screen repeats the
            // layout in teal at 55% and 35%.
            box(Color.White, 376f, 230f, 24f, 3.5f, 1.75f, alpha = scamPhase)
            box(Color.White, 379f, 238f, 18f, 3.5f, 1.75f, alpha = scamPhase * .75f)
        }
        if (safePhase > 0.01f) {
            box(mint, 368f, 184f, 40f, 70f, 5f, alpha = safePhase)
            drawCircle(teal, 12f, Offset(388f, 212f), alpha = safePhase)
            limb(p.check, Color.White, 3.2f, safePhase)
            box(teal, 376f, 232f, 24f, 3.5f, 1.75f, alpha = safePhase * .55f)
            box(teal, 379f, 240f, 18f, 3.5f, 1.75f, alpha = safePhase * .35f)
        }
        // The hand is inside the jitter transform so it shakes with the phone, and it is drawn
        // after the screen so it overlaps the screen's corner.
        drawCircle(Skin, 11f, Offset(406f, 252f))
    }

    // buzz marks while the phone rings
    val buzz = t.linear(
        0f to 1f, 0.04f to 1f, 0.08f to 0f, 0.12f to 1f, 0.16f to 0f,
        0.2f to 1f, 0.24f to 0f, 0.28f to 1f, 0.32f to 0f, 0.36f to 1f, 0.4f to 0f, 1f to 0f,
    )
    // buzz uses linear keyframes: after holding at 1 until 0.04, it falls to 0 five times,
    // climbing back to 1 in 0.04 between falls. The last fall ends at 0.4, the same moment the
    // jitter stops.
    if (buzz > 0.01f) {
        p.buzz.forEach { limb(it, ink, 3f, buzz) }
    }
}

private fun DrawScope.rukoBot(t: Float, p: ScenePaths, teal: Color) {
    // At 0.46 the jump reaches −3 bot units, which is 9 scene units upward after the 3x scale, as
    // the safe phase begins.
    val jump = t.ease(0f to 0f, 0.42f to 0f, 0.46f to -3f, 0.5f to 0f, 1f to 0f)
    // boop enlarges both hands to 1.18 twice while the phone rings, peaking at 0.11 and 0.27.
    val boop = t.ease(0f to 1f, 0.06f to 1f, 0.11f to 1.18f, 0.16f to 1f, 0.22f to 1f, 0.27f to 1.18f, 0.32f to 1f, 1f to 1f)

    withTransform({ translate(top = jump) }) {
        // legs; the right one taps
        limb(p.legL, teal, 6f)
        // The right leg taps: between 0.48 and 0.88 it swings to −10° and back five times about
        // the hip (32, 57).
        withTransform({ rotate(degrees = t.ease(0f to 0f, 0.48f to 0f, 0.52f to -10f, 0.56f to 0f, 0.6f to -10f, 0.64f to 0f, 0.68f to -10f, 0.72f to 0f, 0.76f to -10f, 0.8f to 0f, 0.84f to -10f, 0.88f to 0f, 1f to 0f), pivot = Offset(32f, 57f)) }) {
            limb(p.legR, teal, 6f)
        }

        // left arm: swings up and back, its hand fading out
        val raised = t.ease(0f to 0f, 0.4f to 0f, 0.48f to -30f, 0.9f to -30f, 0.96f to 0f, 1f to 0f)
        // The left arm has two joints. The upper segment rotates by raised about the shoulder (4,
        // 27), and the nested forearm turns a further 200° about the elbow (−6, 27), so it follows
        // the upper arm.
        withTransform({ rotate(degrees = raised, pivot = Offset(4f, 27f)) }) {
            drawLine(teal, Offset(4f, 27f), Offset(-6f, 27f), 6f, StrokeCap.Round)
            withTransform({ rotate(degrees = t.ease(0f to 0f, 0.4f to 0f, 0.48f to 200f, 0.9f to 200f, 0.96f to 0f, 1f to 0f), pivot = Offset(-6f, 27f)) }) {
                drawLine(teal, Offset(-6f, 27f), Offset(-6f, 15f), 6f, StrokeCap.Round)
                // The hand fades out between 0.4 and 0.45, while the arm is swinging, and returns
                // between 0.92 and 0.96 as the arm comes back down.
                val palm = t.ease(0f to 1f, 0.4f to 1f, 0.45f to 0f, 0.92f to 0f, 0.96f to 1f, 1f to 1f)
                withTransform({ scale(boop, boop, pivot = Offset(-6f, 15f)) }) {
                    box(teal, -10.5f, 3f, 9f, 12f, 4f, alpha = palm)
                }
            }
        }

        // right arm: lifts and waves
        withTransform({ rotate(degrees = t.ease(0f to 0f, 0.4f to 0f, 0.48f to -10f, 0.9f to -10f, 0.96f to 0f, 1f to 0f), pivot = Offset(44f, 27f)) }) {
            // The right upper arm lifts to −10° for the safe phase. The forearm waves to 30° and
            // back three times between 0.48 and 0.84.
            drawLine(teal, Offset(44f, 27f), Offset(54f, 27f), 6f, StrokeCap.Round)
            withTransform({ rotate(degrees = t.ease(0f to 0f, 0.48f to 0f, 0.54f to 30f, 0.6f to 0f, 0.66f to 30f, 0.72f to 0f, 0.78f to 30f, 0.84f to 0f, 0.9f to 0f, 1f to 0f), pivot = Offset(54f, 27f)) }) {
                drawLine(teal, Offset(54f, 27f), Offset(54f, 15f), 6f, StrokeCap.Round)
                withTransform({ scale(boop, boop, pivot = Offset(54f, 15f)) }) {
                    box(teal, 49.5f, 3f, 9f, 12f, 4f)
                }
            }
        }

        // The body is filled and then stroked in the same color with round joins, which softens
        // its corners. It is drawn after the limbs, so any overlap with them lies beneath it.
        drawPath(p.octagon, teal)
        drawPath(p.octagon, teal, style = Stroke(4f, join = StrokeJoin.Round))

        // pixel eyes squint into the happy shape during the safe phase
        val squint = t.ease(0f to 1f, 0.42f to 1f, 0.48f to .15f, 0.88f to .15f, 0.92f to 1f, 1f to 1f)
        val pixelAlpha = t.ease(0f to 1f, 0.42f to 1f, 0.48f to 0f, 0.88f to 0f, 0.92f to 1f, 1f to 1f)
        // Each eye shrinks vertically to 0.15 about a point near its middle: an eye 18 units tall
        // becomes 2.7 units while pixelAlpha fades it to 0.
        withTransform({ scale(1f, squint, pivot = Offset(18f, 25.8f)) }) {
            box(Color.White, 15f, 15f, 6f, 18f, 3f, alpha = pixelAlpha)
        }
        withTransform({ scale(1f, squint, pivot = Offset(30f, 25.8f)) }) {
            box(Color.White, 27f, 15f, 6f, 18f, 3f, alpha = pixelAlpha)
        }
        // The smile fades in from 0.43 to 0.49 and out from 0.87 to 0.9, inside the window where
        // the pixel eyes are hidden.
        val smileAlpha = t.ease(0f to 0f, 0.43f to 0f, 0.49f to 1f, 0.87f to 1f, 0.9f to 0f, 1f to 0f)
        if (smileAlpha > 0.01f) {
            limb(p.smileL, Color.White, 4f, smileAlpha)
            limb(p.smileR, Color.White, 4f, smileAlpha)
        }
    }
}

// -- keyframes ----------------------------------------------------------------

private fun Float.ease(vararg k: Pair<Float, Float>): Float = keyframes(this, k, true)

/**
 * Same keyframe lookup as ease, but without smoothstep, so each segment changes at a constant
 * rate.
 */
private fun Float.linear(vararg k: Pair<Float, Float>): Float = keyframes(this, k, false)

/**
 * Interpolates between (time, value) keyframes, with smoothstep easing when
 * [eased] is set. Values are held before the first and after the last keyframe.
 */
private fun keyframes(t: Float, k: Array<out Pair<Float, Float>>, eased: Boolean): Float {
    // Needs at least one keyframe, with times in ascending order. An empty array makes first()
    // throw, and out-of-order times pick the wrong segment.
    if (t <= k.first().first) return k.first().second
    for (i in 1 until k.size) {
        val (t1, v1) = k[i]
        if (t <= t1) {
            val (t0, v0) = k[i - 1]
            // Two keyframes with the same time give f = 1, so the value jumps to v1 and no
            // division by zero occurs.
            val f = if (t1 > t0) (t - t0) / (t1 - t0) else 1f
            // Smoothstep 3f² − 2f³ has zero slope at both ends of each segment: f = 0.25 gives
            // 0.15625, and f = 0.5 stays at 0.5.
            val e = if (eased) f * f * (3f - 2f * f) else f
            // Head tilt example: t = 0.45 between (0.4, 0) and (0.5, −5) gives f = 0.5, e = 0.5
            // and a result of −2.5.
            return (v1 - v0) * e + v0
        }
    }
    // Past the last keyframe time, the last value is held.
    return k.last().second
}

/** A progress from 0 to 1 over [periodMs] that starts over when it ends. */
@Composable
internal fun loop(periodMs: Int): State<Float> =
    rememberInfiniteTransition(label = "loop").animateFloat(
        0f, 1f, infiniteRepeatable(tween(periodMs, easing = LinearEasing)), label = "progress",
    )
