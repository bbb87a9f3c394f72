// Stand-in for the AppsFlyer SDK's mediation networks (see AppsFlyerLib in this folder): only the
// values that the library maps to.
package com.appsflyer

enum class MediationNetwork {
    IRONSOURCE,
    APPLOVIN_MAX,
    DIRECT_MONETIZATION_NETWORK,
    CUSTOM_MEDIATION,
}
