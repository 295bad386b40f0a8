/*
 * Parses the stored text with commonmark and walks the node tree with a MarkdownBlockBuilder that
 * reports to the listener.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.content

class ContentRequest(
    private var text: String,
    private var listener: MarkdownBlockBuilder.ContentListener
) {
    fun load() {
        org.commonmark.parser.Parser.builder()
            .build()
            .parse(text)
            .accept(MarkdownBlockBuilder(listener))
    }
}
