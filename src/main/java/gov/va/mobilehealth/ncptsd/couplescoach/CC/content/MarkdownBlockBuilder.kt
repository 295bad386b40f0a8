/*
 * Turns a parsed commonmark Document into a flat list of blocks and hands that list to a
 * ContentListener when the document's last Text node is visited. A visitor gets no call when it
 * leaves a node, so each block-level visit (paragraph, heading, quote, list) first closes whatever
 * block is still open, adds it to blocks, and only then opens its own. Text runs collect in
 * textBuffer together with <b>, <i> and <u> tags from the inline visits. They then become
 * Thumbnail, Username, Subtitle or Label children of a SessionState, or item strings of a
 * Preferences. The flags and current* fields are shared by every visit and act as one state
 * machine, so any change to one visit must be checked against the close steps in the others.
 */
package gov.va.mobilehealth.ncptsd.couplescoach.CC.content

import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.state.SessionState
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.state.Username
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Label
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Preferences
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Subtitle
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.labels.Thumbnail

import org.commonmark.node.AbstractVisitor
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Document
import org.commonmark.node.Emphasis
import org.commonmark.node.Heading
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text

/**
 * Each override does its own work before calling super, so children are visited after their parent
 * has set up state, and a node's content is finished only when a later node, or the last Text, is
 * reached. For example, "# Title\n\nHello" gives a heading block with Username("Title"), closed
 * when the paragraph starts. It then gives a plain block with Thumbnail("Hello"), emitted at the
 * last text.
 */
class MarkdownBlockBuilder(private val listener: ContentListener?) : AbstractVisitor() {
    /**
     * The final Text in document order, found in visit(Document); reaching it flushes all open
     * state and calls onContent.
     */
    private var lastNode: Node? = null
    /**
     * True while a plain block opened by a paragraph, link or image is open; such a block is
     * emitted with enabled = false.
     */
    private var inBlock = false
    private var inList = false
    /**
     * Set when a list item's paragraph, heading or quote has started, so the next visit(ListItem)
     * stores the buffer as an item.
     */
    private var pendingListItem = false
    /**
     * True while a quote block is open; quote blocks are emitted with enabled = true.
     */
    private var inBlockQuote = false
    private var inHeading = false
    private var inLink = false
    /**
     * Set by visit(Image) until the alt text arrives, when visit(Text) adds the waiting Label.
     */
    private var pendingImage = false
    /**
     * Each of these three inline flags is cleared after one text run, when its closing tag is
     * written.
     */
    private var inStrong = false
    private var inEmphasis = false
    private var inUnderline = false

    private var currentBlock: SessionState? = null
    private var currentLink: Subtitle? = null
    /**
     * Holds the image's Label between visit(Image) and its alt text; headings themselves are built
     * as Username children, not kept here.
     */
    private var currentHeading: Label? = null
    private var currentList: Preferences? = null
    /**
     * Null means nothing is buffered; most close steps test it before making a Thumbnail.
     */
    private var textBuffer: StringBuilder? = null
    /**
     * Children of the open SessionState. A paragraph leaves it null, and visit(Text) creates it on
     * the first run of a plain block.
     */
    private var currentChildren: ArrayList<Any>? = null
    /**
     * Item strings of the open list, assigned to currentList.names when the list closes.
     */
    private var listItemTexts: ArrayList<String>? = null

    interface ContentListener {
        /**
         * Receives the blocks list itself, once, when the last Text is visited.
         */
        fun onContent(blocks: ArrayList<Any>)
    }

    /**
     * Never cleared, so every document visited by one instance adds to the same list.
     */
    private val blocks = ArrayList<Any>()

    /**
     * Follows lastChild from the document to the last node in that chain, or to the last text when
     * that node is not text. A document whose lastChild is null throws at node!!.
     */
    override fun visit(document: Document) {
        // Descend to the document's final node; reaching it in visit(Text) hands the collected blocks to the listener
        var node = document.lastChild

        // Stops at a node with no children; for a document ending in the paragraph "a **b**" that
        // is the Text "b".
        while (node!!.lastChild != null) {
            node = node.lastChild
        }
        // A document can end in code, a rule, an image without alt text or a closing tag
        if (node !is Text) document.accept(object : AbstractVisitor() { override fun visit(text: Text) { node = text } })

        // If the document holds no Text at all, node stays non-Text, no visit(Text) matches it and
        // onContent is never called.
        lastNode = node
        super.visit(document)
    }

    override fun visit(text: Text) {
        // An inline visit may already have created the buffer to hold an opening tag.
        if (textBuffer == null) {
            textBuffer = StringBuilder()
        }

        // A paragraph opens a plain block without a child list, so the list is made here on that
        // block's first run.
        if (inBlock && currentChildren == null) {
            currentChildren = ArrayList()
        }

        textBuffer!!.append(text.literal)

        // Closing tags follow the first run after the opening one. For "**a _b_**" the buffer gets
        // "<b>a</b>" and then "<i>b</i>", so bold covers only the first run.
        if (inStrong) {
            textBuffer!!.append("</b>")
            inStrong = false
        }
        if (inEmphasis) {
            textBuffer!!.append("</i>")
            inEmphasis = false
        }

        if (inUnderline) {
            textBuffer!!.append("</u>")
            inUnderline = false
        }

        // The whole buffer becomes the description, including text buffered earlier in the same
        // block: "see [here](u)" gives a Subtitle described as "see here".
        if (inLink) {
            currentLink!!.description = textBuffer.toString()
            currentChildren!!.add(currentLink!!)
            textBuffer = null
            currentLink = null
            inLink = false
        }

        // Text buffered up to and including this run is dropped; only the Label built from the
        // image's destination is kept.
        if (pendingImage) {
            currentChildren!!.add(
                currentHeading!!
            )
            textBuffer = null
            currentHeading = null
            pendingImage = false
        }

        // Flush at the end of the document. An open list takes the buffer as its last item; any
        // other open block takes it as a Thumbnail, so a document ending in "# Title" ends with
        // Thumbnail("Title") rather than a Username.
        if (text == lastNode) {
            var hasProcessedText = false
            if (textBuffer != null) {
                if (inList) {
                    listItemTexts!!.add(textBuffer.toString())
                    currentList!!.names = listItemTexts
                    blocks.add(currentList!!)
                } else {
                    currentChildren!!.add(
                        Thumbnail(
                            textBuffer.toString()
                        )
                    )
                    currentBlock!!.items = currentChildren
                    currentBlock!!.enabled = inBlockQuote
                    blocks.add(currentBlock!!)
                }
                hasProcessedText = true;
            }

            // The buffer is null when the last run was link text or alt text, which were already
            // moved into children; the block is still emitted.
            if (currentChildren != null && currentBlock != null && !hasProcessedText) {
                currentBlock!!.items = currentChildren
                currentBlock!!.enabled = inBlockQuote
                blocks.add(currentBlock!!)
            }

            currentBlock = null
            textBuffer = null
            inBlockQuote = false
            currentChildren = null
            listener!!.onContent(blocks)
        }

        super.visit(text)
    }

    override fun visit(htmlInline: HtmlInline) {
        // Only an exact "<u>" string opens underline. The closing tag is written in visit(Text) after the
        // next text run.
        if (htmlInline.literal == "<u>") {
            inUnderline = true
            if (textBuffer == null) {
                textBuffer = StringBuilder()
            }
            textBuffer!!.append("<u>")
        }
        super.visit(htmlInline)
    }

    override fun visit(blockQuote: BlockQuote) {
        // A heading never closes itself; its Username is added here. Inside a quote it stays a
        // child of the quote's block, otherwise its block is emitted alone.
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            if (!inBlockQuote) blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            if (!inBlockQuote) currentBlock = null
            if (!inBlockQuote) currentChildren = null
        }

        // Close the open plain block, any buffered text becoming its last Thumbnail.
        if (inBlock) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = false
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlock = false
        }

        // A quote inside a quote also closes the outer one, so nested quotes come out as separate
        // blocks, each with enabled = true.
        if (inBlockQuote) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = true
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlockQuote = false
        }

        if (inList) {
            // When the parent is a ListItem, the list continues. The buffered text becomes an item
            // when visit(ListItem) sees the next one. Otherwise the list ends and the buffer is taken
            // as its last item.
            if (blockQuote.parent.javaClass == ListItem::class.java) {
                pendingListItem = true
            } else {
                listItemTexts!!.add(textBuffer.toString())
                currentList!!.names = listItemTexts
                blocks.add(currentList!!)
                textBuffer = null
                pendingListItem = false
                inList = false
            }
        } else {
            pendingListItem = false
        }

        // Open the new quote. Lists and quotes close it whatever their parent, while paragraphs
        // and headings close it only when their parent is not a quote.
        currentChildren = ArrayList()
        currentBlock = SessionState()
        inBlockQuote = true

        super.visit(blockQuote)
    }

    /**
     * Outside a quote an image opens a new plain block, unless one is open with children already;
     * inside a quote it joins the quote's children.
     */
    override fun visit(image: Image?) {
        if (!inBlockQuote && currentChildren == null) {
            currentBlock = SessionState()
            currentChildren = ArrayList()
            inBlock = true
        }
        currentHeading = Label(image!!.destination)
        pendingImage = true
        super.visit(image)
    }

    override fun visit(orderedList: OrderedList) {
        // Same heading close as in visit(BlockQuote).
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            if (!inBlockQuote) blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            if (!inBlockQuote) currentBlock = null
            if (!inBlockQuote) currentChildren = null
        }

        // Close any open quote, then any open plain block, each with its buffered text as a last
        // Thumbnail.
        if (inBlockQuote) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = true
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlockQuote = false
        }

        if (inBlock) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = false
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlock = false
        }

        // Only ordered lists set visible and take their level from startNumber; bullet lists leave both as
        // Preferences sets them.
        currentList = Preferences()
        currentList!!.visible = true
        // A list that starts at "3." gets level 3.
        currentList!!.level = orderedList.startNumber
        listItemTexts = ArrayList()
        // Item texts are gathered by visit(ListItem). The list is emitted by the next block-level
        // node outside it, or by the last Text.
        inList = true
        super.visit(orderedList)
    }

    /**
     * Outside a quote a link opens its own plain block, unless one is open with children already;
     * inside a quote it joins the quote's children. In a list item its text stays in the item's text.
     */
    override fun visit(link: Link) {
        if (!inBlockQuote && !inList && currentChildren == null) {
            currentBlock = SessionState()
            currentChildren = ArrayList()
            inBlock = true
        }

        // In a list no Subtitle is made, so the link's destination is not kept.
        if (!inList) {
            currentLink = Subtitle(link.destination)
            inLink = true
        }
        super.visit(link)
    }

    override fun visit(heading: Heading) {
        // For two headings in a row, the first one's Username is added here before the second
        // opens.
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            if (!inBlockQuote) blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            if (!inBlockQuote) currentBlock = null
            if (!inBlockQuote) currentChildren = null
        }

        if (inBlockQuote) {
            // When the parent is a BlockQuote, the quote stays open and its buffered text is kept as a
            // Thumbnail. Any other kind closes the quote.
            if (heading.parent.javaClass != BlockQuote::class.java) {
                if (textBuffer != null) {
                    currentChildren!!.add(
                        Thumbnail(
                            textBuffer.toString()
                        )
                    )
                }
                currentBlock!!.items = currentChildren
                currentBlock!!.enabled = true
                blocks.add(currentBlock!!)
                currentChildren = null
                currentBlock = null
                textBuffer = null
                inBlockQuote = false
            } else if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
                textBuffer = null
            }
        }

        // Under a BlockQuote the plain block is kept open rather than closed.
        if (inBlock && heading.parent.javaClass != BlockQuote::class.java) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = false
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlock = false
        }

        if (inList) {
            // A heading in a list item marks the item as having content, as in visit(BlockQuote);
            // any other heading ends the list and emits it.
            if (heading.parent.javaClass == ListItem::class.java) {
                pendingListItem = true
            } else {
                listItemTexts!!.add(textBuffer.toString())
                currentList!!.names = listItemTexts
                blocks.add(currentList!!)
                textBuffer = null
                pendingListItem = false
                pendingListItem = false
                inList = false
            }
        } else {
            pendingListItem = false
        }

        // Inside a quote the heading adds to the quote's children instead of getting a block of
        // its own.
        if (!inBlockQuote) {
            currentBlock = SessionState()
            currentChildren = ArrayList()
        }
        // Stays set until the next block-level visit, or the last Text, turns the buffer into a
        // child.
        inHeading = true

        super.visit(heading)
    }

    override fun visit(paragraph: Paragraph) {
        // The heading's buffered text becomes a single Username child, and the heading's block is
        // emitted on its own. Inside a quote it stays in the quote's block until the quote closes.
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock?.items = currentChildren
            currentBlock?.enabled = inBlockQuote
            if (!inBlockQuote) blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            if (!inBlockQuote) currentBlock = null
            if (!inBlockQuote) currentChildren = null
        }

        // A paragraph directly in a quote keeps the quote open and moves any earlier buffer into a
        // Thumbnail, so each quoted paragraph becomes its own child.
        if (inBlockQuote) {
            if (paragraph.parent.javaClass != BlockQuote::class.java) {
                if (textBuffer != null) {
                    currentChildren!!.add(
                        Thumbnail(
                            textBuffer.toString()
                        )
                    )
                }
                currentBlock!!.items = currentChildren
                currentBlock!!.enabled = true
                blocks.add(currentBlock!!)
                currentChildren = null
                currentBlock = null
                textBuffer = null
                inBlockQuote = false
            } else if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
                textBuffer = null
            }
        }

        // A paragraph directly after another paragraph closes that paragraph's block here.
        if (inBlock && paragraph.parent.javaClass != BlockQuote::class.java) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = false
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlock = false
        }

        // For "- a\n- b\n\nEnd", each item's paragraph sets pendingListItem and the second
        // ListItem stores "a". The paragraph "End" has a Document parent, so it stores "b" and
        // emits the list with names ["a", "b"].
        if (inList) {
            if (paragraph.parent.javaClass == ListItem::class.java) {
                pendingListItem = true
            } else {
                listItemTexts!!.add(textBuffer.toString())
                currentList!!.names = listItemTexts
                blocks.add(currentList!!)
                textBuffer = null
                pendingListItem = false
                pendingListItem = false
                inList = false
            }
        } else {
            pendingListItem = false
        }

        // Paragraphs in a list or quote open no block; their text goes to the item buffer or to
        // the quote's children.
        if (!inList && !inBlockQuote) {
            currentBlock = SessionState()
            // currentChildren is left null here; visit(Text), a link or an image creates it.
            inBlock = true
        }

        super.visit(paragraph)
    }

    /**
     * Opening tags go into the buffer now; visit(Text) adds the matching close after the next text run.
     */
    override fun visit(strongEmphasis: StrongEmphasis) {
        inStrong = true
        if (textBuffer == null) {
            textBuffer = StringBuilder()
        }
        textBuffer!!.append("<b>")
        super.visit(strongEmphasis)
    }

    override fun visit(emphasis: Emphasis) {
        // The tag opens now and is closed by visit(Text) after the next run, as with strong
        // emphasis.
        inEmphasis = true
        if (textBuffer == null) {
            textBuffer = StringBuilder()
        }
        textBuffer!!.append("<i>")
        super.visit(emphasis)
    }

    override fun visit(bulletList: BulletList) {
        // Same close steps and order as visit(OrderedList).
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            if (!inBlockQuote) blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            if (!inBlockQuote) currentBlock = null
            if (!inBlockQuote) currentChildren = null
        }

        if (inBlockQuote) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = true
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlockQuote = false
        }

        if (inBlock) {
            if (textBuffer != null) {
                currentChildren!!.add(
                    Thumbnail(
                        textBuffer.toString()
                    )
                )
            }
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = false
            blocks.add(currentBlock!!)
            currentChildren = null
            currentBlock = null
            textBuffer = null
            inBlock = false
        }

        // A new list replaces currentList and listItemTexts without emitting any list that is
        // still open.
        currentList = Preferences()
        listItemTexts = ArrayList()
        inList = true

        super.visit(bulletList)
    }

    override fun visit(listItem: ListItem) {
        // Storing lags one item: the text of one item is stored when the next item is entered, and
        // the last item's text is stored by whatever closes the list.
        if (pendingListItem) {
            listItemTexts!!.add(textBuffer.toString())
            textBuffer = null
            pendingListItem = false
        }

        super.visit(listItem)
    }
}
