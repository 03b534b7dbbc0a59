/*
 * Pulls the Chinese-meaning section out of a definition string and shortens it in two passes.
 * simplify keeps the first sense on each line, and ultraSimplify strips part-of-speech prefixes
 * and returns one sense at random.
 */
package com.evvotor.learnielts.utils

object ChineseDefinitionExtractor {

    fun extract(definition: String?): String? {
        if (definition.isNullOrBlank()) return null

        // The start marker is five characters long, which is why each substring below begins at
        // start + 5.
        val start = definition.indexOf("\u4e2d\u6587\u91ca\u4e49\uff1a")
        if (start == -1) return null

        // The end marker is searched for only after the start marker.
        val end = definition.indexOf("\u8bcd\u6027\uff1a", start + 5)

        return if (end == -1) {
            // 没有结束标记，直接取到字符串结尾
            definition.substring(start + 5).trim()
        } else {
            definition.substring(start + 5, end).trim()
        }
    }
    /**
     * 第一步：清洗中文定义
     */
    fun simplify(definition: String?): String? {
        val original = extract(definition) ?: return null

        return original
            // 分段
            .split(Regex("[\\r\\n]+"))
            // 去掉空格，清洗后取第一段
            .mapNotNull {
                // Spaces are removed inside the line and only the text before the first separator
                // is kept, so "n. 工程师，x" becomes "n.工程师".
                it.trim()
                    .replace(Regex("\\s+"), "")
                    .split(Regex("[；;，,、]"))
                    .firstOrNull()
            }
            // 去掉空串
            .filter { it.isNotBlank() }
            // 拼接
            .joinToString("；")
    }

    /**
     * 第二步：超精简，去掉词性前缀后随机取一个核心词
     */
    fun ultraSimplify(simplifiedDefinition: String?): String? {
        if (simplifiedDefinition.isNullOrBlank()) return null

        // The same input can give different results on each call. The result is null when no piece
        // survives prefix removal.
        return try {
            // 1. 拆分
            val candidates = simplifiedDefinition
                .split(*charArrayOf('；', ';', '，', ',', '、'))
                .map { it.trim() }
                .filter { it.isNotEmpty() }

                // 2. 去掉句首的词性前缀（例如 "n. 工程师" → "工程师"）
                .map { it.replace(Regex("^(n|v|adj|adv|prep|pron|conj|interj|int)\\.\\s*"), "") }

                // 3. 过滤空串
                .filter { it.isNotBlank() }

            // 4. 每次随机挑选一个释义
            candidates.randomOrNull()
        } catch (e: Exception) {
            // Any failure falls back to the unchanged input.
            simplifiedDefinition
        }
    }

}
