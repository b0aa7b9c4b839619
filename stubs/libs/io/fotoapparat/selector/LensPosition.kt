// Stand-in for io.fotoapparat:fotoapparat (not served here): choosing the back camera.
package io.fotoapparat.selector

enum class LensPosition { Back, Front }

fun back(): Iterable<LensPosition>.() -> LensPosition? = { firstOrNull { it == LensPosition.Back } }
