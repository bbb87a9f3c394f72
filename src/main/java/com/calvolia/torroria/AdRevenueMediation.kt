/*
 * Lists the mediation sources an ad revenue report can be attributed to.
 */
package com.calvolia.torroria

enum class AdRevenueMediation {
    UnityLevelPlay,
    AppLovinMax,
    Custom,
    Direct,
}
