/*
 * Names the six fixed style variants a button can take.
 */
package de.quarerix.kasse

enum class BtnKind { Primary, Dark, Secondary, Outline, Cash, Danger }
