/*
 * Stand-in for the app's backend API, used by tests and the start command: the AI text. No model
 * can be had, so every reply is built from the request's own fields and the phrases in writer.json.
 */
package stubs.backend

import java.awt.image.BufferedImage
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class Writer(private val w: Writing, private val bannedWords: List<String>) {

    /** Titles, one per line and numbered "1." … (the app strips two leading characters), from the keywords. */
    fun titles(keywords: List<String>, round: Int): String {
        if (keywords.isEmpty()) throw Refusal(-1, "请至少填写一个关键词")
        val words = keywords.map { it.take(10) }.let { if (it.size == 1) it + w.titleFiller else it }
        return (0 until w.titleCount).joinToString("\n") { i ->
            val pattern = w.titlePatterns[(round * w.titleCount + i) % w.titlePatterns.size]
            "${i + 1}." + pattern.replace("{a}", words[i % words.size]).replace("{b}", words[(i + 1) % words.size])
        }
    }

    /** A note body: an opener with the title, one point per keyword, a closer, the persona's signature and tags. */
    fun body(title: String, keywords: List<String>, persona: String?): String {
        if (title.isEmpty()) throw Refusal(-1, "请先填写标题")
        val points = keywords.ifEmpty { clauses(title).take(3) }
        val seed = abs(title.hashCode())
        return buildString {
            appendLine(pick(w.openers, seed).replace("{t}", title)).appendLine()
            points.forEachIndexed { i, k -> appendLine(w.points[(seed + i) % w.points.size].replace("{k}", k)) }
            appendLine().appendLine(pick(w.closers, seed))
            if (!persona.isNullOrEmpty()) appendLine(w.signature.replace("{name}", persona))
            append(points.map { "#" + it.take(8).replace(Regex("\\s"), "") }.distinct().joinToString(" "))
        }
    }

    /** 润色: tidied punctuation, livelier words, one sentence per line, each marked in the chosen style. */
    fun polish(text: String, style: String): String {
        val marks = w.styles[style] ?: w.styles.values.first()
        return sentences(swapWords(tidy(text))).mapIndexed { i, s -> marks[i % marks.size] + " " + ended(s) }.joinToString("\n")
    }

    /** 扩写: each sentence followed by an elaboration, in rounds of new elaborations, until the target length. */
    fun expand(text: String, target: Int): String {
        val parts = sentences(tidy(text))
        val goal = if (target > 0) target else text.length * 2
        val out = StringBuilder(pick(w.openers, parts.size).replace("{t}", clauses(parts[0]).first().take(12))).append('\n')
        for (round in w.expansions.indices) {
            if (round > 0 && out.length >= goal) break
            parts.forEachIndexed { i, s ->
                if (round == 0) out.append(ended(s))
                if (round == 0 || out.length < goal) out.append(w.expansions[(i + round) % w.expansions.size].replace("{k}", clauses(s).first().take(8)))
            }
            out.append('\n')
        }
        return out.append(pick(w.closers, parts.size)).toString()
    }

    /** 改写: words swapped for their synonyms; 深度 also leads with the last sentence (conclusion first). */
    fun rewrite(text: String, level: String): String {
        val parts = sentences(swapWords(tidy(text))).map { ended(it) }
        return if (level == "深度" && parts.size > 1) (listOf(parts.last()) + parts.dropLast(1)).joinToString("") else parts.joinToString("")
    }

    /** A template's layout applied to the text: head on the first sentence, bullets on the rest, then the tail. */
    fun applyTemplate(text: String, head: String, bullets: List<String>, tail: String): String {
        val parts = sentences(tidy(text))
        val lines = listOf(head + parts[0]) + parts.drop(1).mapIndexed { i, s -> bullets[i % bullets.size] + ended(s) }
        return (lines + tail).joinToString("\n")
    }

    /** A chat answer in the persona's voice that quotes the question (and the previous one, if any). */
    fun chat(themeId: String, question: String, previous: String?): String {
        val name = w.chat.personas[themeId] ?: w.chat.defaultPersona
        val answer = pick(w.chat.answers, abs(question.hashCode()))
            .replace("{name}", name).replace("{q}", question.take(40)).replace("{k}", keyword(question))
        return if (previous == null) answer else w.chat.followUp.replace("{prev}", previous.take(20)) + answer
    }

    /** Cover advice about an uploaded image: detect (type "1") or optimise (type "2"). */
    fun coverAdvice(type: String, image: BufferedImage, size: Int): String {
        val width = image.width
        val height = image.height
        val ratio = width.toDouble() / height
        val light = brightness(image)
        val lightWord = when { light < 85 -> "偏暗"; light > 200 -> "偏亮"; else -> "适中" }
        val shortSide = minOf(width, height)
        val ratioOk = abs(ratio - 0.75) < 0.03
        return when (type) {
            "1" -> {
                val score = 100 - (if (ratioOk) 0 else 20) - (if (shortSide >= 1080) 0 else 20) - (if (lightWord == "适中") 0 else 15)
                """封面检测结果：
                |· 尺寸：${width}×${height}，宽高比 ${String.format(Locale.ROOT, "%.2f", ratio)}（小红书推荐 3:4，即 0.75）${if (ratioOk) "，符合" else "，不符合"}
                |· 清晰度：短边 ${shortSide}px${if (shortSide >= 1080) "，清晰" else "，建议不低于 1080px"}
                |· 亮度：${light}/255，$lightWord
                |· 文件大小：${(size + 1023) / 1024}KB
                |综合评分：$score/100""".trimMargin()
            }
            "2" -> {
                val (cropW, cropH) = if (ratio > 0.75) (height * 3 / 4) to height else width to (width * 4 / 3)
                val steps = ArrayList<String>()
                if (!ratioOk) steps += "裁剪为 3:4：从 ${width}×${height} 居中裁成 ${cropW}×${cropH}"
                if (shortSide < 1080) steps += "放大或换用更清晰的原图，短边至少 1080px（现在 ${shortSide}px）"
                if (light < 85) steps += "亮度提高约 ${((128 - light) * 100 / 128)}%，让主体更清楚"
                if (light > 200) steps += "亮度降低约 ${((light - 170) * 100 / 255)}%，避免发白"
                steps += "在上方三分之一处加一行不超过 12 个字的大标题"
                steps += "保留一个视觉重心，其余元素尽量简洁"
                "封面优化建议：\n" + steps.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n")
            }
            else -> throw Refusal(-1, "不支持的检测类型：$type")
        }
    }

    fun coverTitle(text: String): String = clauses(text).first().take(12)

    fun coverHint(title: String, swatch: Swatch): String = w.cover.hint.replace("{t}", title).replace("{c}", swatch.name)

    /** The banned words of the list found in the text, in the order they appear. */
    fun bannedIn(text: String): List<String> =
        bannedWords.filter { text.contains(it, ignoreCase = true) }.sortedBy { text.indexOf(it, ignoreCase = true) }

    private fun swapWords(text: String): String {
        val words = Regex(w.synonyms.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) })
        return words.replace(text) { w.synonyms.getValue(it.value) }
    }

    private fun tidy(text: String): String {
        val half = mapOf(',' to '，', '!' to '！', '?' to '？', ';' to '；', ':' to '：')
        val out = text.trim().replace(Regex("[ \\t\\u3000]+"), " ").map { c -> half[c] ?: c }.joinToString("")
        return out.replace(Regex("([，。！？；])\\1+"), "$1")
    }

    private fun sentences(text: String): List<String> =
        Regex("[^。！？\\n]+[。！？]?").findAll(text).map { it.value.trim() }.filter { it.isNotEmpty() }.toList()
            .ifEmpty { throw Refusal(-1, "请输入内容") }

    private fun clauses(text: String): List<String> =
        text.split(Regex("[，,。！？!?；;：:、\\s]+")).filter { it.isNotBlank() }.ifEmpty { listOf(text) }

    private fun ended(s: String) = if (s.last() in "。！？") s else "$s。"

    private fun keyword(text: String) = clauses(text).maxByOrNull { it.length }.orEmpty().take(8)

    private fun pick(list: List<String>, seed: Int) = list[seed % list.size]

    private fun brightness(image: BufferedImage): Int {
        var sum = 0L
        var count = 0
        val step = maxOf(1, minOf(image.width, image.height) / 64)
        for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
            val rgb = image.getRGB(x, y)
            sum += ((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000
            count++
        }
        return (sum.toDouble() / count).roundToInt()
    }
}
