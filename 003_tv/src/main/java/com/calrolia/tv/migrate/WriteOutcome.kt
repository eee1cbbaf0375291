package com.calrolia.tv.migrate

/** What the applier did with one decision. */
enum class WriteOutcome { WRITTEN, SKIPPED, FAILED }
