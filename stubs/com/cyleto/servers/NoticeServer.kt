/*
 * Stand-in for the notice server (LastNoticeVersion and LastNotice APIs that DocumentationFragment reads), for
 * running the app under Robolectric. It serves the JSON data file it is given ({"id": ..., "noticeBase64": ...},
 * read again on each request): GET <url>/Api/LastNoticeVersion answers the file's id as plain text, GET
 * <url>/Api/LastNotice the whole file. Both need the app's Basic authorization.
 */
package com.cyleto.servers

import org.json.JSONObject
import java.io.File

class NoticeServer(user: String, password: String, private val noticeFile: File) : BasicAuthServer(user, password) {
    override fun answer(path: String) = when {
        path.endsWith("/Api/LastNoticeVersion") -> JSONObject(noticeFile.readText()).getString("id")
        path.endsWith("/Api/LastNotice") -> noticeFile.readText()
        else -> null
    }
}
