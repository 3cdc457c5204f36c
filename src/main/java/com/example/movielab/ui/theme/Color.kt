package com.example.movielab.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * MovieLab Color System
 */

// Primary Palette
val WarmWhite = Color(0xFFFAF7F5)             // background
val WarmWhiteSurface = Color(0xFFFFFDFC)       // surface
val WarmCardBackground = Color(0xFFF7EFEA)     // card body
val WarmSearchBackground = Color(0xFFEFE6DF)    // search bar
val WarmBorder = Color(0xFFE8DED8)             // outline
// Accent (Coffee)
val CoffeePrimary = Color(0xFF7A4B3A)
val CoffeePrimaryDark = Color(0xFF5D3627)
val CoffeePrimaryLight = Color(0xFF9E6852)     // tonal / secondary interactive
val TextOnCoffee = Color(0xFFFFFFFF)           // text on coffee background
/**
 * Inactive pills are slightly lighter than active ones.
 */
val BlushPill = Color(0xFFF4DDD2)              // inactive category pill bg
val BlushPillActive = Color(0xFFECD3C6)        // active pill
val RatingBadgeBg = Color(0xFFF7ECE6)
val RatingBadgeText = Color(0xFF5C4033)

// Text Colors
val TextPrimary = Color(0xFF2B231F)
val TextSecondary = Color(0xFF8A7B73)          // secondary labels
val TextTertiary = Color(0xFFA69A93)
// TextOnCoffee see above

// Status Colors
val StatusSuccess = Color(0xFF4E8D52)
val StatusWarning = Color(0xFFD48B38)
val StatusError = Color(0xFFC04E4E)

// Gradient overlay colors
val CardOverlayTop = Color.Transparent
/**
 * The top byte is alpha: 0xCC is 204/255, about 80% opaque, darkening card image bottoms under
 * text.
 */
val CardOverlayBottom = Color(0xCC150E0A)
/**
 * 0xE6 is 230/255, about 90% opaque, so banners get a heavier fade than cards.
 */
val BannerOverlayBottom = Color(0xE6150E0A)
