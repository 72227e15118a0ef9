/*
 * Sends a statistics record to the server through HttpService and logs a debug line when the
 * upload callback runs.
 */
package app.manager

import com.renlevex.app.manager.StatisticsModel
import com.renlevex.app.net.HttpService
import app.logging.DebugLog

object StatisticsHelper {

    /**
     * 上报统计数据
     */
    fun reportStatistics(data: StatisticsModel) {
        HttpService.uploadStatistics(data) {
            DebugLog.debug("MyDebug", "StatisticsHelper----->成功")
        }
    }
}
