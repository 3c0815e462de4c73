// Stands in for the Capacitor Filesystem plugin as the coroutine bodies in package unnamed use it: only its controller,
// whose operations work on java.io files. No plugin methods.
package com.capacitorjs.plugins.filesystem

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import unnamed.DeleteOptions
import unnamed.FailureResult
import unnamed.FileInfo
import unnamed.FileLocation
import unnamed.MkdirOptions
import unnamed.SuspendContinuation

class FilesystemPlugin {
    @JvmField val controller = FilesystemController()
}

// Each operation returns its outcome, or a FailureResult holding the error. None suspends, so the continuation is not
// used.
class FilesystemController {
    fun delete(location: FileLocation?, options: DeleteOptions, continuation: SuspendContinuation): Any? = attempt {
        val file = location!!
        if (!file.exists()) throw FileNotFoundException("File does not exist: $file")
        if (file.isDirectory && !options.recursive && !file.list().isNullOrEmpty()) throw IOException("Directory is not empty: $file")
        if (!file.deleteRecursively()) throw IOException("Unable to delete $file")
    }

    fun readdir(location: FileLocation?, continuation: SuspendContinuation): Any? = attempt {
        val dir = location!!
        if (!dir.isDirectory) throw IOException("Not a directory: $dir")
        dir.listFiles()!!.map { fileInfo(it) }
    }

    fun stat(location: FileLocation?, continuation: SuspendContinuation): Any? = attempt {
        val file = location!!
        if (!file.exists()) throw FileNotFoundException("File does not exist: $file")
        fileInfo(file)
    }

    fun mkdir(location: FileLocation?, options: MkdirOptions, continuation: SuspendContinuation): Any? = attempt {
        val dir = location!!
        if (dir.exists()) throw IOException("Directory exists: $dir")
        if (!(if (options.recursive) dir.mkdirs() else dir.mkdir())) throw IOException("Unable to create directory $dir")
    }

    fun copy(from: FileLocation?, to: FileLocation?, continuation: SuspendContinuation): Any? = attempt {
        from!!.copyRecursively(to!!, overwrite = true)
        Uri.fromFile(to)
    }

    fun rename(from: FileLocation?, to: FileLocation?, continuation: SuspendContinuation): Any? = attempt {
        if (!from!!.renameTo(to!!)) throw IOException("Unable to rename $from to $to")
    }

    private fun fileInfo(file: File) =
        FileInfo(file.name, if (file.isDirectory) "directory" else "file", file.length(), file.lastModified(), Uri.fromFile(file))

    private inline fun attempt(operation: () -> Any?): Any? =
        try {
            operation()
        } catch (e: Exception) {
            FailureResult(e)
        }
}
