package com.galtedex.app.data.network

/** UC drive's web API, the same family as Quark's (hosts: settings `galtedex.uc.api`, `galtedex.uc.pan`). */
class UCApi : DriveWebApi("uc", "https://pc-api.uc.cn", "https://drive.uc.cn", "UCBrowser", "UC网盘")
