package com.calrolia.tv.library

/** Which sliding panel the blades column hosts. */
enum class BladePanel { Sort, Filter, Genre, Transport, Photos }
