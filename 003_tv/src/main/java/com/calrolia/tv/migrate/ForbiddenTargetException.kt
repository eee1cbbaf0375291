package com.calrolia.tv.migrate

/**
 * The target refused the operation.
 */
public class ForbiddenTargetException(message: String) : IllegalStateException(message)
