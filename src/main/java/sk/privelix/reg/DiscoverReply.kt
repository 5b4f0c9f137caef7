/*
 * Plain record for the JSON reply to a UDP discover broadcast.
 */
package sk.privelix.reg

data class DiscoverReply(val id: String = "", val name: String = "",
    val ip: String = "", val fw: String = "", val api: Int = 1)
