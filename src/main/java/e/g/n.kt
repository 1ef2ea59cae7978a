package e.g

/**
 * Adds no members of its own.
 */
open class n : m()
