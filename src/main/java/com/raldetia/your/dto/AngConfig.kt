package com.raldetia.your.dto

import java.util.UUID

/**
 * Everything AngConfigManager persists: the servers, the index of the active one (-1 for none)
 * and the subscriptions whose servers carry their id in subid.
 */
data class AngConfig(
    var index: Int = -1,
    var vmess: ArrayList<VmessBean> = ArrayList(),
    var subItem: ArrayList<SubItemBean> = ArrayList()
) {
    /**
     * One server of any EConfigType. id is the VMess user id or the password of the other kinds;
     * security is the VMess cipher, the Shadowsocks method or the SOCKS user name. testResult is a
     * delay in ms, blank when untested, below 0 for a timeout. Compared by identity, so two servers
     * with the same fields stay apart in the server list.
     */
    class VmessBean(
        var guid: String = UUID.randomUUID().toString(),
        var address: String = "",
        var port: Int = 0,
        var id: String = "",
        var alterId: Int = 0,
        var security: String = "",
        var network: String = "tcp",
        var remarks: String = "",
        var requestHost: String = "",
        var path: String = "",
        var streamSecurity: String = "",
        var configType: Int = EConfigType.VMESS.value,
        val testResult: String? = "",
        var subid: String = "",
        var fullContent: String = ""
    )

    /**
     * A subscription. It is a data class, so copy() gives SubEditActivity an edited version
     * without touching the stored one. Its id is the subid of the servers it brought, and
     * ONE_CLICK_PLUS_SUB_ID marks OneClick+.
     */
    data class SubItemBean(
        var id: String = UUID.randomUUID().toString(),
        var remarks: String = "",
        var url: String = "",
        var webSite: String = "",
        var icon: String = "",
        var contentHash: String = ""
    )
}
