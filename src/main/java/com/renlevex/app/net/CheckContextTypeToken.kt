/*
 * Captures IBaseResp<RecognitionResult> as a runtime Type for Gson parsing in CheckContextTask.
 */
package com.renlevex.app.net

import app.analysis.model.RecognitionResult
import com.google.gson.reflect.TypeToken

internal class CheckContextTypeToken : TypeToken<IBaseResp<RecognitionResult>>()
