package app.manager

import base.log.Logger
import com.renlevex.app.manager.StatisticsModel
import com.renlevex.app.net.HttpService

/**
 * Sends statistics without waiting on the result; only the success callback logs, so a failed
 * upload isn't reported here.
 */
object StatisticsHelper {

    /**
     * 上报统计数据
     */
    fun reportStatistics(data: StatisticsModel) {
        HttpService.uploadStatistics(data) {
            Logger.log("MyDebug", "StatisticsHelper----->成功")
        }
    }
}
