package com.calrolia.tv.library

/** Зона, где сейчас фокус TV-режима: боковая панель, стена или рейл. */
internal enum class BrowseZone { Sidebar, Wall, Rail }
