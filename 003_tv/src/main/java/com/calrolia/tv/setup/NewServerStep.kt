package com.calrolia.tv.setup

/** Where the new-server walkthrough stands. */
enum class NewServerStep {
    Host,         // does that computer have the room the server needs?
    Folders,      // which of its drives will the server work from?
    Paste,        // the TV's generated command, pasted there
    Finding,      // scanning the network for the server to appear
    /**
     * PcDocker through PcAddress are the steps for when a separate computer holds the server.
     */
    PcDocker,     // a separate computer holds the server — is Docker alive there?
    PcWorking,    // the PC steps are at work
    PcFirewall,   // let the other computers reach it through the PC's firewall?
    PcSleep,      // keep it awake
    PcAddress,    // the address the TV uses to reach the server
    Owner,        // the server's owner
    Working,
    /**
     * Comes before Creating, so the drives are shown before the handoff.
     */
    Confirm,      // the drives Calrolia will read, before it touches them
    Creating,     // the handoff to the server
    Claim,        // turn the new server into a viewer
    Anywhere,     // make the server reachable off-network
    Done,         // a server you can open
    AlreadySetUp, // there is already a server
    Failed,
}
