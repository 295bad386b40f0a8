package gov.va.mobilehealth.ncptsd.couplescoach.CC.content

import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.block.SessionState
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.block.Username
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.element.Label
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.element.Preferences
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.element.Subtitle
import gov.va.mobilehealth.ncptsd.couplescoach.CC.content.element.Thumbnail

import m.a.b.a
import m.a.b.c_2
import m.a.b.d_2
import m.a.b.f_2
import m.a.b.g_2
import m.a.b.j_2
import m.a.b.l_2
import m.a.b.m_2
import m.a.b.o
import m.a.b.r
import m.a.b.s
import m.a.b.t
import m.a.b.u
import m.a.b.w
import m.a.b.x

/**
 * Turns a visited node tree into a flat list of blocks. Plain and quote blocks go in as
 * SessionState and lists as Preferences. The list is handed to the listener once the final node is
 * reached.
 */
class MarkdownBlockBuilder(private val listener: ContentListener?) : a() {
    private var lastNode: s? = null
    private var inBlock = false
    private var inList = false
    private var pendingListItem = false
    private var inBlockQuote = false
    private var inHeading = false
    private var inLink = false
    private var pendingImage = false
    private var inStrong = false
    private var inEmphasis = false
    private var inUnderline = false

    private var currentBlock: SessionState? = null
    private var currentLink: Subtitle? = null
    private var currentHeading: Label? = null
    private var currentList: Preferences? = null
    private var textBuffer: StringBuilder? = null
    private var currentChildren: ArrayList<Any>? = null
    private var listItemTexts: ArrayList<String>? = null

    interface ContentListener {
        fun onContent(blocks: ArrayList<Any>)
    }

    /**
     * Never cleared, so a second document visited by the same builder appends to the first one's
     * blocks.
     */
    private val blocks = ArrayList<Any>()

    /**
     * Follows d() from the document to the last node in that chain. A document whose d() is null
     * throws at node!!.
     */
    override fun a(document: f_2) {
        // Descend to the document's final node; reaching it in c() hands the collected blocks to the listener
        var node = document.d()

        while (node!!.d() != null) {
            node = node.d()
        }

        lastNode = node
        super.a(document)
    }

    override fun c(text: x) {
        if (textBuffer == null) {
            textBuffer = StringBuilder()
        }

        // Paragraphs open a plain block without a child list, so the list is created here on the
        // first text run.
        if (inBlock && currentChildren == null) {
            currentChildren = ArrayList()
        }

        textBuffer!!.append(text.m())

        // Closing tags go on straight after the first text run following the opening tag. So "<b>"
        // + "word" + "</b>" wraps only that one run.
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

        // The link description takes the whole buffer, including any text buffered before the link
        // started.
        if (inLink) {
            currentLink!!.description = textBuffer.toString()
            currentChildren!!.add(currentLink!!)
            textBuffer = null
            currentLink = null
            inLink = false
        }

        // Text buffered up to and including this run is dropped; only the Label built from the
        // image's m() is kept.
        if (pendingImage) {
            currentChildren!!.add(
                currentHeading!!
            )
            textBuffer = null
            currentHeading = null
            pendingImage = false
        }

        // End of input: whatever list, plain block or quote is still open is flushed here before
        // the listener is called.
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

            // Stops the open block from being added a second time when the branch above already
            // added it.
            if (currentChildren != null && currentBlock != null && !hasProcessedText) {
                currentBlock!!.items = currentChildren
                currentBlock!!.enabled = inBlockQuote
                blocks.add(currentBlock!!)
            }

            currentBlock = null
            textBuffer = null
            inBlockQuote = false
            currentChildren = null
            // Passes the builder's own list, not a copy. The listener must be non-null by the time
            // the final node is reached.
            listener!!.onContent(blocks)
        }

        super.c(text)
    }

    override fun d(htmlInline: l_2) {
        // Only an exact "<u>" string opens underline. The closing tag is written in c() after the
        // next text run.
        if (htmlInline.m() == "<u>") {
            inUnderline = true
            if (textBuffer == null) {
                textBuffer = StringBuilder()
            }
            textBuffer!!.append("<u>")
        }
        super.d(htmlInline)
    }

    /**
     * Closes any open heading, plain block, quote or list, in that order, and then opens a new
     * quote block. In emitted blocks, enabled is true only for quotes.
     */
    override fun e(blockQuote: c_2) {
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            currentBlock = null
            currentChildren = null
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
            // When m() is an r, the list continues. The buffered text becomes an item when u()
            // sees the next one. Otherwise the list ends and the buffer is taken as its last item.
            if (blockQuote.m().javaClass == r::class.java) {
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

        currentChildren = ArrayList()
        currentBlock = SessionState()
        inBlockQuote = true

        super.e(blockQuote)
    }

    /**
     * Outside a quote an image opens a new plain block; inside one it joins the quote's children.
     */
    override fun f(image: m_2?) {
        if (!inBlockQuote) {
            currentBlock = SessionState()
            currentChildren = ArrayList()
            inBlock = true
        }
        currentHeading = Label(image!!.m())
        pendingImage = true
        super.f(image)
    }

    override fun j(orderedList: t) {
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            currentBlock = null
            currentChildren = null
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

        // Only ordered lists set visible and take their level from p(); bullet lists leave both as
        // Preferences sets them.
        currentList = Preferences()
        currentList!!.visible = true
        currentList!!.level = orderedList.p()
        listItemTexts = ArrayList()
        inList = true
        super.j(orderedList)
    }

    /**
     * Outside a quote a link opens its own plain block; inside one it joins the quote's children.
     */
    override fun k(link: o) {
        if (!inBlockQuote) {
            currentBlock = SessionState()
            currentChildren = ArrayList()
            inBlock = true
        }

        currentLink = Subtitle(link.m())
        inLink = true
        super.k(link)
    }

    /**
     * A heading first closes the previous heading, then decides whether an open quote or plain
     * block survives.
     */
    override fun l(heading: j_2) {
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            currentBlock = null
            currentChildren = null
        }

        if (inBlockQuote) {
            // When m() is a c_2, the quote stays open and its buffered text is kept as a
            // Thumbnail. Any other kind closes the quote.
            if (heading.m().javaClass != c_2::class.java) {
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

        // Under a c_2 the plain block is kept open rather than closed.
        if (inBlock && heading.m().javaClass != c_2::class.java) {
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
            if (heading.m().javaClass == r::class.java) {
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

        // Inside a quote the heading reuses the quote's block and children instead of starting a
        // new block.
        if (!inBlockQuote) {
            currentBlock = SessionState()
            currentChildren = ArrayList()
        }
        inHeading = true

        super.l(heading)
    }

    override fun n(paragraph: u) {
        // The heading's buffered text becomes a single Username child, and the heading's block is
        // emitted on its own.
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock?.items = currentChildren
            currentBlock?.enabled = inBlockQuote
            blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            currentBlock = null
            currentChildren = null
        }

        if (inBlockQuote) {
            if (paragraph.m().javaClass != c_2::class.java) {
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

        if (inBlock && paragraph.m().javaClass != c_2::class.java) {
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
            if (paragraph.m().javaClass == r::class.java) {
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

        // A paragraph inside a list or quote opens no block, so its text keeps accumulating into
        // the current list item or quote.
        if (!inList && !inBlockQuote) {
            currentBlock = SessionState()
            inBlock = true
        }

        super.n(paragraph)
    }

    /**
     * Opening tags go into the buffer now; c() adds the matching close after the next text run.
     */
    override fun p(strongEmphasis: w) {
        inStrong = true
        if (textBuffer == null) {
            textBuffer = StringBuilder()
        }
        textBuffer!!.append("<b>")
        super.p(strongEmphasis)
    }

    override fun r(emphasis: g_2) {
        inEmphasis = true
        if (textBuffer == null) {
            textBuffer = StringBuilder()
        }
        textBuffer!!.append("<i>")
        super.r(emphasis)
    }

    override fun s(bulletList: d_2) {
        if (inHeading) {
            currentChildren!!.add(Username(textBuffer.toString()))
            currentBlock!!.items = currentChildren
            currentBlock!!.enabled = inBlockQuote
            blocks.add(currentBlock!!)
            textBuffer = null
            inHeading = false
            currentBlock = null
            currentChildren = null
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

        currentList = Preferences()
        listItemTexts = ArrayList()
        inList = true

        super.s(bulletList)
    }

    /**
     * A list item is committed only when the next one starts. The final item is committed by
     * whatever closes the list, or by the end of input.
     */
    override fun u(listItem: r) {
        if (pendingListItem) {
            listItemTexts!!.add(textBuffer.toString())
            textBuffer = null
            pendingListItem = false
        }

        super.u(listItem)
    }
}
