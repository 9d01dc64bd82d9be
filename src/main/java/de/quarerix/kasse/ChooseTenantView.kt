/*
 * Composables for a screen that lists tenant choices, plus a labeled input field and a logo image.
 * ChooseTenantView puts one ChooseTenantItem per entry of choice.list into a card and gives every
 * row the same store, choice and coroutine scope. GroupField is a controlled single-line field:
 * the caller holds the text and gets each edit through onChange, while the password visibility
 * toggle is the field's own state. KasseLogo scales its corner radius with the requested size.
 */
package de.quarerix.kasse

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ---- UI ----

@Composable
private fun GroupField(
    label: String, placeholder: String, value: String, onChange: (String) -> Unit,
    password: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text,
) {
    val tl = TL
    // Remembered for each field instance and starting false, so a password field is masked until
    // the user taps the toggle; it has no effect when password is false.
    var visible by remember { mutableStateOf(false) }
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(label, color = tl.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(tl.panel, RoundedCornerShape(0.dp))
                .border(0.5.dp, tl.line, RoundedCornerShape(0.dp))
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // value and onChange are passed straight through, so the text only changes if the
            // caller writes the new string back into the state it passes in as value.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                visualTransformation = if (password && !visible) PasswordVisualTransformation()
                else VisualTransformation.None,
                textStyle = TextStyle(color = tl.ink, fontSize = 17.sp),
                cursorBrush = SolidColor(tl.ink),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    autoCorrectEnabled = false,
                ),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    // Placeholder is shown under the text field while it is empty
                    Box {
                        // Drawn before inner() inside the Box, so the placeholder sits beneath the
                        // editable text and disappears as soon as value has one character.
                        if (value.isEmpty()) Text(placeholder, color = tl.tertiary, fontSize = 17.sp)
                        inner()
                    }
                }
            )
            // The icon shows the action the tap will take: VisibilityOff while the text is
            // visible, Visibility while it is masked.
            if (password) IconButton(onClick = { visible = !visible }) {
                Icon(
                    imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (visible) L("Passwort verbergen") else L("Passwort anzeigen"),
                    tint = tl.secondary
                )
            }
        }
        // Each field ends with a 0.5 dp divider in the line color, 11 dp below its input row.
        Spacer(Modifier.height(11.dp))
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(tl.line))
    }
}

// ---- Choose tenant ----

@Composable
fun ChooseTenantView(store: AppStore, choice: AppStore.Phase.Choose) {
    val tl = TL
    // The scope belongs to this composable, so coroutines that the items launch in it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .background(tl.panel)
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(L("Betrieb wählen"), color = tl.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        TLCard(Modifier.fillMaxWidth()) {
            LazyColumn {
                // Rows are created by index, and each row gets the whole list plus its index i; an
                // empty list gives an empty card under the title.
                items(choice.list.size) { i -> ChooseTenantItem(choice.list, scope, store, choice, tl, i) }
            }
        }
    }
}

// ---- Logo ----

@Composable
fun KasseLogo(size: Dp) {
    // 36/160 = 0.225, so a 160 dp logo gets 36 dp corners and an 80 dp logo gets 18 dp.
    val radius = size * (36f / 160f)   // corner radius is 22.5 % of the logo size
    // The shadow comes before clip so it is drawn outside the clipped image, and the same radius
    // is used for shadow, clip and border so all three line up.
    Image(
        painter = painterResource(R.drawable.kasse_logo),
        contentDescription = "Keksu Kasse",
        modifier = Modifier
            .shadow(6.dp, RoundedCornerShape(radius))
            .size(size)
            .clip(RoundedCornerShape(radius))
            .border(0.5.dp, TL.line, RoundedCornerShape(radius))
    )
}
