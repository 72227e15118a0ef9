/*
 * Gives Gson the full IBaseResp<UserModel> type, which a plain class reference would lose.
 */
package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.db.model.UserModel

internal class LoginSmsTypeToken : TypeToken<IBaseResp<UserModel>>()
