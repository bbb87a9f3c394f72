/*
 * A purchase with its cost as text and enums for its outcome and product kind.
 */
package com.calvolia.torroria.purchases

interface Purchase {
    val baseCost: String
    val restored: Boolean
    val state: PurchaseState
    val productType: ProductType
    val productId: String
}

enum class PurchaseState {
    Succeeded,
    Failed,
}

enum class ProductType {
    Consumable,
    NonConsumable,
    Subscription,
}
