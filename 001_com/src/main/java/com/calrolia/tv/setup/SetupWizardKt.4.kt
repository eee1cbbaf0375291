package com.calrolia.tv.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// The scrollable column body of the wizard scaffold, which places the supplied content
// inside a padded, scrolling column.
@Composable
internal fun WizardScaffoldBody(m: WizardMetrics, content: @Composable () -> Unit) {
    // Top and bottom padding sit before verticalScroll, so the bands stay fixed outside the
    // viewport; horizontal padding comes after, so it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = m.bandTop, bottom = m.bandBottom)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = m.horizontal)
    ) {
        content()
    }
}
