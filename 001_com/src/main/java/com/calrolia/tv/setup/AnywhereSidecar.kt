package com.calrolia.tv.setup

/**
 * Container image and container name used for the companion sidecar.
 */
data class AnywhereSidecar(
  val imageTag: String = "1.1.6",
  val imageRepository: String = "ghcr.io/example-dev/calrolia-companion",
  val containerName: String = "calrolia-companion",
)
