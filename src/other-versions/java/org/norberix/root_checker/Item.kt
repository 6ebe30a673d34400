/*
 * Immutable pair of read-only strings for a label and its value.
 */
package org.norberix.root_checker

class Item(val label: String, val value: String)
