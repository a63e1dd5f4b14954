/*
 * HTTPS helpers: doGet and doPost fetch a page as text, and doUpload streams one file as a
 * multipart POST body. doDownload saves a response into GlobalVars.tempPath. doGet and doPost can
 * take a mutable cookie map that is both sent and updated from Set-Cookie headers. They turn every
 * failure into the string "error", so callers must compare against it, while doUpload and
 * doDownload let IOException through. When show_notify is set, the two transfer functions report
 * percent progress through the WorkerService notification manager and poll GlobalVars.PROCESS_WORK
 * to stop early.
 */
package com.dordevex.vkbackup

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

/**
 * Response header name read to pick up new or deleted cookies.
 */
val COOKIES_HEADER = "Set-Cookie"
/**
 * Builds a form-urlencoded body: each name and value is URL-encoded as UTF-8, and pairs are joined
 * by "&"; for example, (a, "x y") and (b, "1") give a=x+y&b=1. An empty list gives an empty
 * string.
 */
private fun getQuery(params: List<NameValuePair>): String {
    var first = true
    val result = StringBuilder()
    for (pair in params) {
        if (first) {
            first = false
        } else {
            result.append("&")
        }
        result.append(URLEncoder.encode(pair.name, "UTF-8"))
        result.append("=")
        result.append(URLEncoder.encode(pair.value, "UTF-8"))
    }
    return result.toString()
}

@Throws(Exception::class)
fun doGet(url: String, cookies: HashMap<String, String?>? = null): String {
    // Any Throwable inside, from a malformed URL or a non-HTTPS connection cast to a network
    // error, is returned as "error" rather than thrown.
    return try {
        val urlConnection = URL(url).openConnection() as HttpsURLConnection
        urlConnection.requestMethod = "GET"
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36")
        urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
        urlConnection.setRequestProperty("Accept-Language", "")
        urlConnection.setRequestProperty("Accept-Encoding", "utf8")
        urlConnection.setRequestProperty("Connection", "keep-alive")
        var res = ""
        var cookiesData = ""
        // All cookies go into one header as "k1=v1; k2=v2"; a null value is concatenated as the
        // text null.
        if (cookies != null) {
            for (lKey in cookies.keys) {
                if (cookiesData != "") cookiesData += "; "
                cookiesData = cookiesData + lKey + "=" + cookies[lKey]
            }
            urlConnection.setRequestProperty("Cookie", cookiesData)
        }
        // Reading the input stream is what sends the request; each line gets a trailing newline,
        // so a two-line body comes back as "a\nb\n".
        val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
        var buf = reader.readLine()
        while (null != buf) {
            res = res + buf + "\n"
            buf = reader.readLine()
        }
        reader.close()
        // Only the first name=value part of each Set-Cookie is kept, so attributes such as path
        // are dropped. A value of DELETED removes the cookie from the map, and any other value
        // adds or replaces it.
        if (cookies != null) {
            val newCookieHeaders = urlConnection.headerFields[COOKIES_HEADER].orEmpty()
            for (s in newCookieHeaders) {
                val newcookies = s.split(';')[0].split('=')
                if (newcookies[1] == "DELETED") {
                    cookies.remove(newcookies[0])
                } else cookies[newcookies[0]] = newcookies[1]
            }
        }
        res
    } catch (e: Throwable) {
        "error"
    }
}

fun doPost(url: String, params: List<NameValuePair>, cookies: HashMap<String, String?>? = null): String {
    return try {
        val urlConnection = URL(url).openConnection() as HttpsURLConnection
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36")
        urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
        urlConnection.setRequestProperty("Accept-Language", "")
        urlConnection.setRequestProperty("Accept-Encoding", "utf8")
        // Only the POST sets a read timeout of 10 seconds; doGet uses the connection default.
        urlConnection.readTimeout = 10000
        urlConnection.doInput = true
        urlConnection.doOutput = true
        var res = ""
        var cookiesData = ""
        if (cookies != null) {
            for (lKey in cookies.keys) {
                if (cookiesData != "") cookiesData += "; "
                cookiesData = cookiesData + lKey + "=" + cookies[lKey]
            }
            urlConnection.setRequestProperty("Cookie", cookiesData)
        }
        // The form body has to be fully written and the stream closed before the response stream
        // is opened below.
        val os = urlConnection.outputStream
        val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
        writer.write(getQuery(params))
        writer.flush()
        writer.close()
        os.close()
        urlConnection.connect()
        val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
        var buf = reader.readLine()
        while (null != buf) {
            res = res + buf + "\n"
            buf = reader.readLine()
        }
        reader.close()
        if (cookies != null) {
            val newCookieHeaders = urlConnection.headerFields[COOKIES_HEADER].orEmpty()
            for (s in newCookieHeaders) {
                val newcookies = s.split(';')[0].split('=')
                if (newcookies[1] == "DELETED") {
                    cookies.remove(newcookies[0])
                } else {
                    cookies[newcookies[0]] = newcookies[1]
                }
            }
        }
        res
    } catch (e: Throwable) {
        "error"
    }
}

@Throws(IOException::class)
fun doUpload(url: String, fileUpl: File, show_notify: Boolean, workerService: WorkerService? = null): String {
    val con = URL(url).openConnection() as HttpsURLConnection
    con.doInput = true
    con.doOutput = true
    con.useCaches = false
    con.requestMethod = "POST"
    con.setRequestProperty("Connection", "Keep-Alive")
    // Fixed-length mode needs the exact body size before sending: the multipart framing written
    // around the file is counted as 104 bytes plus the file length. Writing a different byte count
    // makes the connection fail.
    con.setFixedLengthStreamingMode(104 + fileUpl.length())
    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "")
    val dos = DataOutputStream(con.outputStream)
    var percentage = 0
    dos.writeBytes("--" + "" + "\r\n")
    dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"data.txt\"\r\n")
    dos.writeBytes("Content-Type: text/txt\r\n")
    dos.writeBytes("\r\n")
    val fileInputStream = DataInputStream(FileInputStream(fileUpl))
    // The file is read in chunks of at most 1048576 bytes, sized by what available() reports; the
    // loop ends when a read returns 0 or -1.
    var bufferSize = Math.min(fileInputStream.available(), 1048576)
    var buffer = ByteArray(bufferSize)
    var bytesRead = fileInputStream.read(buffer, 0, bufferSize)
    val fileLength = fileUpl.length()
    var count = 0L
    while (bytesRead > 0) {
        count += bytesRead
        dos.write(buffer, 0, bufferSize)
        if (show_notify) {
            // A percent is sent only when its integer value changes; for example, a 3 MiB file
            // sent in 1 MiB chunks reports 33, 66 and 100.
            val currPercentage = (((count.toDouble()) / fileLength) * 100).toInt()
            if (currPercentage != percentage) {
                percentage = currPercentage
                workerService!!.notifyManager!!.downUpLoadNotify(percentage)
                // Cancellation is checked only when the percent changes; returning "stop" abandons
                // the request without reading any response.
                if (!GlobalVars.PROCESS_WORK) {
                    fileInputStream.close()
                    dos.close()
                    return "stop"
                }
            }
        }
        bufferSize = Math.min(fileInputStream.available(), 1048576)
        bytesRead = fileInputStream.read(buffer, 0, bufferSize)
    }
    dos.writeBytes("\r\n")
    dos.writeBytes("--" + "" + "--\r\n")
    // Reading responseCode completes the request. A 200 returns the body with its lines joined
    // without line breaks, and any other code returns "error <code>", for example "error 500".
    val responseCode = con.responseCode
    fileInputStream.close()
    dos.flush()
    dos.close()
    return if (responseCode == 200) {
        val reader = BufferedReader(InputStreamReader(con.inputStream))
        var line = reader.readLine()
        val response = StringBuffer()
        while (null != line) {
            response.append(line)
            line = reader.readLine()
        }
        reader.close()
        response.toString()
    } else {
        "error $responseCode"
    }
}

@Throws(IOException::class)
fun doDownload(url: String, file: String, show_notify: Boolean, workerService: WorkerService? = null) {
    val con = URL(url).openConnection() as HttpsURLConnection
    con.doInput = true
    con.doOutput = false
    con.useCaches = false
    con.requestMethod = "GET"
    con.setRequestProperty("Connection", "Keep-Alive")
    val dis = DataInputStream(con.inputStream)
    // The target name is relative to GlobalVars.tempPath, and an existing file of that name is
    // overwritten.
    val out = DataOutputStream(FileOutputStream(GlobalVars.tempPath + "/" + file))
    var percentage = 0
    var length: Int
    var b = ByteArray(2048)
    var count = 0
    // Copies up to 2048 bytes at a time until end of stream; a zero-length read also ends the
    // loop.
    while (dis.read(b, 0, b.size).also { length = it } != -1 && length != 0) {
        out.write(b, 0, length)
        if (show_notify) {
            count += length
            // The percent is bytes so far over the Content-Length header; for example, 4096 of
            // 8192 bytes gives 50.
            val currPercentage = (((count.toDouble()) / con.contentLength) * 100).toInt()
            if (currPercentage != percentage) {
                percentage = currPercentage
                workerService!!.notifyManager!!.downUpLoadNotify(percentage)
            }
            // Unlike doUpload, this checks for cancellation after every chunk; the partial file is
            // closed and left on disk.
            if (!GlobalVars.PROCESS_WORK) {
                out.close()
                dis.close()
                return
            }
        }
    }
    out.close()
    dis.close()
}
