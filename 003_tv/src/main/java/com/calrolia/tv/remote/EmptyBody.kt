package com.calrolia.tv.remote

/** A request with no fields; [ControlPlaneClient] sends it as `{}`. */
internal object EmptyBody
