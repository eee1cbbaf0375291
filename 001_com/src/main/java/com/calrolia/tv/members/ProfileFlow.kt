package com.calrolia.tv.members

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the Compose-observable state behind the profile list, secret entry and add-profile
 * screens, and reaches the server only through the four injected suspend lambdas.
 */
class ProfileFlow(
    private val load: suspend () -> MemberRead,
    private val switch: suspend (HouseholdMemberRow, String) -> MemberSwitchOutcome,
    private val add: suspend (String) -> ProfileAddResult,
    private val currentId: suspend () -> String?,
) {
    /**
     * Selects the screen (LIST, SECRET or ADD); every transition happens inside this class.
     */
    internal var stage by mutableStateOf(ProfileStage.LIST)
        private set
    var household by mutableStateOf<HouseholdMembers?>(null)
        private set
    var current by mutableStateOf<String?>(null)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set
    var actionLine by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var chosen by mutableStateOf<HouseholdMemberRow?>(null)
        private set
    var forcePassword by mutableStateOf(false)
        private set
    var typedName by mutableStateOf("")
        private set

    /**
     * Set true, together with switchedTo, after a successful switch; nothing in this class clears
     * either value afterwards.
     */
    var switched by mutableStateOf(false)
        private set
    var switchedTo by mutableStateOf<HouseholdMemberRow?>(null)
        private set

    val rows: List<ProfileRow> get() = ProfileMenu.rowsOf(household, current)
    /**
     * Falls back to PASSWORD both when the user forced it and when no member is chosen.
     */
    val secretLane: MemberSecret
        get() = if (forcePassword) MemberSecret.PASSWORD else chosen?.secret ?: MemberSecret.PASSWORD
    /**
     * True only for a PIN member who also has a password, and only until the user has taken that
     * route.
     */
    val offersPasswordInstead: Boolean
        get() = !forcePassword && chosen?.secret == MemberSecret.PIN && chosen?.hasPassword == true
    val canSubmitName: Boolean get() = !busy && ProfileMenu.isNameWorthSending(typedName)

    suspend fun refresh() {
        loadError = null
        // A failure from currentId leaves current null instead of aborting the refresh; a failure
        // in load() is not caught here and reaches the caller.
        current = runCatching { currentId() }.getOrNull()
        val read = load()
        val answer = read.household
        // A null household clears any list shown earlier, so stale members are never displayed
        // next to the error text.
        if (answer == null) {
            household = null
            loadError = MEMBERS_CANNOT_SAY
        } else {
            household = answer
        }
    }

    /**
     * Returns false without picking anyone when there is no household, Members.visible yields
     * null, or no visible member is an administrator; otherwise it picks the first administrator,
     * which may switch at once.
     */
    suspend fun openOnOwner(): Boolean {
        refresh()
        val members = household ?: return false
        val visible = Members.visible(members.members) ?: return false
        val owner = visible.firstOrNull { it.isAdministrator } ?: return false
        pick(owner)
        return true
    }

    suspend fun pick(member: HouseholdMemberRow) {
        actionLine = null
        chosen = member
        forcePassword = false
        if (member.secret == MemberSecret.NONE) {
            // Members without a secret switch straight away with an empty one.
            attempt(secret = "")
        } else {
            stage = ProfileStage.SECRET
        }
    }

    /**
     * Only forces password mode; the stage stays on SECRET so the entry screen can redraw.
     */
    fun usePasswordInstead() {
        actionLine = null
        forcePassword = true
    }

    suspend fun submit(secret: String) = attempt(secret)

    fun cancelSecret() {
        actionLine = null
        chosen = null
        forcePassword = false
        stage = ProfileStage.LIST
    }

    fun startAdd() {
        actionLine = null
        typedName = ""
        stage = ProfileStage.ADD
    }

    fun typeName(value: String) {
        typedName = value
    }

    fun cancelAdd() {
        actionLine = null
        typedName = ""
        stage = ProfileStage.LIST
    }

    suspend fun submitAdd() {
        // The check runs on the normalised name, while canSubmitName checks the raw typed text.
        val name = ProfileMenu.normaliseName(typedName)
        if (!ProfileMenu.isNameWorthSending(name)) {
            actionLine = MemberCopy.addRefusal(ProfileAddOutcome.NAME_SHAPE)
            return
        }
        actionLine = null
        busy = true
        // The finally clears busy even when add throws; the exception still propagates.
        val result = try {
            add(name)
        } finally {
            busy = false
        }
        if (result.outcome == ProfileAddOutcome.DONE) {
            val created = result.created
            // Without a created row there is nobody to switch to, so the list is reloaded and any
            // failure of that reload is discarded.
            if (created == null) {
                typedName = ""
                stage = ProfileStage.LIST
                runCatching { refresh() }
            } else {
                typedName = ""
                chosen = created
                forcePassword = false
                // A newly created profile is switched into straight away with an empty secret.
                attempt(secret = "")
            }
        } else {
            // The stage stays on ADD and the typed name is kept so the user can correct it.
            actionLine = MemberCopy.addRefusal(result.outcome)
        }
    }

    private suspend fun attempt(secret: String) {
        // Does nothing when no member is chosen, for example after cancelSecret.
        val member = chosen ?: return
        busy = true
        val outcome = try {
            switch(member, secret)
        } finally {
            busy = false
        }
        when (outcome) {
            MemberSwitchOutcome.DONE -> {
                actionLine = null
                current = member.id
                chosen = null
                forcePassword = false
                stage = ProfileStage.LIST
                switchedTo = member
                switched = true
            }
            MemberSwitchOutcome.WRONG_SECRET -> {
                actionLine = "That was not right. Try again."
                // A member without a secret has no entry screen to retry on, so the flow goes back
                // to the list; other members stay on SECRET.
                if (member.secret == MemberSecret.NONE) stage = ProfileStage.LIST
            }
            MemberSwitchOutcome.RATE_LIMITED -> actionLine =
                "Too many tries. Wait a quarter of an hour and this will work again - waiting is the whole cure."
            MemberSwitchOutcome.UNREACHABLE -> actionLine =
                "Calrolia could not reach your server, so nobody was switched. You are still signed in as you were."
        }
    }
}

private const val MEMBERS_CANNOT_SAY =
    "Calrolia could not reach your server just now, so it cannot say who lives here. Nothing has changed, and you are still signed in as you were."
