/*
 * A toolbar composable that takes an input-command handler but never calls it.
 */
package me.melvator.wysiwyg

import androidx.compose.runtime.Composable
import me.melvator.interactivetext.TextInputCommand

internal object EmptyToolbar {

  // Intentionally renders nothing.
  @Composable
  fun invoke(handleInput: (TextInputCommand) -> Unit) {
  }
}
