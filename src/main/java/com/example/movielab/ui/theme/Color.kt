package com.example.movielab.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * MovieLab Color System
 */

// Primary Palette
val warmWhite = Color(0xFFFAF7F5)             // background
val warmWhiteSurface = Color(0xFFFFFDFC)       // surface
val warmCardBackground = Color(0xFFF7EFEA)     // card body
val warmSearchBackground = Color(0xFFEFE6DF)    // search bar
val warmBorder = Color(0xFFE8DED8)             // outline
// Accent (Coffee)
val coffeePrimary = Color(0xFF7A4B3A)
val coffeePrimaryDark = Color(0xFF5D3627)
val coffeePrimaryLight = Color(0xFF9E6852)     // tonal / secondary interactive
val textOnCoffee = Color(0xFFFFFFFF)           // text on coffee background
/**
 * Inactive pills are slightly lighter than active ones.
 */
val blushPill = Color(0xFFF4DDD2)              // inactive category pill bg
val blushPillActive = Color(0xFFECD3C6)        // active pill
val ratingBadgeBg = Color(0xFFF7ECE6)
val ratingBadgeText = Color(0xFF5C4033)

// Text Colors
val textPrimary = Color(0xFF2B231F)
val textSecondary = Color(0xFF8A7B73)          // secondary labels
val textTertiary = Color(0xFFA69A93)
// textOnCoffee see above

// Status Colors
val statusSuccess = Color(0xFF4E8D52)
val statusWarning = Color(0xFFD48B38)
val statusError = Color(0xFFC04E4E)

// Gradient overlay colors
val cardOverlayTop = Color.Transparent
/**
 * The top byte is alpha: 0xCC is 204/255, about 80% opaque, darkening card image bottoms under
 * text.
 */
val cardOverlayBottom = Color(0xCC150E0A)
/**
 * 0xE6 is 230/255, about 90% opaque, so banners get a heavier fade than cards.
 */
val bannerOverlayBottom = Color(0xE6150E0A)
