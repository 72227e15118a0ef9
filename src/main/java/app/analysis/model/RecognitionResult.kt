/*
 * Holds recognition output as nested nullable data, where each conclusion carries type codes, a
 * message and hits naming a dataset and its matched words.
 */
package app.analysis.model

class RecognitionResult(log_id: String? = null, msg: String? = null, code: Int? = null, conclusions: List<Data>? = null, ret_code: Long? = null) {
    var conclusions = conclusions

    data class Data(var conclusion: String? = null, var conclusionType: Int? = null, var hits: List<Hit>? = null, var msg: String? = null, var subType: Int? = null, var type: Int? = null){

        data class Hit(var datasetName: String? = null, var words: List<String>? = null) {}
    }
}
