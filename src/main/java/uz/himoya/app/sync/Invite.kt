package uz.himoya.app.sync

/** Taklif qilingan, lekin hali kirmagan bola. */
data class Invite(val childName: String, val email: String)
