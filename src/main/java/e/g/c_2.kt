package e.g

/**
 * Root of the array helpers that [d_2] builds on; it holds no members of its own.
 */
open class c_2
