/*
 * Receives scoring results, either with a timestamp or once scoring finishes.
 */
package com.tencent.karaoke.audiobasesdk.scorer

interface ScoreResultCallback {
    fun scoreResultCallback(result: IScoreResult, timeStamp: Float)

    fun scoreFinishCallback(result: IScoreResult)
}
