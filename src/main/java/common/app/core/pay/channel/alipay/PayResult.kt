package common.app.core.pay.channel.alipay

/**
 * Result of Alipay's payV2; resultStatus "9000" means paid.
 */
class PayResult(rawResult: Map<String, String>?) {
    val resultStatus: String = rawResult?.get("resultStatus").orEmpty()
}
