/*
 * Keeps four pieces of remembered form state and turns them into a SampleVehicle and a
 * SampleEnquiry only when the button is pressed. The result lands in draft, and the when block at
 * the end shows it. Because draft is remembered again whenever an input changes, any edit blanks
 * the result until the next press. Choice draws each radio row of the two single-choice groups.
 */
package com.cyvevo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyvevo.app.core.SalesDraft
import com.cyvevo.app.core.SampleEnquiry
import com.cyvevo.app.core.SampleVehicle
import com.cyvevo.app.core.evaluateSalesDraft

/**
 * Evaluates a sample buyer enquiry against a sample vehicle and shows the draft it gives. Nothing
 * here is stored or sent.
 */
@Composable
internal fun SalesDraftPreview(modifier: Modifier = Modifier) {
    var description by remember { mutableStateOf("2019 Toyota Corolla Ascent Sport") }
    // Null stands for Unknown and is passed through unchanged as the vehicle's availability.
    var available by remember { mutableStateOf<Boolean?>(true) }
    // Kept as text. toIntOrNull turns a blank field into null, and a digit string past Int's range
    // also becomes null, so both are evaluated as an unknown price.
    var price by remember { mutableStateOf("") }
    var enquiry by remember { mutableStateOf(SampleEnquiry.AVAILABILITY) }
    // Keyed on the inputs, so a shown draft never describes other inputs than the ones on screen.
    var draft by remember(description, available, price, enquiry) { mutableStateOf<SalesDraft?>(null) }
    SettingsPanel(title = "Sales reply preview", modifier = modifier) {
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Vehicle description") },
        )
        Text("Availability", style = MaterialTheme.typography.titleSmall)
        // Selection is by equality, so the Unknown row is selected exactly when available is null.
        listOf(true to "Available", false to "Unavailable", null to "Unknown").forEach { (value, label) ->
            Choice(label, available == value) { available = value }
        }
        // Digits only; blank means the price is unknown.
        OutlinedTextField(
            value = price,
            onValueChange = { text -> price = text.filter(Char::isDigit) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Asking price (AUD)") },
            supportingText = { Text("Leave blank when the price is unknown.") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Text("Buyer enquiry", style = MaterialTheme.typography.titleSmall)
        // One row per enum entry, in declaration order.
        SampleEnquiry.entries.forEach { entry ->
            Choice(entry.label, enquiry == entry) { enquiry = entry }
        }
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            // Shows the sample message of the chosen enquiry, so the user sees what the draft
            // answers.
            Text("Buyer: ${enquiry.text}", modifier = Modifier.padding(12.dp))
        }
        // The vehicle is built from the state at the moment of the tap and is not kept between
        // presses.
        Button(
            onClick = {
                draft = evaluateSalesDraft(
                    SampleVehicle(description, available, price.toIntOrNull()),
                    enquiry,
                )
            },
            shape = MaterialTheme.shapes.small,
            content = ComposableSingletons.previewSalesReplyLabel,
        )
        // Copying draft into a local lets the branches smart-cast it, which a delegated property
        // cannot be.
        when (val shown = draft) {
            is SalesDraft.Reply -> Text("Reply: ${shown.text}")
            is SalesDraft.Handover -> Text("Hand over: ${shown.reason}")
            // Suppressed is matched by equality rather than with is, since it is used as a single
            // value.
            SalesDraft.Suppressed -> Text("No draft: the buyer opted out or a salesperson has taken over.")
            // Nothing is shown before the first press or after an input change.
            null -> Unit
        }
    }
}

/** One option of a single-choice group; the whole row is the touch target. */
@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // heightIn keeps each row at least 48 dp tall. RadioButton gets a null onClick so that the
    // row's selectable handles a tap once and announces the row as a radio button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
