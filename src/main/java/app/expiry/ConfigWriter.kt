package app.expiry

import java.io.File

/**
 * Changes a boolean value in a YAML file as a single-line edit.
 *
 * The value's own line is rewritten, the rest of the file - including any inline
 * comment after the value - untouched.
 */
object ConfigWriter {

    /**
     * The groups are indent, key and the rest after the colon. A line with a quoted key or a key
     * containing a space does not match, so it is skipped.
     */
    private val KEY_PATTERN = Regex("""^([ \t]*)([A-Za-z0-9_.\-]+):[ \t]*(.*)$""")

    /**
     * Sets the boolean at a dotted path ([parent, child] is `parent:` / `  child:`).
     * Returns false when the path is absent, holds no scalar value, or the file can't be read or written.
     */
    fun replaceYamlValue(file: File, path: String, newValue: Boolean): Boolean {
        if (!file.isFile) return false
        // A key that itself contains '.' can never equal a segment, so it cannot be addressed.
        val segments = path.split('.')

        val text = try { file.readText() } catch (e: Exception) { return false }
        // If the file has any CRLF, every line is written back with CRLF. A trailing newline
        // survives because the split leaves an empty last element.
        val lineBreak = if ("\r\n" in text) "\r\n" else "\n"
        val lines = text.split(Regex("\r\n|\r|\n")).toMutableList()

        // Live chain of ancestor keys with their indent, deepest last.
        val stack = mutableListOf<Pair<Int, String>>()
        var target = -1
        var replacement = ""

        for (index in lines.indices) {
            val line = lines[index]
            val trimmed = line.trim()
            // Blank lines, comments and list items leave the ancestor chain unchanged.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) continue

            val match = KEY_PATTERN.matchEntire(line) ?: continue
            val indentText = match.groupValues[1]
            val indent = indentText.length
            val key = match.groupValues[2]
            val afterKey = match.groupValues[3]

            // pop back out to our parent
            while (stack.isNotEmpty() && stack.last().first >= indent) stack.removeAt(stack.size - 1)
            stack.add(indent to key)

            // Only the first line whose full chain equals the path is edited.
            if (stack.map { it.second } != segments) continue

            // Found it - but only a scalar value can be edited.
            val commentAt = findCommentStart(afterKey)
            val valueAndGap = if (commentAt >= 0) afterKey.substring(0, commentAt) else afterKey
            if (valueAndGap.isBlank()) return false // a nested mapping, not a value
            val comment = if (commentAt >= 0) afterKey.substring(commentAt) else ""
            val gapTrimmed = valueAndGap.trimEnd(' ', '\t')
            val gap = valueAndGap.substring(gapTrimmed.length)
            target = index
            // For example, `  debug: false   # x` becomes `  debug: true   # x`.
            replacement = indentText + key + ": " + newValue + gap + comment
            break
        }

        if (target < 0) return false
        lines[target] = replacement
        return try {
            file.writeText(lines.joinToString(lineBreak))
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Index of an inline comment's `#`, or -1. A `#` only starts one at the front of the value or after whitespace. */
    private fun findCommentStart(s: String): Int {
        for (i in s.indices) {
            if (s[i] != '#') continue
            if (i == 0 || s[i - 1] == ' ' || s[i - 1] == '\t') return i
        }
        return -1
    }
}
