package com.galtedex.app.ui.navigation

/** The main tabs, in bar order. */
enum class MainTab(val label: String) {
    Resolve("解析"),
    Cloud("网盘"),
    Dashboard("仪表盘"),
    Download("下载"),
    Settings("设置"),
}
