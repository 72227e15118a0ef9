/*
 * Wraps a finished IBaseResp<RecognitionResult> together with its callback so the pair can be
 * handed to runOnMain.
 */
package com.renlevex.app.net

import app.analysis.model.RecognitionResult

internal class CheckContextCallback(
    private val callback: (IBaseResp<RecognitionResult>) -> Unit,
    private val resp: IBaseResp<RecognitionResult>,
) : () -> Unit {
    override fun invoke() {
        callback(resp)
    }
}
