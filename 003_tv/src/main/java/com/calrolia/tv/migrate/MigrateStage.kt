package com.calrolia.tv.migrate

/** Where the guided flow is in the migration. */
enum class MigrateStage { OFFER, CONNECT, CODE, PICKER, READING, PREVIEW, GUIDE, RUNNING, RESULT, FAILED }
