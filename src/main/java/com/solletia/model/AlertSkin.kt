/*
 * Mutable holder of an alert's priority, texts and colour values for display.
 */
package com.solletia.model

class AlertSkin(
    var priority: Int,
    var backgroundColour: Int,
    var title: String,
    var titleColour: Int,
    var buttonTitle: String,
    var buttonTitleColour: Int,
    var buttonBackgroundColour: Int,
    var contentColor: Int) {
}
