/*
 * Posts a JSON string over HttpURLConnection inside a GlobalScope coroutine and reports the result
 * through a Boolean callback. It prints the URL, the status code and the response body to standard
 * output, and calls the callback with false if any exception is thrown, otherwise with true.
 */
package com.example.myapplication.network

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HttpHelper {
    companion object {
        /**
         * Returns at once; the callback runs on the coroutine's background thread, not the main
         * thread.
         */
        fun sendPostRequest(url: String, param: String, callback: (Boolean) -> Unit) {
            GlobalScope.launch {
                try {
                    val mURL = URL(url)
                    with(mURL.openConnection() as HttpURLConnection) {

                        requestMethod = "POST"
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        val wr = OutputStreamWriter(outputStream);
                        wr.write(param);
                        wr.flush();
                        println("URL : $url")
                        // Reading responseCode sends the request and waits for the status line.
                        println("Response Code : $responseCode")

                        // inputStream throws for error statuses such as 4xx and 5xx, so those end
                        // in the catch below and report false.
                        BufferedReader(InputStreamReader(inputStream)).use {
                            val response = StringBuffer()

                            var inputLine = it.readLine()
                            while (inputLine != null) {
                                response.append(inputLine)
                                inputLine = it.readLine()
                            }
                            it.close()
                            println("Response : $response")
                        }
                    }


                } catch (e: ConnectException)
                {
                    // ConnectException, for example a refused connection, is caught before the
                    // generic handler, so its log message is separate.
                    Log.e("Zive","CONNECT EXCEPTION")
                    callback.invoke(false)
                    return@launch
                }
                catch (e: Exception)
                {
                    Log.e("Zive","EXCEPTION")
                    callback.invoke(false)
                    return@launch
                }
                // Outside the try, so a callback that throws isn't called again with false.
                callback.invoke(true)
            }
        }
    }
}
