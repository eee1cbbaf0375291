package com.calrolia.tv.members

// The directional language the remote types in: a cursor moving across a grid.
enum class NameKeyMove { Left, Right, Up, Down }
