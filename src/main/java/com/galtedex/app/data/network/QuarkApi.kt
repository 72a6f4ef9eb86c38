package com.galtedex.app.data.network

/** Quark drive's web API (hosts: settings `galtedex.quark.api`, `galtedex.quark.pan`). */
class QuarkApi : DriveWebApi("quark", "https://drive-pc.quark.cn", "https://pan.quark.cn", "ucpro", "夸克网盘")
