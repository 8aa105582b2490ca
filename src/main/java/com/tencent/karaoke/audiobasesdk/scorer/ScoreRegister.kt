/*
 * Registers a Base64-encoded certificate with ScoreFacade, paired with the app's package name, and
 * logs the state it returns. The file overload reads the file into memory and passes the raw bytes
 * on, so both entry points end in the same decode-and-register step.
 */
package com.tencent.karaoke.audiobasesdk.scorer

import android.content.Context
import android.util.Base64

import com.tencent.karaoke.audiobasesdk.util.LogUtil

import java.io.File
import java.io.FileInputStream

object ScoreRegister {

    private const val TAG = "ScoreRegister"

    /**
     * 读取证书文件，进行初始化并打印初始化状态
     *
     * @param certFilePath 证书文件路径
     * @param context Android context
     */
    fun initRegisterState(certFilePath: String, context: Context) {
        val file = File(certFilePath)
        // A missing file only logs and returns, so no registration is attempted.
        if (!file.exists()) {
            LogUtil.i(TAG, "file is not exists")
            return
        }
        val fileInputStream = FileInputStream(file)
        val buffer = ByteArray(fileInputStream.available())
        fileInputStream.read(buffer)
        fileInputStream.close()
        initRegisterState(buffer, context)
    }

    /**
     * 使用 Base64 编码的证书内容进行初始化并打印初始化状态
     *
     * @param byteArray 证书byte 数组
     * @param context Android context
     */
    fun initRegisterState(byteArray: ByteArray, context: Context) {
        val certBytes = Base64.decode(byteArray, Base64.DEFAULT)
        val packageName = context.packageName
        // The state is only logged and is never returned to the caller.
        val registerState = ScoreFacade.scoreRegister(certBytes, packageName)
        LogUtil.i(TAG, "register state = $registerState")
    }
}
