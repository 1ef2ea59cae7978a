/*
 * Turns a small XML document into a flat map from tag name to text by walking only the root's
 * direct children; text, comment and other non-element nodes are skipped.
 */
package app.util

import org.w3c.dom.Element
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads version.xml: each child element of the root (versionName, versionCode, url) becomes an
 * entry under its tag name, holding its trimmed text.
 */
class VersionXmlParser {

    fun parse(inputStream: InputStream): HashMap<String, String> {
        val map = HashMap<String, String>()
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream)
        val children = document.documentElement.childNodes
        for (i in 0 until children.length) {
            val node = children.item(i)
            if (node is Element) {
                // A repeated tag keeps its last value, and the text of nested elements is joined
                // into one string.
                map[node.tagName] = node.textContent.trim()
            }
        }
        return map
    }
}
