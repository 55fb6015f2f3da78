/*
 * Builds a buy-or-renew caption from a product JSON object and a shared professional flag.
 */
package com.zalrinix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProductPurchaseLabel(
    private val product: JSONObject,
    private val isProfessional: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Renewal wording appears only when the flag is true and the product's "kind" is not
        // "ticket". The product name after the verb comes from paymentProductLabel.
        Text((if (isProfessional.value && product.optString("kind") != "ticket") "续费" else "购买") + " ${paymentProductLabel(product)}")
    }
}
