/*
 * Builds an assertion failure whose message shows the expected and actual strings trimmed around
 * their first difference. Reading message runs a fresh compactor that finds the shared prefix,
 * then the shared suffix, and brackets each string's differing middle, keeping up to 20 characters
 * of shared context per side with "..." marking cut context.
 */
package app.diagnostics

class ComparisonFailure(message: String?, private val expected: String, private val actual: String): AssertionError(message) {
    override val message: String
        get() {
            // A new compactor is built on each read because it holds prefix and suffix lengths as
            // mutable state.
            return ComparisonCompactor(20, expected, actual).formatMessage(super.message)
        }

    private class ComparisonCompactor(
        private val contextLength: Int,
        private val expected: String?,
        private val actual: String?
    ) {
        private var prefixLength = 0
        private var suffixLength = 0

        private fun areStringsEqual(): Boolean {
            return expected == actual
        }

        fun formatMessage(message: String?): String {
            // Null or identical strings are passed on without compaction.
            if (expected == null || actual == null || areStringsEqual()) {
                return AssertionMessages.format(message, expected, actual)
            }
            // The prefix must be found first, because the suffix scan stops at prefixLength so the
            // two regions never overlap.
            findCommonPrefix()
            findCommonSuffix()
            val compactExpected = compact(expected)
            val compactActual = compact(actual)
            return AssertionMessages.format(message, compactExpected, compactActual)
        }

        private fun compact(s: String): String {
            // suffixLength is the shared-tail length plus one, hence the +1; for "abc" vs "adc",
            // prefixLength is 1 and suffixLength is 2, so the middle is substring(1, 2) = "b" and
            // the result is "a[b]c".
            val str = s.substring(prefixLength, s.length - suffixLength + 1)

            var res = "[$str]"

            if (prefixLength > 0) res = commonPrefix + res
            if (suffixLength > 0) res += commonSuffix

            return res
        }

        private val commonPrefix: String
            get() {
                val str = if (prefixLength > contextLength)  "..." else ""
                // This is negative when the prefix is shorter than the context; it is raised to 0
                // below.
                val startIndex = prefixLength - contextLength

                return str + expected!!.substring(startIndex.coerceAtLeast(0), prefixLength)
            }

        private val commonSuffix: String
            get() {
                // This is the first index after the differing middle; context is read from
                // expected, which matches actual over the shared tail.
                val endIndex = expected!!.length - suffixLength + 1
                val endLimit = endIndex + contextLength

                val str = if (expected.length - suffixLength + 1 < expected.length - contextLength) { "..." } else ""
                return expected.substring(endIndex, endLimit.coerceAtMost(expected.length)) + str
            }

        private fun findCommonPrefix() {
            prefixLength = 0
            val end = expected!!.length.coerceAtMost(actual!!.length)
            while (prefixLength < end && expected[prefixLength] == actual[prefixLength]) {
                prefixLength++
            }
        }

        private fun findCommonSuffix() {
            var expectedSuffix: Int = expected!!.length - 1
            var actualSuffix: Int = actual!!.length - 1
            while (actualSuffix >= prefixLength && expectedSuffix >= prefixLength && expected[expectedSuffix] == actual[actualSuffix]) {
                actualSuffix--
                expectedSuffix--
            }
            // expectedSuffix stops on the last mismatch, or at prefixLength minus one, so this
            // yields the shared-suffix length plus one.
            suffixLength = expected.length - expectedSuffix
        }
    }
}
