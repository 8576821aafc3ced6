/*
 * Serializable holder of two integer enum codes, both defaulting to zero.
 */
package at.clockwork.domain

class InputCondition implements Serializable {
    int chiploxInputConditionEnum = 0
    int chiploxActionEnum = 0
}
