/*
 * Kinds of cloud entries: FOLDER plus eleven file kinds, UNKNOWN among them.
 */
package com.renvivo.app.data.model.bean.cloud

enum class FileType {
    FOLDER, TXT, GIF, PDF, PPT, VIDEO, IMAGE, AUDIO, EXCEL, WORD, ZPI, UNKNOWN
}
