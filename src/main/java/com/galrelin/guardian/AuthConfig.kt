package com.galrelin.guardian

/**
 * 第三方登录配置。两个 AppID 是部署设置：发布前替换为 QQ 互联 / 微信开放平台申请到的值（见 README）。
 */
object AuthConfig {
    const val QQ_APP_ID = "REPLACE_WITH_QQ_APP_ID"
    const val WECHAT_APP_ID = "REPLACE_WITH_WECHAT_APP_ID"
    const val AUTHORITIES_SUFFIX = "com.galrelin.guardian.fileprovider"
}
