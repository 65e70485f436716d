package app.recorder.sdk.core.util

import app.recorder.sdk.core.di.ServiceLocator
import java.io.File

/**
 * The SDK's files under one storage root (the app's files folder, or its cache folder when inCache).
 * Per session, named by the session's name, which is its id: an events folder, a video folder and a
 * session file. Per recording order, a folder in the video folder holding the recording's folder:
 * its video, its data (JSON) and its duration (text).
 */
class FileUtils {
    companion object {
        /**
         * Everything sits under a "recorder" folder in the chosen root. The context must be set
         * before the first call.
         */
        private fun root(inCache: Boolean) = File(ServiceLocator.context.run { if (inCache) cacheDir else filesDir }, "recorder")

        /**
         * The mkdirs result is ignored, so an existing folder and a failed create both pass
         * silently.
         */
        private fun folder(create: Boolean, folder: File) = folder.also { if (create) it.mkdirs() }

        /**
         * Null for a missing file or a folder. An empty file gives "", which trimToNull turns into
         * null.
         */
        private fun readText(file: File) = if (file.isFile) file.readText() else null

        @JvmStatic
        fun getSessionFile(create: Boolean, inCache: Boolean, sessionId: String) = File(folder(create, File(root(inCache), sessionId)), "session.json")

        @JvmStatic
        fun getSessionEventsFolder(create: Boolean, inCache: Boolean, sessionId: String) = folder(create, File(root(inCache), "$sessionId/events"))

        @JvmStatic
        fun getSessionVideoFolder(create: Boolean, inCache: Boolean, sessionId: String) = folder(create, File(root(inCache), "$sessionId/video"))

        @JvmStatic
        fun getVideoFolder(create: Boolean, inCache: Boolean, sessionId: String, recordingOrder: String) =
            folder(create, File(getSessionVideoFolder(false, inCache, sessionId), recordingOrder))

        @JvmStatic
        fun getRecordingFolder(create: Boolean, inCache: Boolean, sessionId: String, recordingOrder: String) =
            folder(create, File(getVideoFolder(false, inCache, sessionId, recordingOrder), "recording"))

        @JvmStatic
        fun getRecordingFile(inCache: Boolean, sessionId: String, recordingOrder: String) =
            File(getRecordingFolder(false, inCache, sessionId, recordingOrder), "video.mp4")

        /** The recording's data, as JSON text. */
        @JvmStatic
        fun getRecordingPath(inCache: Boolean, sessionId: String, recordingOrder: String) =
            readText(File(getRecordingFolder(false, inCache, sessionId, recordingOrder), "data.json"))

        /** The recording's duration in milliseconds, as text. */
        @JvmStatic
        fun readFileText(inCache: Boolean, sessionId: String, recordingOrder: String) =
            readText(File(getRecordingFolder(false, inCache, sessionId, recordingOrder), "duration.txt"))

        @JvmStatic
        fun trimToNull(text: String?) = text?.trim()?.ifEmpty { null }

        /** A folder is empty when no file is left anywhere in it. */
        @JvmStatic
        fun isEmptyFolder(folder: File) = folder.walk().none { it.isFile }

        @JvmStatic
        fun deleteFile(file: File) = file.deleteRecursively()

        @JvmStatic
        fun deleteFiles(files: Array<File>?) {
            // A null array does nothing, and failures to delete are ignored.
            files?.forEach { it.deleteRecursively() }
        }
    }
}
