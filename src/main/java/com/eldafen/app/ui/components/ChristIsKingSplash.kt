/*
 * Renders an animated full-screen splash: a slowly zooming, darkened backdrop image, comets
 * streaking across a canvas, and a centred column with a title, a pulsing ring mark and a row of
 * three rune words. A single infinite transition in ChristIsKingSplash produces every animated
 * value. Those values are passed down each frame as plain floats into InteractiveOphanimMark,
 * RuneWord and drawComet, which keep no animation state of their own. The comet list and the mote
 * list are built once with remember, so their layouts hold across recompositions. Drawing order
 * follows the Box children: backdrop first, then comets, then the text and mark on top.
 */
package com.eldafen.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.R
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDeepPurple
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * “Christ is King” loading splash — breathes and orbits.
 * Center-justified Ophanim mark between rune titles over a cosmic backdrop with comets.
 */
@Composable
fun ChristIsKingSplash(
    modifier: Modifier = Modifier,
) {
    // One shared transition drives all eight values from the same frame clock. Each value has its
    // own duration, so their cycles drift against one another rather than peaking together.
    val transition = rememberInfiniteTransition(label = "loadPulse")

    // Swings between 0.9 and 1 over 1.8 s each way, a 3.6 s round trip. The narrow range makes the
    // rings and rune glows flicker only slightly.
    val glowAlpha by transition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow",
    )

    // Applied as a graphicsLayer scale, so the 240 dp mark grows to about 242.9 dp at peak without
    // triggering a relayout.
    val markScale by transition.animateFloat(
        initialValue = 0.998f,
        targetValue = 1.012f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "markScale",
    )

    // Degrees, 0 to 360 in 14 s, then it jumps back to 0. The ring arcs repeat every 45°, so that
    // jump does not show in them.
    val orbitAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(14000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "orbitAngle",
    )

    // Runs backwards, 360 to 0 in 9 s, so the inner arcs turn against the outer ones.
    val orbitAngleRev by transition.animateFloat(
        initialValue = 360f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(9000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "orbitAngleRev",
    )

    // Used as graphicsLayer translationY, which is in pixels, so the mark bobs over a 4 px span.
    val floatY by transition.animateFloat(
        initialValue = -2f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "floatY",
    )

    // A 0–1 ramp restarting every 5 s; it feeds mote angle and radius wobble and the front dots.
    val particlePhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(5000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "particlePhase",
    )

    // Zooms the backdrop from 100% to 106% and back over 16 s.
    val cosmosScale by transition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "cosmosScale",
    )

    // A 10 s clock shared by all comets. Each comet's phase and duration pick out its window on
    // this clock; the first comet, with phase 0 and duration 0.42, shows during the first 4.2 s of
    // each cycle.
    val cometClock by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "cometClock",
    )

    // Start and end points may lie outside 0..1, so a comet enters and leaves beyond the canvas
    // edge. The first comet runs from x −0.15 to x 1.15.
    val comets = remember {
        listOf(
            CometSpec(-0.15f, 0.12f, 1.15f, 0.42f, 0.00f, 0.42f, VoidNeonGreen, 0.22f, 2.4f),
            CometSpec(1.18f, 0.18f, -0.20f, 0.55f, 0.28f, 0.48f, VoidNeonGreen, 0.28f, 2.8f),
            CometSpec(-0.20f, 0.62f, 1.20f, 0.88f, 0.55f, 0.50f, VoidDeepPurple, 0.26f, 2.2f),
            CometSpec(0.15f, -0.10f, 0.85f, 1.15f, 0.72f, 0.38f, VoidGlowPurple, 0.20f, 2.0f),
            CometSpec(1.10f, 0.70f, -0.15f, 0.95f, 0.88f, 0.30f, VoidNeonGreen, 0.16f, 1.6f),
        )
    }

    // The description sits on the whole splash; the child images pass null so they add nothing to
    // it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(VoidBlack)
            .semantics { contentDescription = "Void Walker" },
        contentAlignment = Alignment.Center,
    ) {
        // Because drawWithContent comes after scale in the chain, the dark overlays zoom together
        // with the image.
        Image(
            painter = painterResource(R.drawable.bg_cosmic_load),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .scale(cosmosScale)
                .drawWithContent {
                    // The image is drawn first so that both gradients land on top of it.
                    drawContent()
                    // Darkens the centre at 0.55, lightens mid-way to 0.25, then darkens again to
                    // 0.45 at a radius of 0.65 × the longer side.
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.55f),
                                Color.Black.copy(alpha = 0.25f),
                                Color.Black.copy(alpha = 0.45f),
                            ),
                            center = center,
                            radius = size.maxDimension * 0.65f,
                        ),
                    )
                    // The four stops spread evenly, so the top and bottom thirds shade to 0.50 and
                    // 0.55 black while the middle third stays clear.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.50f),
                                Color.Transparent,
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.55f),
                            ),
                        ),
                    )
                },
            contentScale = ContentScale.Crop,
        )

        // Sits above the backdrop and below the text. It reads cometClock inside the draw lambda,
        // so the comets redraw each frame.
        Canvas(Modifier.fillMaxSize()) {
            comets.forEach { comet -> drawComet(comet, cometClock) }
        }

        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The title sets its own spacing of 4 sp; the rune row below uses the defaults of 34
            // sp size and 3 sp spacing.
            RuneWord(
                text = "VOID WALKER",
                fill = VoidNeonGreen,
                glow = VoidNeonGreen,
                glowPulse = glowAlpha,
                fontSize = 34f,
                letterSpacingSp = 4f,
                modifier = Modifier.padding(bottom = 18.dp),
            )

            // Receives every animated value as a plain parameter, in the same frame as the titles.
            InteractiveOphanimMark(
                markScale = markScale,
                glowAlpha = glowAlpha,
                orbitAngle = orbitAngle,
                orbitAngleRev = orbitAngleRev,
                floatY = floatY,
                particlePhase = particlePhase,
                modifier = Modifier.padding(bottom = 22.dp),
            )

            // Three rune words 14 dp apart, coloured purple, green, purple.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RuneWord(
                    text = "\u16b2\u16ba\u16b1\u16c1\u16ca\u16cf",
                    fill = VoidDeepPurple,
                    glow = VoidDeepPurple,
                    glowPulse = glowAlpha,
                )
                RuneWord(
                    text = "\u16c1\u16ca",
                    fill = VoidNeonGreen,
                    glow = VoidNeonGreen,
                    glowPulse = glowAlpha,
                )
                RuneWord(
                    text = "\u16b2\u16c1\u16be\u16b7",
                    fill = VoidDeepPurple,
                    glow = VoidDeepPurple,
                    glowPulse = glowAlpha,
                )
            }
        }
    }
}

/**
 * Draws the mark in a 240 dp box in three layers. A back canvas holds the halo, two rings with
 * turning arc segments and orbiting motes. The centre image rocks gently. A front canvas then
 * draws four dots over the image. The graphicsLayer on the box moves and scales all three layers
 * together.
 */
@Composable
private fun InteractiveOphanimMark(
    markScale: Float,
    glowAlpha: Float,
    orbitAngle: Float,
    orbitAngleRev: Float,
    floatY: Float,
    particlePhase: Float,
    modifier: Modifier = Modifier,
) {
    val markSize = 240.dp
    // The fixed seed 19 gives the same 16 motes on every launch: angles 0–360, speed 1.5–4.0 and
    // size 0.6–1.4. Named arguments are evaluated in the order written, so reordering them changes
    // which random draw goes to which field.
    val particles = remember {
        val rnd = Random(19)
        List(16) {
            MoteSpec(
                angle0 = rnd.nextFloat() * 360f,
                orbitRadius = 0.38f + rnd.nextFloat() * 0.22f,
                speed = 1.5f + rnd.nextFloat() * 2.5f,
                cool = rnd.nextBoolean(),
                size = 0.6f + rnd.nextFloat() * 0.8f,
            )
        }
    }

    // graphicsLayer applies the bob and scale at draw time only, so the parent column's layout
    // never shifts.
    Box(
        modifier = modifier
            .size(markSize)
            .graphicsLayer {
                translationY = floatY
                scaleX = markScale
                scaleY = markScale
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .drawBehind { },
        ) {
            // baseR is 0.30 of the shorter side; at 720 px that gives 216 px. The outer ring at
            // 1.82 × baseR is then 0.546 of the side, larger than the 0.5 half-side, so it reaches
            // past the box edge.
            val cx = size.width / 2f
            val cy = size.height / 2f
            val baseR = size.minDimension * 0.30f
            // With glowAlpha in 0.9–1, ringAlpha runs 0.775–0.80 and ornateAlpha 0.77–0.80.
            val ringAlpha = (0.25f * glowAlpha + 0.55f)
            val ornateAlpha = (0.3f * glowAlpha + 0.5f)

            // The gradient radius equals the circle radius, so this dark disc fades to fully
            // transparent exactly at its rim.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF08050F).copy(alpha = 0.45f),
                        Color(0xFF12081F).copy(alpha = 0.18f),
                        Color.Transparent,
                    ),
                    center = Offset(cx, cy),
                    radius = baseR * 1.05f,
                ),
                radius = baseR * 1.05f,
                center = Offset(cx, cy),
            )

            // A faint green-to-purple halo of radius 2 × baseR, which spreads well beyond the box.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        VoidNeonGreen.copy(alpha = 0.12f * ringAlpha),
                        VoidDeepPurple.copy(alpha = 0.14f * ringAlpha),
                        Color.Transparent,
                    ),
                    center = Offset(cx, cy),
                    radius = baseR * 2f,
                ),
                radius = baseR * 2f,
                center = Offset(cx, cy),
            )

            val outerR = baseR * 1.82f
            drawCircle(
                color = VoidNeonGreen.copy(alpha = 0.48f * ringAlpha),
                radius = outerR,
                center = Offset(cx, cy),
                style = Stroke(width = 1.6f),
            )
            // Eight 10° arcs every 45°, offset by orbitAngle. drawArc measures degrees clockwise
            // from the positive x axis.
            for (i in 0 until 8) {
                val start = orbitAngle + i * 45f
                drawArc(
                    color = VoidGlowPurple.copy(alpha = 0.75f * ornateAlpha),
                    startAngle = start,
                    sweepAngle = 10f,
                    useCenter = false,
                    topLeft = Offset(cx - outerR, cy - outerR),
                    size = Size(outerR * 2f, outerR * 2f),
                    style = Stroke(width = 2.2f, cap = StrokeCap.Round),
                )
            }

            // Inner ring at 1.52 × baseR, which is 328 px when baseR is 216.
            val innerR = baseR * 1.52f
            drawCircle(
                color = VoidNeonGreen.copy(alpha = 0.38f * ringAlpha),
                radius = innerR,
                center = Offset(cx, cy),
                style = Stroke(width = 1.3f),
            )
            // Six 12° arcs every 60°. They follow orbitAngleRev, so they turn opposite to the
            // outer arcs, and the 60° repeat hides its restart.
            for (i in 0 until 6) {
                val start = orbitAngleRev + i * 60f
                drawArc(
                    color = VoidNeonGreen.copy(alpha = 0.65f * ornateAlpha),
                    startAngle = start,
                    sweepAngle = 12f,
                    useCenter = false,
                    topLeft = Offset(cx - innerR, cy - innerR),
                    size = Size(innerR * 2f, innerR * 2f),
                    style = Stroke(width = 1.8f, cap = StrokeCap.Round),
                )
            }

            // Only even indices are drawn, so 8 of the 16 motes appear. The angle in degrees is
            // angle0 + speed × orbitAngle + 40 × particlePhase + 3 × index. For speed 2,
            // orbitAngle 90, phase 0.5 and index 4, that is angle0 + 180 + 20 + 12.
            particles.forEachIndexed { index, p ->
                if (index % 2 != 0) return@forEachIndexed
                val ang = Math.toRadians(
                    (
                        p.angle0 +
                            p.speed * orbitAngle +
                            particlePhase * 40f +
                            index * 3f
                        ).toDouble(),
                ).toFloat()
                // 6.28 is about 2π, so the radius wobbles once per particlePhase cycle between
                // 0.86 and 0.98 of outerR. Index shifts the wobble phase in radians.
                val rr = outerR * (0.92f + 0.06f * sin(particlePhase * 6.28f + index))
                val mx = cx + cos(ang) * rr
                val my = cy + sin(ang) * rr
                val col = if (p.cool) VoidNeonGreen else VoidGlowPurple
                // Alpha runs 0.625–0.65; the radius is 0.85 × size, which is 0.51–1.19 px.
                drawCircle(
                    color = col.copy(alpha = 0.4f + 0.25f * glowAlpha),
                    radius = 0.85f * p.size,
                    center = Offset(mx, my),
                )
            }
        }

        // At 188 dp inside the 240 dp box, the image leaves the ring band around it visible. It
        // rocks ±1.5°, one full swing per 14 s orbitAngle cycle.
        Image(
            painter = painterResource(R.drawable.ic_void_walker_ophanim_clear),
            contentDescription = null,
            modifier = Modifier
                .size(188.dp)
                .graphicsLayer {
                    rotationZ = sin(Math.toRadians(orbitAngle.toDouble())).toFloat() * 1.5f
                    alpha = 1f
                },
            contentScale = ContentScale.Fit,
        )

        // Drawn after the image, so these dots sit on top of it. It repeats the back canvas's
        // baseR and outerR formulas, and the two must change together to stay on the same ring.
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val baseR = size.minDimension * 0.30f
            val outerR = baseR * 1.82f
            // Four dots 90° apart. Their angle moves by 1.2 × orbitAngleRev at −48°/s plus 90° per
            // particlePhase cycle at +18°/s, a net of −30°/s.
            repeat(4) { i ->
                val ang = Math.toRadians(
                    (orbitAngleRev * 1.2f + i * 90f + particlePhase * 90f).toDouble(),
                ).toFloat()
                val mx = cx + cos(ang) * outerR
                val my = cy + sin(ang) * outerR
                drawCircle(
                    color = VoidNeonGreen.copy(alpha = 0.35f + 0.25f * glowAlpha),
                    radius = 1.6f,
                    center = Offset(mx, my),
                )
            }
        }
    }
}

/**
 * Stacks three Texts with the same base style in one Box; later children draw on top. The layers
 * are a blurred glow, a black outline, and a filled face with a drop shadow.
 */
@Composable
private fun RuneWord(
    text: String,
    fill: Color,
    glow: Color,
    glowPulse: Float,
    modifier: Modifier = Modifier,
    fontSize: Float = 34f,
    letterSpacingSp: Float = 3f,
) {
    val baseStyle = TextStyle(
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        letterSpacing = letterSpacingSp.sp,
        textAlign = TextAlign.Center,
    )
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Glow layer: faint text at 0.35 × pulse with an unoffset shadow of blur 28, which spreads
        // into a halo.
        Text(
            text = text,
            style = baseStyle.copy(
                color = glow.copy(alpha = glowPulse * 0.35f),
                shadow = Shadow(
                    color = glow.copy(alpha = glowPulse * 0.75f),
                    offset = Offset.Zero,
                    blurRadius = 28f,
                ),
            ),
            textAlign = TextAlign.Center,
        )
        // Outline width is 0.12 × fontSize clamped to 3–6 px; 34 gives 4.08. The fill layer drawn
        // next covers the inner half of the stroke, leaving a dark rim.
        Text(
            text = text,
            style = baseStyle.copy(
                color = Color.Black.copy(alpha = 0.95f),
                drawStyle = Stroke(
                    width = (fontSize * 0.12f).coerceIn(3f, 6f),
                    join = StrokeJoin.Round,
                ),
            ),
            textAlign = TextAlign.Center,
        )
        // Face layer: the solid fill colour, with a shadow shifted 2 px down to lift it from the
        // outline.
        Text(
            text = text,
            style = baseStyle.copy(
                color = fill,
                shadow = Shadow(
                    color = Color.Black.copy(alpha = 0.85f),
                    offset = Offset(0f, 2f),
                    blurRadius = 6f,
                ),
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Maps the shared clock to this comet's progress and draws a two-layer trail plus a head. Nothing
 * is drawn outside its window.
 */
private fun DrawScope.drawComet(comet: CometSpec, clock: Float) {
    // Wraps into 0..1 relative to the comet's phase. With clock 0.1 and phase 0.88, local is 0.22.
    val local = (clock - comet.phase + 1f) % 1f
    // duration is floored at 0.05. With duration 0.30, local 0.22 gives t ≈ 0.733, so the comet is
    // drawn. Local 0.62 gives t ≈ 2.07, so it returns early.
    val t = local / comet.duration.coerceAtLeast(0.05f)
    if (t < 0f || t > 1f) return

    // The head moves linearly in canvas-fraction space and is turned into pixels further down.
    val headX = comet.startX + (comet.endX - comet.startX) * t
    val headY = comet.startY + (comet.endY - comet.startY) * t
    val dx = comet.endX - comet.startX
    val dy = comet.endY - comet.startY
    // The floor stops a division by zero when start equals end.
    val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)
    val ux = dx / len
    val uy = dy / len
    // x scales by width and y by height, while the tail length scales by the shorter side: length
    // 0.22 on a 1080 px side is about 238 px.
    val headPx = Offset(size.width * headX, size.height * headY)
    val tailPx = comet.length * size.minDimension
    val tailPoint = headPx - Offset(ux * tailPx, uy * tailPx)

    // Fade in over the first 12% of the pass and out over the last 15%.
    val fadeIn = if (t < 0.12f) t / 0.12f else 1f
    // At t 0.925 fadeOut is 0.5; at t 0.06 fadeIn is likewise 0.5.
    val fadeOut = if (t > 0.85f) (1f - t) / 0.15f else 1f
    val alpha = (fadeIn * fadeOut).coerceIn(0f, 1f)

    // Wide soft trail at 3.2 × width, fading from transparent at the tail to 0.55 at the head.
    drawLine(
        brush = Brush.linearGradient(
            colors = listOf(
                Color.Transparent,
                comet.color.copy(alpha = alpha * 0.15f),
                comet.color.copy(alpha = alpha * 0.55f),
            ),
            start = tailPoint,
            end = headPx,
        ),
        start = tailPoint,
        end = headPx,
        strokeWidth = comet.width * 3.2f,
        cap = StrokeCap.Round,
    )
    // The bright core starts a quarter of the way along the tail, so it is shorter than the soft
    // trail and turns white toward the head.
    drawLine(
        brush = Brush.linearGradient(
            colors = listOf(
                Color.Transparent,
                comet.color.copy(alpha = alpha * 0.35f),
                Color.White.copy(alpha = alpha * 0.9f),
            ),
            start = tailPoint,
            end = headPx,
        ),
        start = tailPoint + Offset(ux * tailPx * 0.25f, uy * tailPx * 0.25f),
        end = headPx,
        strokeWidth = comet.width,
        cap = StrokeCap.Round,
    )
    // White head dot. The coloured halo drawn after it at 2.4 × width covers it at 0.55 alpha and
    // tints it.
    drawCircle(
        color = Color.White.copy(alpha = alpha * 0.95f),
        radius = comet.width * 1.1f,
        center = headPx,
    )
    drawCircle(
        color = comet.color.copy(alpha = alpha * 0.55f),
        radius = comet.width * 2.4f,
        center = headPx,
    )
}

/** Parameters of one drifting mote. */
private data class MoteSpec(
    /** Starting angle of the mote. */
    val angle0: Float,
    /** Distance from the centre at which the mote orbits. */
    val orbitRadius: Float,
    /** Size of the mote. */
    val size: Float,
    /** Whether the mote uses the cool colour. */
    val cool: Boolean,
    /** Orbit speed of the mote. */
    val speed: Float,
)

/**
 * One comet pass: start and end as canvas fractions, the [phase] and [duration] of its window on
 * the shared clock, its [color], tail [length] as a fraction of the shorter side and core [width]
 * in px.
 */
private data class CometSpec(
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
    val phase: Float,
    val duration: Float,
    val color: Color,
    val length: Float,
    val width: Float,
)
