package com.calrolia.tv.library

/** Папка библиотеки: идентификатор и заголовок. */
data class FolderEntry(val id: String, val title: String)
