// Stand-in for the Evotor SDK, written for this build: an application's key attached to a receipt position.
package ru.evotor.framework.receipt

data class ExtraKey(val identity: String?, val appId: String?, val description: String?) : java.io.Serializable
