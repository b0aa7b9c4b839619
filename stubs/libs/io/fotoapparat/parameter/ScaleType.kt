// Stand-in for io.fotoapparat:fotoapparat (not served here): how the preview fills its view.
package io.fotoapparat.parameter

sealed class ScaleType {
    object CenterCrop : ScaleType()
    object CenterInside : ScaleType()
}
