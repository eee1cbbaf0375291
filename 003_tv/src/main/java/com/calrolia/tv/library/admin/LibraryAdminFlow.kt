package com.calrolia.tv.library.admin

/** The library an admin act works on, or null for acts that concern no single library. */
val AdminAct.subject: AdminLibrary?
    get() = when (this) {
        is AdminAct.Rename -> library
        is AdminAct.AddRoot -> library
        is AdminAct.ChangeType -> library
        is AdminAct.Remove -> library
        // These acts concern no single library, so callers get null and must not assume a subject.
        AdminAct.None, AdminAct.Add, AdminAct.Repoint -> null
    }
