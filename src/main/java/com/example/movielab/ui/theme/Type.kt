package com.example.movielab.ui.theme

import androidx.compose.material3.Typography

// Material 3 default text styles; the screens set their own sizes and colours.
val Typography = Typography()
