/*
 * Names the three parts an update offer can cover.
 */
package com.calrolia.tv.library.admin

enum class UpdatePart { SERVER, HUB, COMPANION }
