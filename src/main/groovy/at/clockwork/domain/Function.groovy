/*
 * Serializable holder of two integer enum codes, both defaulting to zero.
 */
package at.clockwork.domain

class Function implements Serializable {
    int chiploxFunctionEnum = 0
    int chiploxActionEnum = 0
}
