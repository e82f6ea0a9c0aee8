/*
 * Lays out the screen's top row: a 36 dp brand image, the app name in the large title style and a
 * text button that passes taps straight to the caller's onPrivacy, so the row itself opens
 * nothing.
 */
package com.cyvevo.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The brand mark and the app's name, with the privacy policy link at the end of the row. */
@Composable
internal fun BrandHeader(onPrivacy: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative: the name beside it says the same.
        Image(
            painter = painterResource(R.drawable.replyfella_bubble),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
        )
        // weight(1f) measures the name after the image and the button, so it takes the width they
        // leave and the button stays at the row's end instead of being pushed off by a long name.
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onPrivacy, content = ComposableSingletons.privacyPolicyLabel)
    }
}
