/*
 * Content of one multipart part. RestHandler.sendRecording writes each part's name, adds a
 * filename when fileName is non-null, then calls writeContent. StringPart writes its text as
 * bytes, while FilePart streams its file and is named after it.
 */
package app.recorder.sdk.core.api.client.request.part

import java.io.File
import java.io.OutputStream

/** One named part of a multipart request. */
abstract class Part(val name: String) {
    open val fileName: String?
        get() = null

    abstract fun writeContent(out: OutputStream)
}

class StringPart(name: String, val value: String) : Part(name) {
    override fun writeContent(out: OutputStream) = out.write(value.toByteArray())
}

class FilePart(name: String, val file: File) : Part(name) {
    override val fileName: String
        get() = file.name

    override fun writeContent(out: OutputStream) {
        file.inputStream().use { it.copyTo(out) }
    }
}
