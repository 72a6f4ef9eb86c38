package com.galtedex.app.data.network

/** The drives whose share links are resolved, by the host of their share links. */
enum class SharePlatform(val host: String) { QUARK("pan.quark.cn"), UC("drive.uc.cn"), XUNLEI("pan.xunlei.com") }

private val LINK = Regex("""(?:https?://)?(pan\.quark\.cn|drive\.uc\.cn|pan\.xunlei\.com)/s/([\w-]+)""")
private val CODE = Regex("""(?:[?&]pwd=|提取码|密码|访问码)[:：\s]*([A-Za-z0-9]{4,8})""")

/** The first share link in [text], with its extraction code from the link or the text; null when there is none. */
fun parseShare(text: String): ParsedShare? {
    val m = LINK.find(text) ?: return null
    return ParsedShare(m.groupValues[2], CODE.find(text)?.groupValues?.get(1), SharePlatform.entries.first { it.host == m.groupValues[1] })
}
