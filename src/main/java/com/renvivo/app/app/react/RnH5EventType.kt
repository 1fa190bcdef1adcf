package com.renvivo.app.app.react

/**
 * The kinds an RnH5EventData can carry; resume is the only one.
 */
enum class RnH5EventType {
    ACTIVITY_ON_RESUME
}
