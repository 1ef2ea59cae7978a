package e.g

/**
 * Holds no state or members.
 */
open class s
