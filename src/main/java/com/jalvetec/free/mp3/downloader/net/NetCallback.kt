/*
 * Receives the outcome of one JsonClient search: the list or the exception.
 */
package com.jalvetec.free.mp3.downloader.net

interface NetCallback<T> {
    fun onSuccess(list: T?)
    fun onFail(e: Exception)
}
