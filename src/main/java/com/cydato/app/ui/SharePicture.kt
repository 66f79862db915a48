/*
 * Builds 1080-pixel square share pictures and sends them to other apps. forCard and invite turn
 * strings and resource colours into a list of Panel values and pass it to draw, which paints a
 * header, a fitted title, the panels, a robot figure and a footer onto a new bitmap. share writes
 * that bitmap as a PNG into the cache and sends it through a FileProvider URI. shareOrText wraps
 * drawing and sending in one try, so any failure runs the caller's fallback. Fonts and colours are
 * looked up again on every draw call, and no state is kept between calls.
 */
package com.cydato.app.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.cydato.app.R
import com.cydato.app.RukoLog
import com.cydato.engine.ScamCard
import com.cydato.engine.inLang
import java.io.File

/**
 * The picture we send: a 1080 square in the app's card style, set in Archivo and Lexend.
 */
object SharePicture {

    /**
     * Used as both width and height. Every fixed coordinate in draw assumes this size: header to
     * 300, cards from 340 to 900, footer from 940.
     */
    private const val SIZE = 1080
    private const val PAD = 64f

    /**
     * Pairs a typeface with the weight that text() applies through fontVariationSettings. This
     * lets one variable font file give 400, 600 and 800.
     */
    private class Face(val typeface: Typeface, val weight: Int)

    fun forCard(context: Context, card: ScamCard, lang: String): Bitmap {
        /**
         * Trims whitespace and strips straight or curly double quotes from both ends before
         * curling inner pairs. A source with its own outer quotes then gets exactly one pair of
         * curly quotes in the panel text.
         */
        val quote = inLang(card.theySay, lang).trim().trim('"', '“', '”').curly()
        return draw(
            context = context,
            label = context.getString(R.string.share_pic_label),
            title = inLang(card.name, lang).curly(),
            panels = listOf(
                Panel(
                    heading = context.getString(R.string.share_pic_they_say),
                    text = "“$quote”",
                    background = context.color(R.color.surface),
                    headingColor = context.color(R.color.ink_soft),
                    border = context.color(R.color.line),
                ),
                Panel(
                    heading = context.getString(R.string.share_pic_spot),
                    text = inLang(card.redFlag, lang).curly(),
                    background = context.color(R.color.danger_bg),
                    headingColor = context.color(R.color.danger),
                ),
            ),
            footerTitle = context.getString(R.string.share_pic_footer_title),
        )
    }

    /** Turns straight double quotes into curly ones. */
    private fun String.curly(): String = replace(Regex("\"([^\"]*)\"")) { "“${it.groupValues[1]}”" }

    /**
     * Same layout as forCard, with a single bordered panel. All the text comes from string
     * resources.
     */
    fun invite(context: Context): Bitmap = draw(
        context = context,
        label = context.getString(R.string.invite_pic_label),
        title = context.getString(R.string.invite_pic_title),
        panels = listOf(
            Panel(
                heading = context.getString(R.string.invite_pic_heading),
                text = context.getString(R.string.invite_pic_body),
                background = context.color(R.color.surface),
                headingColor = context.color(R.color.ink_soft),
                border = context.color(R.color.line),
            ),
        ),
        footerTitle = context.getString(R.string.invite_pic_footer_title),
    )

    /**
     * Writes the picture to the cache as a PNG and sends it together with the text, to WhatsApp
     * if it is installed, otherwise through the system chooser.
     */
    fun share(context: Context, picture: Bitmap, name: String, text: String) {
        // If the directory already exists, the call does nothing and writing goes on.
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // A repeated name overwrites the earlier PNG, so the cache holds at most one file per
        // name.
        val file = File(dir, "$name.png")
        // PNG is lossless, so the quality argument of 100 does not change the output.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Throws IllegalArgumentException if no configured provider with this authority covers the
        // file. shareOrText catches that and runs its fallback.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.share", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // ClipData is what actually grants the recipient the file; EXTRA_STREAM alone only names it.
        send.clipData = ClipData.newRawUri(null, uri)

        // Straight to WhatsApp if it is installed; failing that, the system chooser.
        try {
            // Sends a copy restricted to one package, which leaves send untouched for the chooser.
            // Starting it throws ActivityNotFoundException when no activity in that package
            // handles the intent.
            context.startActivity(Intent(send).setPackage("com.whatsapp"))
        } catch (_: ActivityNotFoundException) {
            // The chooser is a new intent, so the new-task and read-grant flags are set on it
            // again.
            context.startActivity(
                Intent.createChooser(send, null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    /** Share the picture if it can be drawn and sent; otherwise run the fallback. */
    fun shareOrText(context: Context, name: String, text: String, picture: () -> Bitmap, fallback: () -> Unit) {
        // picture() runs inside the try, so a drawing failure falls back just like a sending
        // failure does.
        try {
            share(context, picture(), name, text)
            RukoLog.log("SHARE_PICTURE name=$name")
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            RukoLog.log("SHARE_PICTURE_FAILED ${e.javaClass.simpleName}")
            fallback()
        }
    }

    // MARK: - Drawing

    fun draw(
        context: Context,
        label: String,
        title: String,
        panels: List<Panel>,
        footerTitle: String,
    ): Bitmap {
        // Each call makes a new bitmap, which the caller owns.
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val teal = context.color(R.color.teal_900)
        val ink = context.color(R.color.ink)
        // The weights are 800 for the title and footer title, 400 for body text and 600 for labels
        // and headings.
        val archivo = context.font(R.font.archivo_variable, 800)
        val lexend = context.font(R.font.lexend_variable, 400)
        val lexendSemi = context.font(R.font.lexend_variable, 600)

        canvas.drawColor(context.color(R.color.paper))

        // Header.
        canvas.drawRect(0f, 0f, SIZE.toFloat(), 300f, fill(teal))
        // The label's baseline sits at 84, inside the 300-pixel teal header.
        val labelPaint = text(lexendSemi, 28f, context.color(R.color.mint_300)).apply { letterSpacing = 0.04f }
        canvas.drawText(label.uppercase(), PAD, 84f, labelPaint)

        // Shrink the type rather than let the longest name push the flag off the picture.
        val titleLayout = fit(
            text = title,
            face = archivo,
            width = SIZE - PAD * 2,
            maxHeight = 164f,
            sizes = listOf(56f, 50f, 44f, 38f),
            color = Color.WHITE,
            spacing = 1.12f,
        )
        // The title starts at 112 and may be at most 164 tall, so it ends by 276, above the
        // header's bottom edge at 300.
        canvas.save()
        canvas.translate(PAD, 112f)
        titleLayout.draw(canvas)
        canvas.restore()

        // The cards. They measure themselves, so two lines push the flag down rather than
        // collide with it. The size steps down until the whole thing fits above the robot.
        val top = 340f
        // The cards must fit between 340 and 900, a height of 560.
        val bottom = 900f
        val gap = 28f
        val inset = 32f
        // Each card adds 24 + 30 + 8 + 28 = 90 pixels to its body text height.
        val padTop = 24
        val labelHeight = 30
        val padBottom = 28

        var bodySize = 34f
        var layouts: List<StaticLayout>
        // Lays out every panel at the current size, with a text width of 656 − 64 = 592. It then
        // steps down by 2 from 34 until the total fits. For example, two bodies 250 tall need 2 ×
        // 340 + 28 = 708, which is more than 560, so the size shrinks. At 20 the loop stops even
        // if the cards still overflow.
        while (true) {
            layouts = panels.map { panel ->
                layout(panel.text, lexend, 656f - inset * 2, bodySize, ink, 1.45f)
            }
            val needed = layouts.sumOf { it.height + padTop + labelHeight + 8 + padBottom } +
                gap * (panels.size - 1)
            if (needed <= bottom - top || bodySize <= 20f) break
            bodySize -= 2f
        }

        var y = top
        // The colour starts at 0 and is set for each panel before its heading is drawn.
        val headingPaint = text(lexendSemi, 22f, 0).apply { letterSpacing = 0.05f }
        panels.forEachIndexed { index, panel ->
            val cardHeight = layouts[index].height + padTop + labelHeight + 8f + padBottom
            // Cards span x from 64 to 720, which leaves room for the robot starting at 730.
            val box = RectF(PAD, y, PAD + 656, y + cardHeight)
            canvas.drawRoundRect(box, 28f, 28f, fill(panel.background))
            panel.border?.let {
                // Shrinks the box by half the 3-pixel stroke width, so the outline stays inside
                // the filled shape. box is not reused after this.
                box.inset(1.5f, 1.5f)
                canvas.drawRoundRect(box, 28f, 28f, stroke(it, 3f))
            }

            headingPaint.color = panel.headingColor
            // The heading's baseline is 22 below the top padding, inside the 30-pixel label band.
            canvas.drawText(panel.heading.uppercase(), PAD + inset, y + padTop + 22f, headingPaint)

            canvas.save()
            // The body text starts 62 below the card top, right after the heading band and an
            // 8-pixel gap.
            canvas.translate(PAD + inset, y + padTop + labelHeight + 8f)
            layouts[index].draw(canvas)
            canvas.restore()

            y += cardHeight + gap
        }

        // The robot, standing on its shadow to the right of the cards.
        val robotLeft = 730f
        // Width is 1080 − 64 − 730 + 30 = 316. Height is 78 × 316 / 80 ≈ 308, so scale ≈ 3.95 and
        // the top sits near 900 − 6 − 308 ≈ 586.
        val robotWidth = SIZE - PAD - robotLeft + 30f
        val robotHeight = 78f * robotWidth / 80f
        canvas.drawOval(
            RectF(robotLeft + robotWidth / 2 - 115f, bottom - 20f, robotLeft + robotWidth / 2 + 115f, bottom),
            fill(context.color(R.color.line)),
        )
        // The shadow is a 230-wide oval centred at x 888, spanning y 880 to 900. The robot's feet
        // end 6 above the bottom so they rest on it.
        drawRobot(canvas, robotLeft, bottom - 6f - robotHeight, robotWidth / 80f, teal)

        // Footer.
        canvas.drawRect(0f, 940f, SIZE.toFloat(), SIZE.toFloat(), fill(teal))
        // Scales the 48-unit logo to 52 pixels. The footer text then starts at 136, which leaves a
        // gap after the logo's right edge at 116.
        drawLogo(canvas, PAD, 984f, 52f, teal)
        canvas.drawText(footerTitle, PAD + 72f, 1002f, text(archivo, 32f, Color.WHITE))
        // Keeps only the host part of the invite URL, dropping the scheme and any path, and puts
        // it into the footer sentence.
        val invite = context.getString(R.string.invite_url).removePrefix("https://").substringBefore('/')
        canvas.drawText(
            context.getString(R.string.share_pic_footer_body, invite),
            PAD + 72f,
            1040f,
            text(lexend, 24f, context.color(R.color.mint_100)),
        )

        return bitmap
    }

    /** The logo: a white octagon with teal bars, scaled from 48 units to the given size. */
    private fun drawLogo(canvas: Canvas, left: Float, top: Float, size: Float, teal: Int) {
        // save and restore keep the translate and scale from leaking into later drawing.
        canvas.save()
        canvas.translate(left, top)
        canvas.scale(size / 48f, size / 48f)
        drawOctagon(canvas, Color.WHITE, teal)
        canvas.restore()
    }

    /** The octagon, filled and stroked in [body], with two bars in [bars], in 48-unit coordinates. */
    private fun drawOctagon(canvas: Canvas, body: Int, bars: Int) {
        // Corners lie between 2 and 46. The 4-unit stroke adds 2 units on each side, so the
        // outline fills exactly 0 to 48.
        val octagon = Path().apply {
            moveTo(14.89f, 2f); lineTo(33.11f, 2f); lineTo(46f, 14.89f); lineTo(46f, 33.11f)
            lineTo(33.11f, 46f); lineTo(14.89f, 46f); lineTo(2f, 33.11f); lineTo(2f, 14.89f); close()
        }
        canvas.drawPath(octagon, fill(body))
        // Copies the stroke paint so that only this outline gets round joins.
        canvas.drawPath(octagon, Paint(stroke(body, 4f)).apply { strokeJoin = Paint.Join.ROUND })
        // Two bars, each 6 by 18 units, sit at x 15 and x 27 in the middle of the octagon.
        canvas.drawRoundRect(RectF(15f, 15f, 21f, 33f), 3f, 3f, fill(bars))
        canvas.drawRoundRect(RectF(27f, 15f, 33f, 33f), 3f, 3f, fill(bars))
    }

    /**
     * The robot: four limbs, two side pieces and the octagon head with white bars, drawn in its
     * own units and scaled by [scale].
     */
    private fun drawRobot(canvas: Canvas, left: Float, top: Float, scale: Float, teal: Int) {
        canvas.save()
        // Offset into the figure, then scale its units to pixels.
        canvas.translate(left + 16f * scale, top + 12f * scale)
        canvas.scale(scale, scale)

        val limbs = stroke(teal, 6f).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        // Each array holds three points drawn as two joined strokes. The first two are legs
        // running down from y 45 to 57. The last two are arms running out to x −6 and 54, then up
        // to 15.
        for (limb in listOf(
            floatArrayOf(18f, 45f, 16f, 57f, 10f, 57f),
            floatArrayOf(30f, 45f, 32f, 57f, 38f, 57f),
            floatArrayOf(4f, 27f, -6f, 27f, -6f, 15f),
            floatArrayOf(44f, 27f, 54f, 27f, 54f, 15f),
        )) {
            val path = Path().apply {
                moveTo(limb[0], limb[1]); lineTo(limb[2], limb[3]); lineTo(limb[4], limb[5])
            }
            canvas.drawPath(path, limbs)
        }

        // The side pieces sit at the head's sides, around the height where the arms rise to.
        canvas.drawRoundRect(RectF(-10.5f, 3f, -1.5f, 15f), 4f, 4f, fill(teal))
        canvas.drawRoundRect(RectF(49.5f, 3f, 58.5f, 15f), 4f, 4f, fill(teal))

        // Reuses the logo shape with the colours swapped: a teal body and white bars.
        drawOctagon(canvas, teal, Color.WHITE)
        canvas.restore()
    }

    /** Tries each size in turn and returns the first layout within [maxHeight], else the last size. */
    private fun fit(
        text: String,
        face: Face,
        width: Float,
        maxHeight: Float,
        sizes: List<Float>,
        color: Int,
        spacing: Float,
    ): StaticLayout {
        // Sizes are tried in the given order, largest first for the title, so the first one that
        // fits is the biggest that fits.
        for (size in sizes) {
            val candidate = layout(text, face, width, size, color, spacing)
            if (candidate.height <= maxHeight) return candidate
        }
        // Rebuilds the last size if none fit, so the text may be taller than maxHeight. An empty
        // sizes list makes last() throw NoSuchElementException.
        return layout(text, face, width, sizes.last(), color, spacing)
    }

    /**
     * The width is truncated to an int. Leaving out padding keeps the measured height equal to the
     * drawn height, which draw relies on when it stacks cards.
     */
    private fun layout(text: String, face: Face, width: Float, size: Float, color: Int, spacing: Float) =
        StaticLayout.Builder.obtain(text, 0, text.length, text(face, size, color), width.toInt())
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, spacing)
            .setIncludePad(false)
            .build()

    /**
     * Each call makes a new paint, so later changes to letterSpacing or color affect only that
     * paint.
     */
    private fun text(face: Face, size: Float, color: Int) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = face.typeface
        textSize = size
        this.color = color
        fontVariationSettings = "'wght' ${face.weight}"
    }

    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }

    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; style = Paint.Style.STROKE; strokeWidth = width
    }

    private fun Context.color(id: Int) = ContextCompat.getColor(this, id)

    /**
     * A thrown lookup error or a null result both fall back to Typeface.DEFAULT, and the requested
     * weight is still recorded.
     */
    private fun Context.font(id: Int, weight: Int) =
        Face(runCatching { ResourcesCompat.getFont(this, id) }.getOrNull() ?: Typeface.DEFAULT, weight)

    /**
     * Colours are ARGB ints. A null border means the card is filled but not outlined.
     */
    class Panel(
        val heading: String,
        val text: String,
        val background: Int,
        val headingColor: Int,
        val border: Int? = null,
    )
}
