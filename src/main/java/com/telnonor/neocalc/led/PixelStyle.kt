/*
 * Chooses how LEDMatrixView.drawPixel draws each dot: as a circle or as a rounded square.
 */
package com.telnonor.neocalc.led

enum class PixelStyle {
    DOTTED,
    NP3
}
