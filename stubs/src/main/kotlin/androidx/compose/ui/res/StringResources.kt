/*
 * Stand-in for Android's androidx.compose.ui.res.stringResource, which Compose for Desktop does
 * not have. It hands back the plain Kotlin string that the com.calrolia.tv.R stand-in holds for
 * the id.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.calrolia.tv.R

/** The text of the string resource [id]; an id that R does not hold is a programming error. */
@Composable
@ReadOnlyComposable
fun stringResource(id: Int): String =
    R.strings[id] ?: error("No string resource with id 0x${id.toString(16)}")
