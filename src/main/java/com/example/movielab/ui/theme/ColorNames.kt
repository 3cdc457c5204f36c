package com.example.movielab.ui.theme

// Kept apart from Color.kt: each name here has the same JVM getter as its PascalCase original, so
// the two sets must live in different file classes.
val coffeePrimary = CoffeePrimary
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val warmWhite = WarmWhite
val warmCardBackground = WarmCardBackground
val warmSearchBackground = WarmSearchBackground
val warmBorder = WarmBorder
val blushPill = BlushPill
val cardOverlayTop = CardOverlayTop
val cardOverlayBottom = CardOverlayBottom
val bannerOverlayBottom = BannerOverlayBottom
val ratingBadgeBg = RatingBadgeBg
val ratingBadgeText = RatingBadgeText
val statusError = StatusError
val statusSuccess = StatusSuccess
