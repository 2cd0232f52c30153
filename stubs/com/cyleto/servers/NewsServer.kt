/*
 * Stand-in for the news server (LastNews API that HomeActivity's banner reads), for running the app under
 * Robolectric: GET <url>/Api/LastNews with the app's Basic authorization answers the JSON data file it is given
 * ({"link": ..., "imageBase64": ...}), read again on each request.
 */
package com.cyleto.servers

import java.io.File

class NewsServer(user: String, password: String, private val newsFile: File) : BasicAuthServer(user, password) {
    override fun answer(path: String) = if (path.endsWith("/Api/LastNews")) newsFile.readText() else null
}
