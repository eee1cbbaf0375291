package com.calrolia.tv.library.admin

/** Which question the surface is answering. */
enum class AdminSurface { LIBRARIES, SERVER, DIAGNOSTICS }
