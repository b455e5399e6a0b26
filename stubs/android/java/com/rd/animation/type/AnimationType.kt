// Stand-in for the PageIndicatorView library's AnimationType: how the selection moves between dots.
// FILL: the selected dot is filled with the selected colour.
package com.rd.animation.type

enum class AnimationType {
    FILL
}
