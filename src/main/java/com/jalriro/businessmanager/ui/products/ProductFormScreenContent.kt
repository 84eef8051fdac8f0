/*
 * Draws the scrollable form for adding or editing a product, as a composable lambda that takes the
 * surrounding padding. Every editable field reads and writes a MutableState passed in by the
 * caller, so the form holds no state of its own. Derived inputs such as priceValue, stockValue,
 * canSave and photoBmp come in already computed. The save button passes them to vm.save together
 * with the current field values, then calls onClose. Photo picking and barcode scanning launch
 * launchers the caller registered, and the caller's callbacks receive their results.
 */
package com.jalriro.businessmanager.ui.products

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.R
import com.jalriro.businessmanager.data.Product
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

@OptIn(ExperimentalMaterial3Api::class)
private class ProductFormScreenContent(
    private val name: MutableState<String>,
    private val price: MutableState<String>,
    private val availableTypes: List<String>,
    private val isRetail: Boolean,
    private val barcode: MutableState<String>,
    private val category: MutableState<String>,
    private val newCategoryMode: MutableState<Boolean>,
    private val catExpanded: MutableState<Boolean>,
    private val stock: MutableState<String>,
    private val description: MutableState<String>,
    private val vm: ProductsViewModel,
    private val productId: Long,
    private val priceValue: Long,
    private val stockValue: Int,
    private val trackStock: MutableState<Boolean>,
    private val photoPath: MutableState<String?>,
    private val createdAt: MutableLongState,
    private val type: MutableState<String>,
    private val unit: MutableState<String>,
    private val onClose: () -> Unit,
    private val canSave: Boolean,
    private val isEdit: Boolean,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val photoBmp: Bitmap?,
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val barcodeScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val categories: State<List<String>>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The incoming padding and the 16dp margin come before verticalScroll, so they stay
        // outside the scrolling area and the content scrolls inside them.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Photo du produit
            Text("Photo", style = MaterialTheme.typography.labelLarge)
            Surface(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(12.dp)),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                PhotoPreviewContent(photoBmp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The String input is a MIME filter restricting the picker to images; the chosen
                // Uri goes to the launcher's callback, not back here.
                OutlinedButton(onClick = { photoPicker.launch("image/*") }) {
                    // The label follows photoPath, not photoBmp, so it reads "Changer" whenever a
                    // path is set.
                    Text(if (photoPath.value == null) "Ajouter" else "Changer")
                }
                // Removing only clears photoPath; nothing here deletes any stored file.
                if (photoPath.value != null) TextButton(onClick = { photoPath.value = null }) {
                    PhotoRemoveContent()
                }
            }
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Nom") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Every non-digit is dropped, so typing "12.50" leaves "1250" and pasting "1 200 F"
            // leaves "1200"; decimals and negative prices cannot be entered.
            OutlinedTextField(price.value, { price.value = it.filter { c -> c.isDigit() } }, label = { Text("Prix") },
                modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            // Type : seulement si plusieurs types sont disponibles
            if (availableTypes.size> 1) {
                Text("Type", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per type; exactly the chip equal to type.value is shown selected.
                    availableTypes.forEach { t ->
                        FilterChip(selected = type.value == t, onClick = { type.value = t }, label = { TypeChipLabel(t) })
                    }
                }
            }
            // Champs propres au commerce de détail
            if (isRetail) {
                // A blank barcode is saved as null, because the save call applies ifBlank { null
                // }.
                OutlinedTextField(
                    barcode.value, { barcode.value = it }, label = { Text("Code-barres") },
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = { BarcodeScanIcon(barcodeScanner) },
                    singleLine = true,
                )
                Text("Unité de vente", style = MaterialTheme.typography.labelLarge)
                UnitChips(unit)
            }
            // Catégorie : choisir une existante ou saisir une nouvelle
            if (!newCategoryMode.value && categories.value.isNotEmpty()) {
                // The box's requested value is ignored and the flag is simply toggled, so each
                // anchor tap opens or closes the menu.
                ExposedDropdownMenuBox(expanded = catExpanded.value, onExpandedChange = { catExpanded.value = !catExpanded.value }) {
                    CategoryMenuContent(catExpanded, category, newCategoryMode, categories)
                }
            } else {
                OutlinedTextField(category.value, { category.value = it }, label = { Text("Catégorie") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // Cancel is offered only when there is a list to return to. It clears category so
                // a half-typed name is not kept as the selection.
                if (categories.value.isNotEmpty()) {
                    TextButton(onClick = { newCategoryMode.value = false; category.value = "" }) { Text("Annuler") }
                }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("Suivre le stock"); Switch(trackStock.value, { trackStock.value = it })
            }
            // Turning tracking off only hides the field; stock.value is kept, and stockValue is
            // still passed to save.
            if (trackStock.value) {
                // Same digit-only filter as price, so a minus sign cannot be typed and the stock
                // text cannot be negative.
                OutlinedTextField(stock.value, { stock.value = it.filter { c -> c.isDigit() } }, label = { Text("Stock") },
                    modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            }
            OutlinedTextField(description.value, { description.value = it }, label = { Text("Description") },
                modifier = Modifier.fillMaxWidth().height(110.dp))
            // vm.save is called before onClose in the same click. trackStock is sent alongside
            // stockValue so the save step can tell whether the number matters. The button stays
            // disabled while canSave is false.
            Button(onClick = {
                vm.save(productId, name.value, priceValue, stockValue, trackStock.value, category.value, description.value, photoPath.value, createdAt.longValue, type.value, barcode.value.ifBlank { null }, unit.value); onClose()
            }, enabled = canSave, modifier = Modifier.fillMaxWidth()) { Text(if (isEdit) "Enregistrer" else "Ajouter") }
            // Only shown when editing. It just raises showDeleteConfirm; this form does not delete
            // anything.
            if (isEdit) OutlinedButton(onClick = { showDeleteConfirm.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Supprimer") }
        }
    }
}

/**
 * With a bitmap, Crop scales it to fill the 120dp square and trims the overflow; without one, a
 * centred add-photo icon stands in.
 */
@Composable
private fun PhotoPreviewContent(photoBmp: Bitmap?) {
    if (photoBmp != null) {
        androidx.compose.foundation.Image(
            bitmap = photoBmp.asImageBitmap(), contentDescription = "Photo du produit",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.AddAPhoto, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun PhotoRemoveContent() {
    Text("Retirer")
}

@Composable
private fun TypeChipLabel(type: String) {
    // Any type other than Product.TYPE_SERVICE is labelled as a product.
    Text(stringResource(if (type == Product.TYPE_SERVICE) R.string.ps_type_service else R.string.ps_type_product))
}

@Composable
private fun BarcodeScanIcon(barcodeScanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    // The prompt is shown on the scanner screen; the scanned code reaches barcode only through the
    // launcher's callback.
    IconButton(onClick = { barcodeScanner.launch(ScanOptions().setPrompt("Scannez le code-barres")) }) {
        Icon(Icons.Default.QrCodeScanner, contentDescription = "Scanner")
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UnitChips(unit: MutableState<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The units are always listed in this fixed order. If unit.value matches none of them, no
        // chip shows as selected.
        val units = listOf(Product.UNIT_PIECE, Product.UNIT_KG, Product.UNIT_G, Product.UNIT_L, Product.UNIT_ML)
        units.forEach { u ->
            FilterChip(selected = unit.value == u, onClick = { unit.value = u }, label = { Text(u) })
        }
    }
}

/**
 * Declared on ExposedDropdownMenuBoxScope so it can use menuAnchor and ExposedDropdownMenu, which
 * exist only inside that scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.CategoryMenuContent(
    catExpanded: MutableState<Boolean>,
    category: MutableState<String>,
    newCategoryMode: MutableState<Boolean>,
    categories: State<List<String>>,
) {
    // Read-only with a no-op onValueChange, so category changes only through the menu items.
    // menuAnchor ties the menu's position and width to this field.
    OutlinedTextField(category.value, onValueChange = {}, readOnly = true, label = { Text("Catégorie") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = catExpanded.value) },
        modifier = Modifier.menuAnchor().fillMaxWidth())
    // Dismissing closes the menu without changing category. The final "Nouvelle catégorie" item
    // sets newCategoryMode and clears category, so on the next recomposition the caller's form
    // shows an empty free text field instead of this dropdown.
    ExposedDropdownMenu(expanded = catExpanded.value, onDismissRequest = { catExpanded.value = false }) {
        // Choosing an existing category stores it and closes the menu in one click.
        categories.value.forEach { c ->
            DropdownMenuItem(text = { Text(c) }, onClick = { category.value = c; catExpanded.value = false })
        }
        // Passe en saisie libre d'une nouvelle catégorie
        DropdownMenuItem(text = { Text("Nouvelle catégorie") }, onClick = {
            newCategoryMode.value = true; category.value = ""; catExpanded.value = false
        })
    }
}
