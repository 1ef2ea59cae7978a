package e.g

/**
 * Root of the collection helpers that [n] builds on; it holds no members of its own.
 */
open class m
