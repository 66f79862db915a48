/*
 * Holds vector paths for an illustrated scene, each built once per instance from fixed
 * coordinates. Open strokes are a moveTo followed by lines or quadratic curves, and filled
 * outlines end in close(). Small shapes sit near the origin, while the figure parts lie around x
 * 400 to 530.
 */
package com.cydato.app.ui

import androidx.compose.ui.graphics.Path

/** Scene geometry, built once when the class is created. */
internal class ScenePaths {
    val tail = path {
        moveTo(150f, 116.5f); lineTo(158f, 136f); lineTo(172f, 116.5f)
    }
    /**
     * Corners are cut 12.89 in from each edge of the 2..46 box, so each diagonal side is 12.89 ×
     * √2 ≈ 18.23, matching the straight sides of 33.11 − 14.89 = 18.22.
     */
    val octagon = path {
        moveTo(14.89f, 2f); lineTo(33.11f, 2f); lineTo(46f, 14.89f)
        lineTo(46f, 33.11f); lineTo(33.11f, 46f); lineTo(14.89f, 46f)
        lineTo(2f, 33.11f); lineTo(2f, 14.89f); close()
    }
    val legL = path {
        moveTo(18f, 45f); lineTo(16f, 57f); lineTo(10f, 57f)
    }
    val legR = path {
        moveTo(30f, 45f); lineTo(32f, 57f); lineTo(38f, 57f)
    }
    val smileL = path {
        moveTo(14.5f, 26f); quadraticBezierTo(18f, 19f, 21.5f, 26f)
    }
    val smileR = path {
        moveTo(26.5f, 25f); quadraticBezierTo(30f, 18f, 33.5f, 25f)
    }
    /**
     * Closing runs from (524, 302) back to (416, 302), which gives the shape a flat base.
     */
    val torso = path {
        moveTo(416f, 302f); quadraticBezierTo(412f, 236f, 440f, 222f)
        quadraticBezierTo(470f, 210f, 500f, 222f); quadraticBezierTo(528f, 236f, 524f, 302f); close()
    }
    val pallu = path {
        moveTo(434f, 226f); lineTo(450f, 219f); lineTo(524f, 290f)
        lineTo(524f, 304f); lineTo(512f, 304f); close()
    }
    val restingArm = path {
        moveTo(506f, 232f); quadraticBezierTo(526f, 270f, 502f, 292f)
    }
    val phoneArm = path {
        moveTo(440f, 232f); quadraticBezierTo(414f, 266f, 402f, 250f)
    }
    /**
     * The outer curve peaks near y 128 and the inner curve returns near y 150, so the closed shape
     * is a band rather than a solid cap.
     */
    val hairCap = path {
        moveTo(431f, 180f); quadraticBezierTo(426f, 130f, 470f, 128f)
        quadraticBezierTo(514f, 130f, 509f, 180f)
        quadraticBezierTo(505f, 152f, 470f, 150f); quadraticBezierTo(437f, 152f, 431f, 180f)
        close()
    }
    val happyBrowL = path {
        moveTo(445f, 157f); quadraticBezierTo(453f, 153f, 461f, 156f)
    }
    val happyBrowR = path {
        moveTo(479f, 156f); quadraticBezierTo(487f, 153f, 495f, 157f)
    }
    val happyEyeL = path {
        moveTo(449f, 179f); quadraticBezierTo(455f, 172f, 461f, 179f)
    }
    val happyEyeR = path {
        moveTo(479f, 179f); quadraticBezierTo(485f, 172f, 491f, 179f)
    }
    /**
     * close() adds the chord from (484, 192) back to (456, 192), which makes the curve fillable.
     */
    val smile = path {
        moveTo(456f, 192f); quadraticBezierTo(470f, 210f, 484f, 192f); close()
    }
    val bridge = path {
        moveTo(466.5f, 176f); quadraticBezierTo(470f, 172.5f, 473.5f, 176f)
    }
    /**
     * Two strokes: a short drop of 4.5, then a longer rise of 8.
     */
    val check = path {
        moveTo(382f, 212f); lineTo(386.5f, 216.5f); lineTo(394f, 208f)
    }
    // the buzz marks around the phone
    val buzz: List<Path> = listOf(
        path { moveTo(354f, 204f); quadraticBezierTo(349f, 219f, 354f, 234f) },
        path { moveTo(345f, 198f); quadraticBezierTo(338f, 219f, 345f, 240f) },
        path { moveTo(374f, 168f); quadraticBezierTo(388f, 162f, 402f, 168f) },
    )
}
