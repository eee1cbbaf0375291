/*
 * Checks the pure setup rules with no server involved: which steps the wizard walks, how a typed
 * address becomes a backend, and how library folders are planned. FirstOwnerRule.decide turns
 * JoinFacts into a decision, and FirstOwnerRule.walk cuts a base list of WizardStep values down to
 * match that decision. TypedAddress.verdict either names a BackendKind or asks the user. One
 * Compose UI test checks that typing into WizardTextField appends to the text already there.
 */
package com.calrolia.tv.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.v2.runComposeUiTest
import com.calrolia.tv.source.BackendKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The rules the setup wizard's walk rests on. */
class SetupRulesTest {
    /**
     * Builds JoinFacts for a Jellyfin backend, so each test sets only the facts it varies. When
     * left out, away and answered are false and there is no profile count.
     */
    private fun facts(owner: Boolean?, calrolia: Boolean = false, away: Boolean? = false, answered: Boolean = false, profiles: Int? = null) =
        JoinFacts(BackendKind.JELLYFIN, owner, calrolia, away, answered, profiles)

    @Test
    fun theFirstOwnerOfAStockServerSetsItUpAndIsAskedAboutMigrationOnce() {
        // A stock server (calrolia false) with an owner and no away identity is the baseline case:
        // it triggers owner setup and the migration question.
        val first = FirstOwnerRule.decide(facts(owner = true))
        assertTrue(first.firstOwnerSetup)
        assertTrue(first.askMigration)
        // Once the migration question has been answered, the owner is not asked again.
        assertFalse(FirstOwnerRule.decide(facts(owner = true, answered = true)).askMigration)
        // Once an away identity exists, the owner is no longer the first.
        assertFalse(FirstOwnerRule.decide(facts(owner = true, away = true)).firstOwnerSetup)
    }

    @Test
    fun aJoiningMemberSkipsLibrariesAndAwayAndSeesThePickerOnlyOnACalroliaServerWithSeveralProfiles() {
        // This is the full walk an owner sees. The assertions below show which steps each kind of
        // decision removes.
        val base = listOf(WizardStep.FindServer, WizardStep.SignIn, WizardStep.Libraries, WizardStep.AwayFromHome, WizardStep.Done)
        val member = FirstOwnerRule.decide(facts(owner = false))
        // A plain member on a stock server keeps only FindServer and SignIn; Libraries,
        // AwayFromHome and Done are all removed.
        assertEquals(listOf(WizardStep.FindServer, WizardStep.SignIn), FirstOwnerRule.walk(base, member))
        val household = FirstOwnerRule.decide(facts(owner = false, calrolia = true, profiles = 3))
        assertTrue(household.offerPicker)
        // With the picker offered, Done stays after SignIn, while Libraries and AwayFromHome are
        // still removed.
        assertEquals(listOf(WizardStep.FindServer, WizardStep.SignIn, WizardStep.Done), FirstOwnerRule.walk(base, household))
        assertFalse(FirstOwnerRule.decide(facts(owner = false, calrolia = true, profiles = 1)).offerPicker)
        // With no decision (null), walk returns the base list unchanged.
        assertEquals(base, FirstOwnerRule.walk(base, null))
    }

    @Test
    fun aTypedAddressIsTakenAsTheProductItNamesOrTheUserIsAsked() {
        val jellyfin = listOf(BackendKind.JELLYFIN)
        // Builds a ServerProbe from a product name and a server name; the other two arguments are
        // always fixed.
        fun probe(product: String?, name: String? = null) = ServerProbe(product, name, null, true)
        assertIs<TypedAddress.Verdict.Ask>(TypedAddress.verdict(null, jellyfin))
        assertEquals(BackendKind.JELLYFIN, (TypedAddress.verdict(probe("Jellyfin Server"), jellyfin) as TypedAddress.Verdict.Answered).kind)
        // The product name "CalroliaServer" also resolves to Jellyfin. A name the rule does not
        // know, as on the next line, makes it ask.
        assertEquals(BackendKind.JELLYFIN, (TypedAddress.verdict(probe("CalroliaServer"), jellyfin) as TypedAddress.Verdict.Answered).kind)
        assertIs<TypedAddress.Verdict.Ask>(TypedAddress.verdict(probe("Something Else"), jellyfin))
        // No product name: Emby only when Emby is registered.
        assertIs<TypedAddress.Verdict.Ask>(TypedAddress.verdict(probe(null, "den"), jellyfin))
        assertEquals(BackendKind.EMBY, (TypedAddress.verdict(probe(null, "den"), jellyfin + BackendKind.EMBY) as TypedAddress.Verdict.Answered).kind)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun typingIntoAFieldThatAlreadyHoldsTextAddsToItsEnd() = runComposeUiTest {
        // The address lives in Compose state, so the onValueChange lambda writes back into the
        // variable that the test reads afterwards.
        var address by mutableStateOf("192.168.1.5")
        setContent { WizardTextField(address, { address = it }, onDone = {}, placeholder = "") }
        // The field is focused before typing, and then the text is input into the same node.
        onNode(hasSetTextAction()).requestFocus()
        onNode(hasSetTextAction()).performTextInput(":8096")
        assertEquals("192.168.1.5:8096", address)
    }

    @Test
    fun aPlannedLibraryNeverTakesTheNameOfALibraryALaterFolderAlreadyHas() {
        // The second folder already belongs to a library named "Movies", so planning the first
        // folder must not reuse that name.
        val proposal = LibraryTyping.plan(
            listOf(
                SetupFolder("Movies", "/media/Movies", videoFiles = 4),
                SetupFolder("Films", "/media/Films", videoFiles = 4, existingLibrary = "Movies"),
            ),
        )
        val planned = proposal.libraries.single()
        assertEquals("/media/Movies", planned.path)
        // The name is compared ignoring case, so "movies" would fail this check too; the planned
        // name is shown if the assertion fails.
        assertFalse(planned.name.equals("Movies", ignoreCase = true), planned.name)
        // The folder that is already bound to a library is refused, not planned; only its path is
        // checked.
        assertEquals(listOf("/media/Films"), proposal.refusals.map { it.folder.path })
    }
}
