/*
 * Media kinds for catalog titles; lowercased names appear in CatalogId keys.
 */
package com.example.movielab.data.catalog

enum class CatalogMediaType { MOVIE, TV, ANIME, VARIETY, OTHER }
