package com.renvivo.app.app.react

/** An event for the web and React Native pages: its type and a JSON string. */
class RnH5EventData(val type: RnH5EventType, val data: String)
