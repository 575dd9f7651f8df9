/*
 * Settings row showing text whose spans, such as links, stay clickable.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

class AnnotatedTextItem(val text: CharSequence) : Row()
